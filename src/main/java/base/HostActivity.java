package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own host activities.
 */
public abstract class HostActivity extends AppCompatActivity {

    /**
     * Called by the download list when its download count or stop flag changes; rebuilds the
     * options menu, so the menu items of the hosted fragments show the new state.
     */
    public void updateDownloadState() {
        invalidateOptionsMenu();
    }
}
