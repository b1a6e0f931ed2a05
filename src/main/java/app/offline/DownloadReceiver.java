/*
 * Stops a download whenever any broadcast arrives, by casting the stored listener to
 * DownloadMainRunnable and calling stopDownload. A null listener makes the receiver do nothing.
 */
package app.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.ixnerex.cencplayerlib.offline.service.DownloadMainRunnable;

public class DownloadReceiver extends BroadcastReceiver
{
    public interface DownloadListener
    {
    }

    public DownloadListener listener;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(listener!=null)
        {
            ((DownloadMainRunnable)listener).stopDownload();
        }
    }

    public DownloadReceiver(DownloadListener listener)
    {
        this.listener = listener;
    }

}
