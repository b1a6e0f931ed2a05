package download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores whether downloads may use the mobile network in the "DownloadMaster" preferences. The
 * download loop listens to its "3g" key and checks the network again when it changes.
 */
public class AlertDialogHelper {
    public final Context context;
    public boolean allowed = false;

    public AlertDialogHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void save() {
        SharedPreferences prefs = context.getSharedPreferences("DownloadMaster", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("3g", allowed).apply();
    }
}
