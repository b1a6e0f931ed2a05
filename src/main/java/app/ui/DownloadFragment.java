/*
 * Download screen that inflates the shared base menu and the download menu before
 * DownloadActionHandler adds its own items.
 */
package app.ui;

import android.view.Menu;
import android.view.MenuInflater;

import com.gigaadvance.mrdp.R;

import app.offline.DownloadActionHandler;

public class DownloadFragment extends DownloadActionHandler {

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.base_options, menu);
    inflater.inflate(R.menu.download_options, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }
}
