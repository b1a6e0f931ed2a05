/*
 * Browser page defaulting to the privacy policy URL resource instead of the portal preference.
 */
package app.ui;

import com.gigaadvance.mrdp.R;

public class PrivacyPolicyFragment extends BaseBrowserFragment {

  @Override
  public String getPageUri() {
    return getString(R.string.app_privacy_policy_page_url);
  }

}
