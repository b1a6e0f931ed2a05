/*
 * Helpers for offline downloads: reading an item's sizes and playback right from the library
 * table, reading download settings from shared preferences, fetching one URL into a file over
 * HTTP, and reading the list of files to fetch from downloadinfo.json. loadDownloadInfo yields a
 * map from FileEntry to expected size. totalSize sums those sizes, and getFileSizes reports what
 * is already on disk for the same keys, so the two can be compared key by key.
 */
package app.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import strings.PathBuilder;
import download.AlertDialogHelper;
import util.PathUtils;

public class DownloadUtils {
	/** ダウンロード状況を通知するリスナーの一覧。 */
	public static final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

	/**
	 * ダウンロード用のファイル情報。
	 *
	 */
	public static class FileEntry {
		/** ソースファイル名。 */
		public String sourceUrl = "";

		/** デスティネーションファイル名。 */
		public String destPath = "";
	}
	/**
	 * ダウンロード状況を知る。
	 *
	 */
	public interface ProgressListener {
		void onProgress(int id, long finished, long total);
	}
	public static class DownloadStatus {
		/** サイズ */
		public long totalSize = 0;
		/** 受信済みサイズ */
		public long downloadedSize = 0;
		/** 再生権 */
		public boolean allowPlayback = false;
	}

	@SuppressLint("NewApi")
	public static DownloadStatus getDownloadStatus(Context context, int id) {
		DownloadStatus status = new DownloadStatus();
		OfflineDbHelper helper = OfflineDbHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery("select total_size, downloaded_size, allow_playback from library where _id=?;",
				new String[] { String.valueOf(id) });
		// A missing row leaves the defaults: both sizes 0 and no playback right.
		if (c.moveToFirst()) {
			status.totalSize = c.getLong(0);
			status.downloadedSize = c.getLong(1);
			// allow_playback is stored as an integer, and only 1 counts as allowed.
			status.allowPlayback = (1 == c.getInt(2));
		}
		c.close();
		return status;
	}

	@SuppressLint("NewApi")
	public static boolean isStopped(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE);
		return prefs.getBoolean("stop", false);
	}

	public static void setMobileNetworkAllowed(Context context, boolean allowed) {
		AlertDialogHelper setting = new AlertDialogHelper(context);
		setting.allowed = allowed;
		setting.save();
	}

	public static boolean isMultipleDownloadAllowed(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.pref_key_offline_use_multiple_download);
		SharedPreferences prefs = context.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE);
		// The setting under the resource key wins; when it was never set, the older DownloadMaster
		// flag is used, and true when neither exists.
		return pref.getBoolean(key, prefs.getBoolean("download.simultaneously", true));
	}

	public static boolean isMobileNetworkAllowed(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.pref_key_offline_allow_mobile_network);
		SharedPreferences prefs = context.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE);
		// Same lookup, but the fallback defaults to false, so mobile data stays off until a
		// setting enables it.
		return pref.getBoolean(key, prefs.getBoolean("3g", false));
	}

	public static boolean downloadFile(Context context, String sourceUrl, String destPath) {
		try {
			URL url = new URL(sourceUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", OfflineUtils.getUserAgent(context));
			connection.connect();

			// getInputStream throws for an HTTP error status, which lands in the catch and returns
			// false.
			InputStream input = connection.getInputStream();
			try {
				// Opened with append false, so an existing file is overwritten; a failure
				// mid-transfer leaves the partial file and returns false.
				FileOutputStream output = new FileOutputStream(new File(destPath), false);
				try {
					byte data[] = new byte[8 * 1024];
					int read;
					while (-1 != (read = input.read(data, 0, data.length))) {
						output.write(data, 0, read);
					}
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns each entry's current size on disk under baseDir, or 0 for a file not yet present;
	 * the sizes in map are not read.
	 */
	public static HashMap<FileEntry, Long> getFileSizes(HashMap<FileEntry, Long> map, String baseDir) {
		HashMap<FileEntry, Long> sizes = new HashMap<FileEntry, Long>();
		for (Map.Entry<FileEntry, Long> entry : map.entrySet()) {
			// Each key's destPath is resolved under baseDir; a file not yet on disk reports 0.
			File file = new File(PathBuilder.create(baseDir, "/").append(entry.getKey().destPath).toString());
			boolean exists = file.exists();
			sizes.put(entry.getKey(), (exists) ? file.length() : 0);
		}
		return sizes;
	}
	public static long totalSize(HashMap<FileEntry, Long> map) {
		long totalSize = 0L;
		for (Map.Entry<FileEntry, Long> entry : map.entrySet()) {
			// Sums the expected sizes, e.g. entries of 100 and 250 bytes give 350; an empty map
			// gives 0.
			totalSize += entry.getValue();
		}
		return totalSize;
	}

	/** downloadinfo.json からダウンロードファイルの一覧（ファイル情報とサイズ）を読み込む。 */
	public static HashMap<FileEntry, Long> loadDownloadInfo(String dirPath) {
		// FileEntry keeps Object equality, so keys compare by identity: two entries with the same
		// paths stay separate, and lookups need the very objects created here.
		HashMap<FileEntry, Long> map = new HashMap<DownloadUtils.FileEntry, Long>();
		String path = PathUtils.concat(dirPath, "/" + "downloadinfo.json");
		File file = new File(path);
		if (!file.exists()) {
			// 指定されたパスにファイルが存在しない
			return map;
		}

		byte[] buffer;
		try {
			// ファイルを文字列として読み込む。
			FileInputStream fis = new FileInputStream(file);
			int size = fis.available();
			buffer = new byte[size];
			fis.read(buffer, 0, size);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return map;
		}
		String text = new String(buffer);
		if (text.isEmpty()) {
			// ファイルの内容が空だった
			return map;
		}
		JSONArray json = null;
		try {
			// jsonとして読み込む。
			json = new JSONArray(text);
		} catch (JSONException e) {
			e.printStackTrace();
			return map;
		}
		// An empty array returns the empty map, as a missing, unreadable or empty file does, so
		// callers cannot tell these cases apart.
		if (0 == json.length()) {
			return map;
		}

		for (int i = 0; i < json.length(); ++i) {
			try {
				// Each element needs src_url, dst_path and size; the first element that lacks one
				// ends the loop through the break, and the entries already read are kept.
				JSONObject element = (JSONObject) json.get(i);
				FileEntry entry = new FileEntry();
				entry.sourceUrl = element.getString("src_url");
				entry.destPath = element.getString("dst_path");
				long size = element.getLong("size");
				map.put(entry, size);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		return map;
	}
}
