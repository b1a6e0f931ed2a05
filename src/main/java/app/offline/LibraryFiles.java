package app.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import app.offline.support.DeferredTask;
import strings.PathBuilder;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;
import util.PathUtils;

public class LibraryFiles {

	/**
	 * Moves the item's files into the trash folder and marks its row deleted; DeleteContentService
	 * empties the trash later.
	 */
	public static void discardItem(Context context, int downloadId) {
		SQLiteDatabase db = OfflineDbHelper.getInstance(context).getWritableDatabase();
		Cursor c = db.rawQuery("select path, location from library where _id=?", new String[] { String.valueOf(downloadId) });
		if (c.moveToFirst()) {
			String path = c.getString(0);
			// An empty stored path becomes a random UUID name, which names no existing file, so
			// the move reports success and the entry is still marked deleted.
			if (TextUtils.isEmpty(path)) {
				path = UUID.randomUUID().toString();
			}
			int location = c.getInt(1);
			String offlineDir = OfflineContentUtils.getOfflineDirectory(context, location);
			if (moveToTrash(location, offlineDir + "/" + path, context)) {
				markDeleted(context, downloadId);
			}
		}
		c.close();
	}

	public static boolean moveToTrash(int location, String srcPath, Context context) {

		File file = new File(srcPath);
		// A missing source counts as already moved, so the caller still marks the entry deleted.
		if (!file.exists()) {
			return true;
		}

		File video = null;
		File metadata = null;
		ParcelDocument doc = new ParcelDocument();
		// The document is read before the rename below, while srcPath still points at it.
		if (doc.load(srcPath)) {
			String url = PathBuilder.create(srcPath, "/").append(doc.getMediaUrl()).toString();
			String canonicalUrl = OfflineUtils.canonicalPath(url);
			// Only media type 2 with a relative video path has its video and metadata JSON carried
			// along.
			if ((2 == OfflineUtils.resolveMediaType(context, canonicalUrl, doc.getMediaType())) && doc.isRelativeVideoPath()) {
				video = new File(canonicalUrl);
				String json = WsdMetadataHelper.findMetadataJson(video.getParent(), video.getName());
				if (null != json) {
					metadata = new File(json);
				}
			}
		}

		String destDir = OfflineContentUtils.getOfflineDirectory(context, location) + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D";
		if (!OfflineUtils.ensureDirectory(destDir)) {
			return false;
		}
		String dstPath = PathBuilder.create(destDir, "/").append(UUID.randomUUID().toString()).toString();
		// If this rename fails, nothing has moved and the caller leaves the entry's status
		// unchanged.
		if (!file.renameTo(new File(dstPath))) {
			return false;
		}

		if (null != video) {
			String url = PathBuilder.create(dstPath, "/").append(UUID.randomUUID().toString()).toString();
			File renamedVideo = new File(url);
			// The video and metadata rename results are ignored; the move counts as done once the
			// main rename succeeded.
			video.renameTo(renamedVideo);
			if (null != metadata) {
				File renamedJson = new File(PathUtils.concat(url, ".json"));
				metadata.renameTo(renamedJson);
			}
		}

		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one.
		new Handler().postDelayed(new DeferredTask(context), 100);

		return true;
	}

	/**
	 * DB上のライブラリエントリのステータスを削除済み(5)にする。
	 * 
	 * @param context コンテキスト。
	 * @param downloadId ダウンロードID（DBのlibrary._idに格納されている値）
	 */
	public static void markDeleted(Context context, int downloadId) {
		OfflineDbHelper helper = OfflineDbHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// status 5 and a fresh universal_name are written in one statement.
		db.execSQL("update library set universal_name=?, status=5 where _id=?;",
			new String[] { UUID.randomUUID().toString(), String.valueOf(downloadId) });
		OfflineUtils.cancelNotification(context, downloadId);
	}
}
