package devoptions;

import drm.provisioning.ProvisioningHelper;

/**
 * Tasks run off the main thread.
 */
public final class BackgroundTasks {
    private BackgroundTasks() {
    }

    /** Provisions the device for Widevine again, whatever was done before. */
    public static final Runnable FORCE_RE_PROVISIONING = new Runnable() {
        @Override
        public void run() {
            try {
                ProvisioningHelper.provisionDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
