/*
 * Applies every change of the search text as a title filter by storing it in the fragment class's
 * static query and rebuilding the list; submit returns false to leave the default handling.
 */
package app.offline;

import androidx.appcompat.widget.SearchView;

public class SearchQueryListener implements SearchView.OnQueryTextListener
{
  public final OfflineLibraryFragment fragment;

  public SearchQueryListener(OfflineLibraryFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // filter the list by the typed text
    OfflineLibraryFragment.searchQuery = newText;
    fragment.reloadList();
    return true;
  }

}
