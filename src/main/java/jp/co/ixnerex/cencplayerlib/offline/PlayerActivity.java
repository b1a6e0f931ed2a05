/*
 * Shows player messages as long toasts and saves playback progress for a loaded offline movie.
 * Saving writes the resume position and duration into the movie's library row in the offline
 * database. It then reads back that row's universal name, revision, relative path and storage
 * location to find the parcel file on disk. When the parcel loads and names a license URL, and no
 * cached config is found, a config task for that content is posted to the license handler.
 */
package jp.co.ixnerex.cencplayerlib.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.widget.Toast;

import base.BaseActivity;

import app.config.ConfigInitTask;

import app.player.Movie;

import app.offline.OfflineLicenseUtils;
import app.offline.OfflineDbHelper;
import app.offline.ParcelDocument;

import app.offline.support.DeferredTask;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;

public class PlayerActivity extends BaseActivity {

    @Override
    public void showMessage(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the playback position of the current offline content.
     */
    @Override
    public void saveProgress() {
        // Nothing is stored unless a movie with a universal name is loaded.
        Movie movie = player.movie;
        if (movie != null && movie.universalName != null) {
            final Context applicationContext = getApplicationContext();
            // OfflineContentUtils.startPlayback puts the library row's _id in libraryId.
            int contentId = movie.libraryId;
            // With no player manager the position is 0, so 0 is stored whatever the duration is.
            long positionMs = player.playerManager == null ? 0 : player.playerManager.getPosition();
            long durationMs = player.getDuration();
            long startPositionMs;
            // Example: a duration of 60000 and a position of 57000 leave 3000 ms, so 0 is stored;
            // a position of 50000 leaves 10000 ms and is stored as it is.
            if (durationMs - positionMs < 5000) {
                startPositionMs = 0; // restart from the beginning when less than 5000ms remain.
            } else {
                startPositionMs = positionMs;
            }

            final OfflineDbHelper offlineDbHelper = OfflineDbHelper.getInstance(applicationContext);
            final SQLiteDatabase writableDB = offlineDbHelper.getWritableDatabase();
            // The update runs before the lookup below. If no row has this _id, it changes nothing,
            // the lookup finds no row, and no license work follows.
            writableDB.execSQL("update library set start_position=?, duration=? where _id=?;",
                    new String[]{String.valueOf(startPositionMs), String.valueOf(durationMs), String.valueOf(contentId)});

            Cursor cursor = writableDB.rawQuery(
                    "select universal_name, revision, path, location from library where _id=?;",
                    new String[]{String.valueOf(contentId)});

            // The cursor is closed on both branches, and on the found branch it is closed before
            // the parcel file is read.
            if (cursor.moveToFirst()) {
                final String universalName = cursor.getString(0);
                final String revision = cursor.getString(1);
                final String path = cursor.getString(2);
                int location = cursor.getInt(3);
                // The parcel path is the offline directory for the row's storage location joined
                // with the row's relative path.
                final String parcelFile = OfflineContentUtils.getOfflineDirectory(applicationContext, location) + '/' + path;

                // release cursor
                cursor.close();

                final ParcelDocument parcelDocument = new ParcelDocument();
                if (parcelDocument.load(parcelFile)) {
                    String licenseUrl = parcelDocument.getLicenseUrl();
                    if (licenseUrl != null) {
                        ConfigInitTask task = new ConfigInitTask(applicationContext,
                                universalName, revision, licenseUrl);
                        HandlerThread workerThread = OfflineLicenseUtils.LicenseThreadHolder.handlerThread;
                        // A task is queued only when findCached returns null, so content whose
                        // config is already cached causes no new work; DeferredTask wraps the task
                        // so it can be posted to the handler.
                        if (task.findCached() == null) {
                            new OfflineLicenseUtils.LicenseThreadHolder().handler.post(new DeferredTask(task));
                        }
                    }
                }
            } else {
                // release cursor
                cursor.close();
            }
        }
    }
}
