/*
 * Builds a log file name by prefixing the app's package name to a string resource.
 */
package drm.provisioning;

import android.content.Context;

import com.gigaadvance.mrdp.R;

public class ProvisioningLogNames {
  public static String getProvisioningLogName(Context appContext) {
    return appContext.getPackageName() + appContext.getString(R.string.provisioning_log_filename);
  }
}
