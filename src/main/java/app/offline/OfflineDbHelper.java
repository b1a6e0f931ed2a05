/*
 * Creates and upgrades offline.db, which holds the download library, licenses, retake data and
 * per-item metadata. getInstance hands out one shared helper. onCreate builds all four tables for
 * a fresh install, while onUpgrade only adds the metadata table when moving from version 1 to 2.
 * license and retake each carry a unique index on universal_name plus revision, and a trigger
 * removes an item's metadata rows when its library row is deleted.
 */
package app.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfflineDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade run on existing databases with the old and new numbers; only
	 * the 1-to-2 step is handled there, so any other pair changes nothing.
	 */
	public static final int DATABASE_VERSION = 2;

	public static OfflineDbHelper instance;

	public static synchronized OfflineDbHelper getInstance(Context context) {
		if (null == instance) {
			// getInstance is synchronized, so concurrent first calls create a single helper, which
			// keeps the first context it was given.
			instance = new OfflineDbHelper(context);
		}
		return instance;
	}

	public OfflineDbHelper(Context context) {
		super(context, "offline.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// library must exist before createTableWsdMetadata runs, because the trigger created there
		// is defined on library.
		createTableLibrary(db);
		createTableLicense(db);
		createTableRetake(db);
		createTableWsdMetadata(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Failures here, such as a wsdmetadata table that already exists, are printed and
		// swallowed so that opening goes on.
		if ((1 == oldVersion) && (2 == newVersion)) {
			try {
				createTableWsdMetadata(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** DBのLibraryテーブルを作成する。 */
	private void createTableLibrary(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// status starts at 0; markDeleted sets it to 5.
		sql.append("CREATE TABLE library (");
		// ID
		sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
		// ユニバーサルネーム。
		sql.append("universal_name TEXT NOT NULL, ");
		// リビジョン。
		sql.append("revision TEXT NOT NULL, ");
		// ファイルのパス。
		sql.append("path TEXT NOT NULL, ");
		// ステータス。
		sql.append("status INTEGER NOT NULL DEFAULT 0, ");
		// ファイルの保存先。
		sql.append("location INTEGER NOT NULL, ");
		// タイトル。
		sql.append("title TEXT NOT NULL, ");
		// 総ファイルサイズ。
		sql.append("total_size INTEGER NOT NULL DEFAULT 0, ");
		// 履歴の表示/非表示。
		sql.append("history INTEGER NOT NULL DEFAULT 1, ");
		// ダウンロード済みのサイズ。
		sql.append("downloaded_size INTEGER NOT NULL DEFAULT 0, ");
		// ダウンロードした日時。
		sql.append("downloaded_date TEXT NOT NULL DEFAULT '', ");
		// レジュームの位置。
		sql.append("start_position INTEGER NOT NULL DEFAULT 0, ");
		// 再生時間。
		sql.append("duration INTEGER NOT NULL DEFAULT 0, ");
		// 再生の許可・禁止。
		sql.append("allow_playback INTEGER NOT NULL DEFAULT 0, ");
		// 失敗した原因。
		sql.append("cause INTEGER NOT NULL DEFAULT 0, ");
		// 上書きのID。
		sql.append("overwrite_id INTEGER NOT NULL DEFAULT 0, ");
		// 作成日時。
		sql.append("create_date TEXT NOT NULL");
		// End of SQL
		sql.append(");");
		// Columns without a default (universal_name, revision, path, location, title, create_date)
		// must be given on every insert, or SQLite rejects the row under NOT NULL.
		String statement = sql.toString();
		db.execSQL(statement);
	}

	/** DBのLicenseテーブルを作成する。 */
	private void createTableLicense(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE license (");
		// ID
		sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
		// ユニバーサルネーム。
		sql.append("universal_name TEXT NOT NULL, ");
		// リビジョン。
		sql.append("revision TEXT NOT NULL, ");
		// keyset-id
		sql.append("keyset_id TEXT NOT NULL DEFAULT '', ");
		// 最後にライセンスを取得した日時。
		sql.append("licensed_date TEXT NOT NULL DEFAULT '', ");
		// 残り利用可能時間。
		sql.append("remaining_time INTEGER NOT NULL DEFAULT 0, ");
		// 購入時間。
		sql.append("purchase_time INTEGER NOT NULL DEFAULT 0, ");
		// 最後に再生した日時。
		sql.append("played_date TEXT NOT NULL DEFAULT '', ");
		// レコード更新日時。
		sql.append("update_date TEXT NOT NULL DEFAULT ''");
		// End of SQL
		sql.append(");");
		String statement = sql.toString();
		db.execSQL(statement);
		sql.delete(0, sql.length());
		// The unique pair lets the replace in LicenseLoader overwrite the row for the same content
		// and revision instead of adding a second one.
		sql.append("CREATE UNIQUE INDEX unique_license_universal_name_revision ON license");
		sql.append("(universal_name, revision);");
		statement = sql.toString();
		db.execSQL(statement);
	}

	/** DBのRetakeテーブルを作成する。 */
	private void createTableRetake(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE retake (");
		// ID
		sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
		// ユニバーサルネーム。
		sql.append("universal_name TEXT NOT NULL, ");
		// リビジョン。
		sql.append("revision TEXT NOT NULL, ");
		// ライセンスサーバ。
		sql.append("license_url TEXT NOT NULL, ");
		// メディアのURLパス。
		sql.append("media_url_path TEXT NOT NULL");
		// End of SQL
		sql.append(");");
		String statement = sql.toString();
		db.execSQL(statement);
		sql.delete(0, sql.length());
		// Same rule for retake: at most one row per universal_name and revision, so a plain insert
		// of a duplicate pair fails.
		sql.append("CREATE UNIQUE INDEX unique_retake_universal_name_revision ON retake");
		sql.append("(universal_name, revision);");
		statement = sql.toString();
		db.execSQL(statement);
	}

	/** DBのWsdMetadataテーブルを作成する。 */
	private void createTableWsdMetadata(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// library_id holds library._id; no foreign key is declared, so only the trigger below ties
		// the rows together.
		sql.append("CREATE TABLE wsdmetadata (");
		// ID
		sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
		// library._id
		sql.append("library_id INTEGER NOT NULL, ");
		// Package URN
		sql.append("package_urn TEXT NOT NULL, ");
		// BitRate
		sql.append("bit_rate TEXT NOT NULL DEFAULT '', ");
		// Description
		sql.append("content_description TEXT NOT NULL DEFAULT '', ");
		// Content Name
		sql.append("content_name TEXT NOT NULL DEFAULT '', ");
		// Content Type
		sql.append("content_type TEXT NOT NULL DEFAULT '', ");
		// Content URI
		sql.append("content_uri TEXT NOT NULL DEFAULT '', ");
		// Content Vendor
		sql.append("content_vendor TEXT NOT NULL DEFAULT '', ");
		// Icon Uri
		sql.append("icon_uri TEXT NOT NULL DEFAULT '', ");
		// Link Uri
		sql.append("link_uri TEXT NOT NULL DEFAULT '', ");
		// Rights Issuer
		sql.append("rights_issuer TEXT NOT NULL DEFAULT '', ");
		// Split
		sql.append("split TEXT NOT NULL DEFAULT ''");
		// End of SQL
		sql.append(");");
		String statement = sql.toString();
		db.execSQL(statement);
		sql.delete(0, sql.length());
		// libraryの削除時にwsdmetadataも削除するトリガーを設定する。
		sql.append("CREATE TRIGGER trigger_delete_wsdmetadata DELETE ON library ");
		sql.append(" BEGIN ");
		// old._id is the deleted library row's id, so deleting library row 7 removes every
		// wsdmetadata row with library_id 7; markDeleted only updates status to 5, which leaves
		// metadata in place.
		sql.append("  DELETE FROM wsdmetadata WHERE library_id = old._id; ");
		sql.append(" END;");
		statement = sql.toString();
		db.execSQL(statement);
	}
}
