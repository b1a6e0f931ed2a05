/*
 * Handles Widevine offline licenses for downloaded content. It fetches a license for a local DASH
 * manifest and returns it RSA-encrypted and Base64-encoded, and it reads such strings back from
 * the license table, keyed by universal name and revision. Durations come from ExoPlayer's
 * OfflineLicenseHelper, whose HTTP requests use a user agent built from preferences and resources.
 * updateLicenseRecord writes those durations with timestamps. queryLicenseDurations turns the
 * stored values into seconds left relative to now, and getRemainingPlaybackTime folds them into
 * one signed value with sentinel codes.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;

import app.identity.InstallationId;
import app.identity.UserAgentBuilder;
import app.identity.legacy.LegacyUserAgentBuilder;
import util.IsoFormatUtils;

public class OfflineLicenseUtils {

    public interface LicenseCallback<T> {
    }

    /**
     * Holds one background-priority HandlerThread that all instances share, started once when the
     * class initializes. Each instance gets its own Handler posting to that thread's looper.
     */
    public static class LicenseThreadHolder {
        public static final HandlerThread handlerThread;
        public final Handler handler;
        static {
            handlerThread = new HandlerThread("OfflineLicenseUtils", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
        }
        public LicenseThreadHolder() {
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Starts from the preference user agent, falling back to the offline_user_agent resource,
     * built by UserAgentBuilder. Unless the keep_old_user_agent flag is true, that value is
     * replaced by the legacy builder's agent, with platform set to AndroidTV or Android.
     */
    public static HttpDataSource.Factory createHttpDataSourceFactory(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        InstallationId installationId = InstallationId.create(context);
        String pref_user_agent = preferences.getString(context.getString(R.string.pref_key_offline_user_agent), context.getString(R.string.offline_user_agent));
        String userAgent = new UserAgentBuilder(context, installationId.getOrCreateId()).buildUserAgent(pref_user_agent, null);
        if (!context.getResources().getBoolean(R.bool.keep_old_user_agent)) {
            HashMap<String, String> configItems = new HashMap<>();
            configItems.put("platform", IsoFormatUtils.isTelevision(context) ? "AndroidTV" : "Android");
            String baseUA = new LegacyUserAgentBuilder(context, installationId.getOrCreateId()).buildUserAgent(null, null, configItems);
            userAgent = baseUA;
        }
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    /**
     * Reads keyset_id for the name and revision and decodes it, using only the first row. No row,
     * or an empty id, returns null and leaves the table as is. An id that fails to decode returns
     * null and deletes the matching rows.
     */
    public static byte[] loadKeySet(final Context context, String universalName, String revision) {
        final SQLiteDatabase database = OfflineDbHelper.getInstance(context).getWritableDatabase();
        String[] selects = new String[] { universalName, revision };
        Cursor cursor = database.rawQuery("select keyset_id from license where universal_name=? and revision=?;", selects);
        String[] exeArgs = new String[] { universalName, revision };
        byte[] keySet = null;
        boolean exeDelete = false;
        if (cursor.moveToFirst()) {
            final String id = cursor.getString(0);
            if (!id.isEmpty()) {
                final byte[] raw = decodeKeySet(context, id);
                keySet = raw;
                exeDelete = keySet == null;
            }
        }
        cursor.close();
        if (exeDelete) {
            database.execSQL("delete from license where universal_name=? and revision=?;", exeArgs);
        }
        return keySet;
    }

    /**
     * Does nothing when no decodable key set is stored. The helper is released even if the
     * duration query throws, and that exception reaches the caller before any row changes.
     */
    public static void updateLicenseRecord(Context context, String universalName, String revision, String url) throws DrmSession.DrmSessionException
    {
        byte[] rawKeySet = loadKeySet(context, universalName, revision);
        if (rawKeySet == null)
            return;

        OfflineLicenseHelper helper = OfflineLicenseHelper.newWidevineInstance(url, false, createHttpDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher());
        Pair<Long, Long> exp;
        try {
            exp = helper.getLicenseDurationRemainingSec(rawKeySet);
        } finally {
            helper.release();
        }

        // Both updates stamp this same time. remaining_time and update_date are always rewritten.
        // purchase_time and played_date change only when the stored purchase_time differs from the
        // new playback duration; for example, stored 0 and new 86400 sets both.
        Date updateDate = new Date();

        SQLiteDatabase database = OfflineDbHelper.getInstance(context).getWritableDatabase();
        database.execSQL("update license set remaining_time=?, update_date=? where universal_name=? and revision=?;",
                new String[] {String.valueOf(exp.first), OfflineUtils.formatDateTime(updateDate), universalName, revision});
        database.execSQL("update license set purchase_time=?, played_date=? where purchase_time<>? and universal_name=? and revision=?;",
                new String[] {String.valueOf(exp.second), OfflineUtils.formatDateTime(updateDate), String.valueOf(exp.second), universalName, revision});
    }

    /**
     * Returns the pair (license seconds left, playback seconds left) for the stored record. No
     * record gives (Long.MIN_VALUE, Long.MIN_VALUE), an empty licensed_date gives (Long.MIN_VALUE,
     * Long.MAX_VALUE), and an unparseable update_date gives (0, 0). Long.MAX_VALUE in either
     * column means unlimited and passes through; when both are unlimited, the pair is returned as
     * stored. A zero in either computed value zeroes both.
     */
    public static Pair<Long, Long> queryLicenseDurations(Context context, String universalName, String revision) {
        long remainingTimeSec = 0L;    // ライセンス有効期間(秒)
        long remainingPlayTimeSec = 0L;    // 再生可能時間(秒)
        long purchaseTimeSec = 0L;    // 再生可能期間(秒)
        String playedDate = "";    // 再生開始日
        String updateDate = "";    // ライセンス更新日

        SQLiteDatabase database = OfflineDbHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = database.rawQuery("select licensed_date, remaining_time, purchase_time, played_date, update_date from license where universal_name=? and revision=?;", new String[] { universalName, revision });
        boolean recordExists = !(0 == cursor.getCount());
        String licensedl_date = "";
        if (cursor.moveToFirst()) {
            licensedl_date = cursor.getString(0);
            remainingTimeSec = cursor.getLong(1);
            purchaseTimeSec = cursor.getLong(2);
            playedDate = cursor.getString(3);
            updateDate = cursor.getString(4);
        }
        cursor.close();

        Long ret_remainingTimeSec, ret_purchaseTimeSec;
        if (!recordExists) {
            ret_remainingTimeSec = Long.MIN_VALUE;
            ret_purchaseTimeSec = Long.MIN_VALUE;
        } else if (TextUtils.isEmpty(licensedl_date)) {
            ret_remainingTimeSec = Long.MIN_VALUE;
            ret_purchaseTimeSec = Long.MAX_VALUE;
        } else {
            Date dateUpdate = OfflineUtils.parseDate(updateDate);
            if (null != dateUpdate)
            {
                // Drops the sub-second part, so the countdown starts on a whole second of
                // update_date.
                long curTimeMS = (long)(Math.floor(dateUpdate.getTime() / (double)1000) * 1000);
                if (Long.MAX_VALUE == remainingTimeSec && Long.MAX_VALUE == purchaseTimeSec)
                {
                    ret_remainingTimeSec = remainingTimeSec;
                    ret_purchaseTimeSec = purchaseTimeSec;
                }
                else
                {
                    if (Long.MAX_VALUE != remainingTimeSec)
                    {
                        // Counts seconds left from update_date. For example, an update at 10:00:00
                        // with remaining_time 3600 and now at 10:20:00 gives 2400. Integer
                        // division truncates, and values already past clamp to 0.
                        remainingPlayTimeSec = (long)((new Date(curTimeMS + remainingTimeSec * 1000)).getTime() - (new Date()).getTime()) / 1000;
                        remainingPlayTimeSec = Math.max(0, remainingPlayTimeSec);
                    }
                    else
                    {
                        remainingPlayTimeSec = remainingTimeSec;
                    }

                    if (Long.MAX_VALUE != purchaseTimeSec)
                    {
                        // With no played_date, the playback window has not started. A finite value
                        // is then negated, keeping its length but marking it unstarted, except
                        // when the license time is unlimited, where it stays positive.
                        if (playedDate.isEmpty()) {
                            if (Long.MAX_VALUE != remainingTimeSec) {
                                purchaseTimeSec *= -1;
                            }
                        } else {
                            Date datePlayed = OfflineUtils.parseDate(playedDate);
                            if (null != datePlayed)
                            {
                                // Once played, the window runs from played_date. For example,
                                // played at 09:00 with 7200 and now 10:30 leaves 1800. An
                                // unparseable played_date counts as expired.
                                purchaseTimeSec = (long) ((new Date(datePlayed.getTime() + purchaseTimeSec * 1000)).getTime() - (new Date()).getTime()) / 1000;
                                purchaseTimeSec = Math.max(0, purchaseTimeSec);
                            }
                            else
                            {
                                purchaseTimeSec = 0;
                            }
                        }
                    }

                    if (0 == remainingPlayTimeSec || 0 == purchaseTimeSec)
                    {
                        ret_remainingTimeSec = 0L;
                        ret_purchaseTimeSec = 0L;
                    }
                    else
                    {
                        ret_remainingTimeSec = remainingPlayTimeSec;
                        ret_purchaseTimeSec = purchaseTimeSec;
                    }
                }
            }
            else
            {
                ret_remainingTimeSec = 0L;
                ret_purchaseTimeSec = 0L;
            }
        }

        return Pair.create(ret_remainingTimeSec, ret_purchaseTimeSec);
    }

    /**
     * Decodes the key set and asks the license helper for (license, playback) seconds left. Any
     * exception is printed and yields (0, 0).
     */
    public static Pair<Long, Long> getLicenseRemainingSec(Context context, String url, String keysetAB64) {
        byte[] rawKeySet = decodeKeySet(context, keysetAB64);
        Pair<Long, Long> exp = Pair.create(0L, 0L);
        OfflineLicenseHelper helper = null;
        try {
            helper = OfflineLicenseHelper.newWidevineInstance(url, false, createHttpDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher());
            exp = helper.getLicenseDurationRemainingSec(rawKeySet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exp;
    }

    /**
     * Folds the durations into one value, checked in this order: a zero in either gives 0, (MIN,
     * MIN) gives Long.MIN_VALUE, (MIN, MAX) gives Long.MIN_VALUE + 1, and (MAX, MAX) gives
     * Long.MAX_VALUE. Otherwise the finite side wins when the other is unlimited. With both
     * finite, the license time is returned if it fits within the playback magnitude, else the
     * negated magnitude.
     */
    public static long getRemainingPlaybackTime(Context context, String universalName, String revision)
    {
        Pair<Long, Long> remainingTimes = OfflineLicenseUtils.queryLicenseDurations(context, universalName, revision);
        long durationSec = (long) remainingTimes.first;
        long recountSec = (long) remainingTimes.second;

        if (0 == durationSec || 0 == recountSec)
        {
            return 0;
        }
        else if (Long.MIN_VALUE == durationSec && Long.MIN_VALUE == recountSec)
        {
            return Long.MIN_VALUE;
        }
        else if (Long.MIN_VALUE == durationSec && Long.MAX_VALUE == recountSec)
        {
            // 粋じゃないけど一応区別させる
            return Long.MIN_VALUE + 1;
        }
        else if (Long.MAX_VALUE == durationSec && Long.MAX_VALUE == recountSec)
        {
            return Long.MAX_VALUE;
        }
        else if (Long.MAX_VALUE != durationSec && Long.MAX_VALUE == recountSec)
        {
            return durationSec;
        }
        else if (Long.MAX_VALUE == durationSec)
        {
            return recountSec;
        }
        else
        {
            // abs accepts the negated unstarted window. For example, license 7200 with window
            // -3600 returns -3600, and license 1800 with window 3600 returns 1800.
            return durationSec <= Math.abs(recountSec) ? durationSec : -Math.abs(recountSec);
        }
    }

    public static String acquireLicenseBase64(Context context, String mpd_path, String url) {
        File mpdFile = new File(mpd_path);
        Uri uri = Uri.fromFile(mpdFile);
        final FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(mpdFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        DashManifest manifest;
        try {
            manifest = new DashManifestParser().parse(uri, inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (manifest.getPeriodCount() < 1) {
            return null;
        }
        Period period = manifest.getPeriod(0);
        // The license request uses the first representation of the first period's video adaptation
        // set, or of the audio set when no video set exists. That format's DRM data drives
        // downloadLicense.
        final int videoAdaptationSetIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);
        int index = videoAdaptationSetIndex;
        if (index == C.INDEX_UNSET) {
            final int audioAdaptationSetIndex = period.getAdaptationSetIndex(C.TRACK_TYPE_AUDIO);
            index = audioAdaptationSetIndex;
            if (index == C.INDEX_UNSET) {
                return null;
            }
        }
        AdaptationSet adaptationSet = period.adaptationSets.get(index);
        if (adaptationSet.representations.isEmpty()) {
            return null;
        }
        final Representation representation = adaptationSet.representations.get(0);
        final Format format = representation.format;
        final byte[] rawLicense;
        try {
            rawLicense = OfflineLicenseHelper.newWidevineInstance(url, false, createHttpDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher()).downloadLicense(format);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        final Pair<Long, Long> duration;
        try {
            // A second helper reads the license durations; if that query throws, the method
            // returns null rather than the license.
            duration = OfflineLicenseHelper.newWidevineInstance(url, false, createHttpDataSourceFactory(context), new DrmSessionEventListener.EventDispatcher()).getLicenseDurationRemainingSec(rawLicense);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (rawLicense.length == 0) {
            return null;
        }
        String keysetAB64 = null;
        try {
            // If encryption fails, keysetAB64 stays null, so the caller gets null as for every
            // other failure.
            keysetAB64 = Base64.encodeToString(new RsaKeyHelper(context).encrypt(rawLicense), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keysetAB64;
    }
    /**
     * Reverses acquireLicenseBase64's encoding: Base64-decode, then RSA-decrypt. Any failure
     * prints the trace and returns null, which loadKeySet treats as grounds to delete the row.
     */
    public static byte[] decodeKeySet(Context context, String keysetAB64) {
        try {
            return new RsaKeyHelper(context).decrypt(Base64.decode(keysetAB64, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
