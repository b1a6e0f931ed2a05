/*
 * Rebuilds the offline library table from the content on disk and reports the result by broadcast.
 * execute first runs resetLibraryStatus, which moves rows in states 1 to 3 to status 9 cause 1 and
 * drops status 0 rows other than preparing ids. Then, for location 0 and also location 1 when
 * storage is available, it imports loose wsdcf files into parcel directories, clears the temporary
 * directory and syncs each parcel directory into the table. Sync rewrites the status of every row
 * it matches, so the status 9 cause 1 rows left afterwards are the ones with no content on disk,
 * and those are deleted.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.gigaadvance.mrdp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;

import app.offline.DownloadState;
import app.offline.OfflineDbHelper;
import app.offline.DownloadUtils;
import app.offline.DownloadStateManager;
import app.offline.ParcelDocument;
import app.offline.OfflineUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player.MediaManifest;

/**
 * InitializeService calls this through run() and then reads DownloadState.initialized, which
 * execute sets only on success.
 */
public class InitializeRunnable extends Runner
{
	///////////////////////////////////////////////////////////////////////////
	// インスタンス変数
	///////////////////////////////////////////////////////////////////////////
	public final Context context;
	/**
	 * Writable database taken once in the constructor and shared by every step of execute.
	 */
	public final SQLiteDatabase database;

	///////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	///////////////////////////////////////////////////////////////////////////
	public InitializeRunnable(final Context context)
	{
		this.context = context;
		this.database = OfflineDbHelper.getInstance(context).getWritableDatabase();
	}

