package app.scheme;

import android.net.Uri;

import drm.provisioning.ProvisioningHelper;
import app.offline.support.EventTask;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

/**
 * An offline or download link that reached the home screen. Run once the device is provisioned, it
 * hands the link to the home screen's main thread, where it is parsed and broadcast as
 * "offline_part" with the link kind as launch mode.
 */
public final class OfflineSchemeRequest implements ProvisioningHelper.Action {
    public final HomeActivity activity;
    public final String kind;
    public final Uri uri;

    public OfflineSchemeRequest(HomeActivity activity, String kind, Uri uri) {
        this.activity = activity;
        this.kind = kind;
        this.uri = uri;
    }

    @Override
    public void afterProvisioning() {
        // The parse task must be started on the main thread.
        activity.runOnUiThread(new EventTask(activity, kind, uri));
    }
}
