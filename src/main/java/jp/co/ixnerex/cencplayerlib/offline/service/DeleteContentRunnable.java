/*
 * Deletes a fixed hidden temporary entry under the offline directory for each storage index, then
 * deletes library rows whose status is 5 and history is 0.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;

import app.offline.OfflineDbHelper;
import app.offline.OfflineUtils;

public class DeleteContentRunnable extends Runner
{
    public final Context context;

    public DeleteContentRunnable(Context context)
    {
        this.context = context;
    }

    @Override
    public void execute()
    {
        // Index 1 is visited only when isStorageAvailable is true; otherwise only index 0 is
        // cleared.
        int max = OfflineUtils.isStorageAvailable(this.context) ? 1 : 0;
        for (int index = 0; index <= max; index++)
        {
            OfflineUtils.deleteQuietly(OfflineContentUtils.getOfflineDirectory(this.context, index) + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D");
        }

        OfflineDbHelper.getInstance(this.context).
                getWritableDatabase().
                execSQL("delete from library where status=5 and history=0;");
    }
}