	///////////////////////////////////////////////////////////////////////////
	// メソッド
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void execute()
	{
		// Becomes true only after every step below finishes; any exception leaves it false, so the
		// error broadcast is sent and DownloadState.initialized keeps its old value.
		boolean initialized = false;

		try {
			// Must run before the scans: resetLibraryStatus marks the leftover download rows
			// status 9, syncLibrary then rewrites the ones still on disk, and the delete at the
			// end removes the rest.
			this.resetLibraryStatus();
			
			// 外部ストレージが使える場合はlocation 1も処理する
			final boolean storageAvailable = OfflineUtils.isStorageAvailable(this.context);

			// The bound is 0 or 1, so location 0 is always scanned and location 1 only when
			// storage is available.
			for (int location = 0; location <= (storageAvailable ? 1 : 0); location++) {
				final String rootPath = OfflineContentUtils.getOfflineDirectory(this.context, location);

				if (this.context.getResources().getBoolean(R.bool.offline_support_wsdcf)) {
					final String movieRootPath = OfflineContentUtils.getVideoDirectory(this.context, location);
					//wsdcfファイルからマニフェストを作成して読み込めるようにする処理
					this.importWsdcfFiles(rootPath, movieRootPath);
				}
				// Runs after the import and before the sync, so the temporary directory is gone
				// before syncLibrary lists the root.
				OfflineUtils.deleteQuietly(rootPath + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D");

				this.syncLibrary(location, rootPath);
			}

			//アンインストールされたコンテンツをライブラリーから除去
			Cursor cursor = this.database.rawQuery("select _id from library where status=9 and cause=1;", new String[0]);
			// Each notification is keyed by the row's _id, so it is cancelled while the ids can
			// still be read, before the delete removes them.
			while (cursor.moveToNext()) {
				OfflineUtils.cancelNotification(this.context, cursor.getInt(0));
			}
			cursor.close();
			this.database.execSQL("delete from library where status=9 and cause=1;");

			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();

			// Concatenating with an empty string turns a null message into the text "null", so the
			// log never gets a null entry.
			final String message = "" + e.getLocalizedMessage();
			DownloadState.logs.add(message);
		}

		if (initialized) {
			DownloadState.initialized = true;
			DownloadStateManager.instance.sendBroadcast(this.context, true, "message_service_initialized", new int[0]);
		} else {
			DownloadStateManager.instance.sendBroadcast(this.context, true, "message_service_initialize_error", new int[0]);
		}
	}

	/**
	 * Turns each parseable wsdcf file into a parcel directory .COMPAT_<name> under rootPath,
	 * holding general.json, embedded.json and then pmparcel.json, which lists the other two.
	 * pmparcel.json is written only after both others succeed, so a file whose import failed
	 * partway is tried again on the next run.
	 */
	public final void importWsdcfFiles(final String rootPath, final String wsdcfRootPath)
	{
		File wsdcfRootDir = new File(wsdcfRootPath);
		if (!wsdcfRootDir.isDirectory()) {
			return;
		}

		for (File file : wsdcfRootDir.listFiles()) {
			if (file.isDirectory()) {
				continue;
			}
			final String wsdcfFileName = file.getName();
			// A file whose metadata cannot be parsed is skipped before any directory is created.
			final WsdMetadataHelper.WsdMetadata wsdMetadata = WsdMetadataHelper.parseMetadataFile(wsdcfRootPath + "/" + wsdcfFileName);
			//wsdMetadata が取得できなければCORE内部で正しくないファイルだと判断
			if (wsdMetadata == null) {
				continue;
			}

			// The directory name comes from the file name, so each file is imported once. For
			// example, "movie.wsdcf" becomes ".COMPAT_MOVIE_WSDCF", and an existing directory with
			// that name that holds its pmparcel.json skips the file (one left half-made by a failed
			// import is made again).
			final String cacheKey = wsdcfFileName.replace(".", "_").toUpperCase();
			final String compatPath = ".COMPAT_" + cacheKey;

			final File destDir = new File(rootPath + "/" + compatPath);
			if (new File(destDir, "pmparcel.json").exists()) {
				continue;
			}
			// Each directory level is created in turn, and a failure at any level skips the file
			// with no pmparcel.json written, so the next run retries it.
			if (!OfflineUtils.ensureDirectory(rootPath)) {
				continue;
			}
			if (!OfflineUtils.ensureDirectory(rootPath + "/" + compatPath)) {
				continue;
			}
			if (!OfflineUtils.ensureDirectory(rootPath + "/" + compatPath + "/media/")) {
				continue;
			}

			//メタデータのJSONを初期化
			JSONObject metadataJson = null;

			//wsdcfフォルダ配下のメタデータファイル取得
			final String jsonPath = WsdMetadataHelper.findMetadataJson(wsdcfRootPath, wsdcfFileName);
			//jsonファイルを文字列に読込
			InputStream is = null;
			ByteArrayOutputStream buf = null;
			String metadataText = null;
			// Reads the metadata file in 1 MiB chunks and decodes it as UTF-8; any read failure
			// leaves metadataText null and the import goes on without metadata.
			try {
				is = new FileInputStream(new File(jsonPath));
				buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[1048576];
				int n;
				for (;;) {
					n = is.read(chunk, 0, 1048576);
					if (-1 == n) {
						break;
					}
					buf.write(chunk, 0, n);
				}
				metadataText = buf.toString("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (buf != null) {
					try {
						buf.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			try {
				metadataJson = metadataText != null ? new JSONObject(metadataText) : null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// File URI of the wsdcf file in its own directory; the manifest points there and the
			// file is not copied into the compat directory.
			final String localVideoPath = new File(wsdcfRootPath, wsdcfFileName).toURI().toString();

			final MediaManifest manifest = new MediaManifest();

			try {
				// Builds a manifest with one wsdcf media source for Android plus the metadata and
				// parses it; a failure here is only logged, and generateParcel below decides
				// whether anything is written.
				final JSONObject mediaSource = new JSONObject();
				mediaSource.putOpt("media_url", localVideoPath);
				mediaSource.putOpt("media_type", "application/x.ixnerex.wsdcf");
				final JSONArray platforms = new JSONArray();
				platforms.put("Android");
				mediaSource.put("platforms", platforms);
				final JSONArray mediaSources = new JSONArray();
				mediaSources.put(mediaSource);
				final JSONObject root = new JSONObject();
				root.putOpt("media_sources", mediaSources);
				// If the JSON could not be read, metadataJson is null and putOpt leaves the metadata
				// key out.
				root.putOpt("metadata", metadataJson);
				root.toString(2);
				manifest.parseJsonObject(root);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Ends true only when generateParcel, saving general.json and writing the generated
			// parcel to embedded.json all succeed; any false step leaves pmparcel.json unwritten.
			boolean writeParcel = false;
			if (manifest.generateParcel(true)) {
				writeParcel = manifest.saveParcel(rootPath + "/" + compatPath + "/general.json", true);
				if (writeParcel) {
					final String embedPath = rootPath + "/" + compatPath + "/embedded.json";
					if (manifest.generatedParcel != null) {
						writeParcel = manifest.writeFile(manifest.generatedParcel, embedPath);
					} else {
						writeParcel = false;
					}
				}
			}

			if (writeParcel) {
				//pmparcel作成
				final String outputBase = rootPath + "/" + compatPath;

				JSONArray castles = new JSONArray();
				castles.put("embedded.json");
				castles.put("general.json");

				JSONObject pmparcel = new JSONObject();
				try {
					pmparcel.put("$schema", "http://schema.ixnerex.co.jp/media/parcel/180712/schema#");
					pmparcel.put("status", "stable");
					pmparcel.put("castles", castles);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String pmparcelPath = outputBase + "/pmparcel.json";

				byte[] data = null;
				try {
					data = pmparcel.toString(2).getBytes();
				} catch (JSONException e) {
					e.printStackTrace();
					// A serialization failure skips this file before pmparcel.json exists.
					continue;
				}
				
				try {
					// Written last, so its presence is what the check at the top of the loop
					// treats as a finished import; a write failure is only logged.
					final FileOutputStream fos = new FileOutputStream(pmparcelPath);
					try {
						fos.write(data);
					} finally {
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Matches each subdirectory of rootPath whose parcel loads against the library table by
	 * universal name, path and location. A matched row gets a new status and title; otherwise a
	 * new row is inserted. Directories are skipped when the media type is neither 1 nor 2, or is 2
	 * while wsdcf support is off.
	 */
	public final void syncLibrary(final int location, final String rootPath)
	{
		final File rootDir = new File(rootPath);
		if (!rootDir.isDirectory()) {
			return;
		}

		for (final File file : rootDir.listFiles()) {
			if (!file.isDirectory()) {
				continue;
			}

			final UpdateDBParams params = new UpdateDBParams();

			params.location = location;
			params.rootPath = rootPath;
			params.path = file.getName();
			params.parcel = new ParcelDocument();
			if (!params.parcel.load(rootPath + "/" + params.path)) {
				continue;
			}
			// The parcel's media URL is resolved relative to its own content directory.
			params.mediaPath = OfflineUtils.canonicalPath(rootPath + "/" + params.path + "/" + params.parcel.getMediaUrl());
			params.mediaType = OfflineUtils.resolveMediaType(this.context, params.mediaPath, params.parcel.getMediaType());
			if (1 == params.mediaType) {
				if (params.parcel.hasIdentity()) {
					// The name joins vendor_id and stock_id with an underscore, e.g. "v1" and "s9"
					// give "v1_s9".
					params.universalName = params.parcel.getTrackIdentity("vendor_id") + "_" + params.parcel.getTrackIdentity("stock_id");
					params.revision = params.parcel.getTrackIdentity("revision");
				}
			} else {
				if (2 != params.mediaType || !this.context.getResources().getBoolean(R.bool.offline_support_wsdcf)) {
					continue;
				}
				final WsdMetadataHelper.WsdMetadata wsdMetadata = WsdMetadataHelper.parseMetadataFile(params.mediaPath);
				params.wsdMetadata = wsdMetadata;
				if (wsdMetadata != null) {
					params.universalName = wsdMetadata.getCacheKey();
				}
			}

			// Falls back to the directory name, so each row gets a non-empty key; a missing
			// revision is stored as an empty string.
			if (TextUtils.isEmpty(params.universalName)) {
				params.universalName = params.path;
			}
			if (params.revision == null) {
				params.revision = "";
			}

			// Only the first matching row is used if several share the same name, path and
			// location.
			Pair<Integer, Long> library = Pair.create(-1, -1L);
			final Cursor libraryCursor = this.database.rawQuery("select _id, status, total_size from library where universal_name=? and path=? and location=?;",
					new String[] { params.universalName, params.path, String.valueOf(location) });
			if (libraryCursor.moveToFirst()) {
				library = Pair.create(libraryCursor.getInt(0), libraryCursor.getInt(1) != 0 ? libraryCursor.getLong(2) : Long.MIN_VALUE);
			}
			libraryCursor.close();
			params.libraryId = library.first;
			//-1がレコードが無い場合
			params.totalSize = library.second;
			// status=0 のレコードはLong.MIN_VALUEとなり対象外
			if (Long.MIN_VALUE != params.totalSize) {
				// A wsdcf directory with no row and no readable metadata is never registered; its
				// directory is deleted only when the parcel's video path is relative, and it is
				// skipped either way.
				if (2 == params.mediaType && -1 == params.libraryId && params.wsdMetadata == null) {
					if (params.parcel.isRelativeVideoPath()) {
						OfflineUtils.deleteQuietly(rootPath + "/" + params.path);
					}
					continue;
				}

				params.title = params.parcel.getContentString("title");
				// A wsdcf title left empty is taken from the metadata's description label; for an
				// existing row the metadata is first loaded from the store by its library id.
				if (2 == params.mediaType && TextUtils.isEmpty(params.title)) {
					if (-1 != params.libraryId && params.wsdMetadata == null) {
						params.wsdMetadata = WsdMetadataHelper.loadMetadata(this.context, params.libraryId);
					}
					if (params.wsdMetadata != null) {
						params.title = params.wsdMetadata.getDescriptionLabel();
					}
				}
				if (params.title == null) {
					params.title = "";
				}

				// Fetches the wsdcf icon into images/ only when it is missing, downloading to a
				// .part file and renaming it, so an interrupted download never leaves a file under
				// the final name; a failed rename deletes the part file.
				if (2 == params.mediaType && params.wsdMetadata != null) {
					final String[] thumbnail = params.wsdMetadata.getIconUriAndId();
					if (thumbnail != null) {
						final String thumbnailPath = rootPath + "/" + params.path + "/" + "images/" + thumbnail[1];
						final File thumbnailFile = new File(thumbnailPath);
						if (!thumbnailFile.exists() && OfflineUtils.ensureDirectory(rootPath + "/" + params.path + "/" + "images/")) {
							final String uri = thumbnail[0];
							final int networkType = OfflineUtils.getNetworkType(this.context);
							// Skips the download on network type 1; otherwise it needs mobile use
							// to be allowed or network type 3.
							if (1 != networkType && (DownloadUtils.isMobileNetworkAllowed(this.context) || 3 == networkType) && DownloadUtils.downloadFile(this.context, uri, thumbnailPath + ".part")) {
								if (!new File(thumbnailPath + ".part").renameTo(new File(thumbnailPath))) {
									new File(thumbnailPath + ".part").delete();
								}
							}
						}
					}
				}

				// Work directory in the app cache named by the location followed directly by the
				// universal name, e.g. location 0 and "v1_s9" give "0v1_s9".
				final String targetPath = this.context.getCacheDir().getPath() + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/" + params.location + params.universalName;
				params.hasDownloadInfo = new File(targetPath + "/downloadinfo.json").exists();
				params.downloadTotalSize = -1L;
				params.localSize = -1L;
				if (params.hasDownloadInfo) {
					// ダウンロード情報の合計サイズとローカルのファイルサイズを比較する
					final String contentPath = rootPath + "/" + params.path;
					Pair<Long, Long> progress = Pair.create(-1L, -1L);
					final HashMap<DownloadUtils.FileEntry, Long> downloadInfo = DownloadUtils.loadDownloadInfo(targetPath);
					// Empty download info keeps both totals at -1; otherwise the listed total is
					// compared with the size of those files found in the content directory, and a
					// -1 on either side marks the info as unusable.
					if (!downloadInfo.isEmpty()) {
						progress = Pair.create(DownloadUtils.totalSize(downloadInfo), DownloadUtils.totalSize(DownloadUtils.getFileSizes(downloadInfo, contentPath)));
					}
					params.downloadTotalSize = progress.first;
					params.localSize = progress.second;
					if (-1 == params.downloadTotalSize || -1 == params.localSize) {
						params.hasDownloadInfo = false;
					}
				}

				// mediaExists stays false for type 2, so the missing-media branches below apply
				// only to type 1.
				boolean mediaExists = false;
				File mediaFile = null;
				// mediaType=1 の場合だけメディアファイルが存在するかチェックする
				if (1 == params.mediaType) {
					mediaFile = new File(params.mediaPath);
					mediaExists = mediaFile.exists();
				}

				String sql;
				String[] sqlParams;
				// For an existing row, missing type 1 media gives status 4; a stable parcel gives
				// status 3; usable download info gives status 1 only when its total equals the
				// row's total_size and the local size falls short, e.g. 500, 500 and 300 give
				// status 1 but a local size of 500 gives status 4. The status 4 updates skip rows
				// already at 4, so their titles stay as they are.
				if (-1 != params.libraryId) {
					if (1 == params.mediaType && !mediaExists) {
						sql = "update library set status=4, cause=2, title=? where status<>4 and _id=?;";
					} else if (params.parcel.isStableSchema()) {
						sql = "update library set status=3, cause=0, title=? where _id=?;";
					} else if (params.hasDownloadInfo) {
						if (params.totalSize == params.downloadTotalSize && params.localSize != params.downloadTotalSize) {
							sql = "update library set status=1, cause=0, title=? where _id=?;";
						} else {
							sql = "update library set status=4, cause=2, title=? where status<>4 and _id=?;";
						}
					} else {
						sql = "update library set status=4, cause=2, title=? where status<>4 and _id=?;";
					}
					sqlParams = new String[] { params.title, String.valueOf(params.libraryId) };
				} else {
					// A new row is inserted as status 3 with a measured size only when the parcel
					// is stable and the size is positive; every other case inserts status 4 cause
					// 2.
					final Date now = new Date();
					sqlParams = new String[] { params.universalName, params.revision, params.path, String.valueOf(params.location), params.title, OfflineUtils.formatDateTime(now) };
					if (1 == params.mediaType && !mediaExists) {
						sql = "insert into library(universal_name, revision, path, status, location, title, history, cause, create_date) values (?, ?, ?, 4, ?, ?, 0, 2, ?);";
					} else if (params.parcel.isStableSchema()) {
						// Size of the media directory minus the type 1 media file's length, e.g.
						// 1200 bytes minus a 1000-byte file gives 200; for type 2 a result of zero
						// falls back to the wsdcf file's own length.
						long downloadedSize = OfflineUtils.directorySize(params.rootPath + "/" + params.path + "/media/") - (mediaExists ? mediaFile.length() : 0L);
						if (2 == params.mediaType && 0L == downloadedSize) {
							downloadedSize = new File(params.mediaPath).length();
						}
						if (0L < downloadedSize) {
							// The downloaded date is the parcel's mtime when present, otherwise
							// now.
							sqlParams = new String[] { params.universalName, params.revision, params.path, String.valueOf(params.location), params.title, String.valueOf(downloadedSize), String.valueOf(downloadedSize), OfflineUtils.formatDateTime(params.parcel.mtime != null ? params.parcel.mtime : new Date()), OfflineUtils.formatDateTime(now) };
							sql = "insert into library(universal_name, revision, path, status, location, title, total_size, history, downloaded_size, downloaded_date, create_date) values (?, ?, ?, 3, ?, ?, ?, 0, ?, ?, ?);";
						} else {
							sql = "insert into library(universal_name, revision, path, status, location, title, history, cause, create_date) values (?, ?, ?, 4, ?, ?, 0, 2, ?);";
						}
					} else {
						sql = "insert into library(universal_name, revision, path, status, location, title, history, cause, create_date) values (?, ?, ?, 4, ?, ?, 0, 2, ?);";
					}
				}
				this.database.execSQL(sql, sqlParams);

				if (2 == params.mediaType && -1 == params.libraryId) {
					// 追加した行のidでwsdcfのメタデータを保存
					Cursor cursor = this.database.rawQuery("select last_insert_rowid();", new String[0]);
					final int libraryId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
					cursor.close();
					if (-1 != libraryId) {
						WsdMetadataHelper.insertMetadata(this.context, libraryId, params.wsdMetadata);
					}
				}
			}
		}
	}

	//デバイスに依存しないDBステータスのリセット
	public final void resetLibraryStatus()
	{
		//ダウンロード中ステータスを除去
		this.database.execSQL("update library set status=9, cause=1 where status in(1,2,3);");

		//前回の状態から準備中のidを復帰
		if (0 == DownloadState.preparingIds.size()) {
			// Preparing ids are restored from the database only when the in-memory list is empty.
			Cursor cursor = this.database.rawQuery("select _id from library where status=0 and cause=12", new String[0]);
			// These ids become the exclusion list of the delete below.
			while (cursor.moveToNext()) {
				DownloadState.preparingIds.add(cursor.getInt(0));
			}
			cursor.close();
		}

		// With preparing ids 5 and 7, the statement becomes "delete from library where status=0
		// and _id not in(5,7);".
		String except = "";
		for (final int id : DownloadState.preparingIds) {
			if (TextUtils.isEmpty(except)) {
				except = " and _id not in(" + id;
			} else {
				except = except + "," + id;
			}
		}
		String sql;
		if (!TextUtils.isEmpty(except)) {
			sql = "delete from library where status=0" + except + ")" + ";";
		} else {
			sql = "delete from library where status=0" + ";";
		}

		// Deletes status 0 rows other than the preparing ids, so those rows and their cache files
		// survive the restart.
		this.database.execSQL(sql);

		//削除後に、preparingIdsがあれば、キャッシュ削除は実行しない
		Cursor cursor = this.database.rawQuery("select _id from library where status=0;", new String[0]);
		// The cache directory is cleared only when no status 0 rows remain and no preparing ids
		// are held.
		if (0 == cursor.getCount() && 0 == DownloadState.preparingIds.size()) {
			OfflineUtils.deleteQuietly(this.context.getCacheDir().getPath() + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D");
		}
		cursor.close();
	}

	/**
	 * Working values for one directory in syncLibrary, filled step by step in a single loop pass;
	 * the private constructor means only the enclosing class creates it.
	 */
	public static class UpdateDBParams
	{
		public int libraryId;
		public String mediaPath;
		public int mediaType;
		public ParcelDocument parcel;
		public WsdMetadataHelper.WsdMetadata wsdMetadata;
		public boolean hasDownloadInfo;
		public long totalSize;
		/**
		 * Both stay -1 when the directory has no download info.
		 */
		public long downloadTotalSize;
		public long localSize;
		public String title;
		public String universalName;
		public String revision;
		public int location;
		public String rootPath;
		public String path;

		private UpdateDBParams() {}
	}
}
