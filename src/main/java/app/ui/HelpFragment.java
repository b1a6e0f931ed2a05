/*
 * Browser page defaulting to the help URI resource, not the portal preference.
 */
package app.ui;

import com.gigaadvance.mrdp.R;

public class HelpFragment extends BaseBrowserFragment {

  @Override
  public String getPageUri() {
    return getString(R.string.app_help_default_page_uri);
  }

}
