/*
 * Loader bound to one download ID that can also write license rows.
 */
package app.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class LicenseLoader extends OfflineLoader<Integer> {

	public final int downloadId;
	public static volatile boolean initialized;

	public LicenseLoader(Context context, int downloadId) {
		super(context);
		this.downloadId = downloadId;
	}

	/** ライセンス情報を更新する。 */
	public final void replaceLicense(SQLiteDatabase db, String universalName, String revision) {
		// The unique index on universal_name and revision makes replace delete a matching row and
		// insert a new one, so keyset_id and the other columns return to their defaults.
		String sql = "replace into license(universal_name, revision, update_date) values(?, ?, ?);";
		db.execSQL(sql, new String[] {
				universalName, revision, OfflineUtils.formatDateTime(new Date())
		});
	}
}
