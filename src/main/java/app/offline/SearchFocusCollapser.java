package app.offline;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SearchView;

/**
 * Focus listener for the search field that closes it when it loses focus while the query is
 * empty.
 */
public final class SearchFocusCollapser implements View.OnFocusChangeListener {
  public final SearchView searchView;

  public SearchFocusCollapser(SearchView searchView) {
    this.searchView = searchView;
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Only a loss of focus is handled; gaining focus leaves the view open for typing.
    if (!hasFocus) {
      if (TextUtils.isEmpty(searchView.getQuery())) {
        searchView.setIconified(true);   // collapse if empty query
      }
    }
  }

}
