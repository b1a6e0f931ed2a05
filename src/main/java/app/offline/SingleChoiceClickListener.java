package app.offline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;

/**
 * Row clicks. kind 0: a choice in a dialog's single-choice list, kept as the dialog's id (an index
 * into the list). kind 1: a library row, opened on the detail screen.
 */
public final class SingleChoiceClickListener implements AdapterView.OnItemClickListener {
  public final int kind;
  public final Object owner;

  public SingleChoiceClickListener(final OfflineDialogFragment dialog) {
    this.kind = 0;
    this.owner = dialog;
  }

  public SingleChoiceClickListener(final OfflineLibraryFragment fragment) {
    this.kind = 1;
    this.owner = fragment;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    switch (kind) {
      case 0: {
        ((OfflineDialogFragment) owner).id = position;
        return;
      }
      default: {
        final OfflineLibraryFragment fragment = (OfflineLibraryFragment) owner;
        if (fragment.getActivity() == null) {
          return;
        }
        final LibraryListItem item = (LibraryListItem) parent.getItemAtPosition(position);
        final Intent intent = new Intent(fragment.getActivity(), DetailActivity.class);
        intent.putExtra("extra_item_id", item.libraryId);
        intent.putExtra("extra_is_library_fragment", true);
        fragment.startActivity(intent);
        return;
      }
    }
  }
}
