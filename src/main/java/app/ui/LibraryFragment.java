/*
 * Offline library screen that inflates the shared base menu and the library menu, then lets
 * OfflineLibraryFragment add its own items.
 */
package app.ui;

import android.view.Menu;
import android.view.MenuInflater;

import com.gigaadvance.mrdp.R;

import app.offline.OfflineLibraryFragment;

public class LibraryFragment extends OfflineLibraryFragment {

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.base_options, menu);
    inflater.inflate(R.menu.library_options, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }
}
