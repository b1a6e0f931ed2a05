package app.player.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.player.PlayerManager;
import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;

/**
 * Click listener shared by three targets. Each constructor fixes kind (3 to 5) together with the
 * target type, and onClick casts target back by kind, so the two must stay paired.
 */
public final class DispatchingClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 3:
                DetailActivity detailActivity = (DetailActivity) this.target;
                detailActivity.playContent();
                return;
            case 4:
                SearchView searchView = (SearchView) this.target;
                // Passing false clears the text without submitting an empty query; focus then
                // returns to the field for new input.
                searchView.setQuery("", false);
                searchView.requestFocus();
                return;
            default:
                // Any kind other than 3 or 4 is treated as a PlayerFragment.
                PlayerManager playerManager = ((PlayerFragment) this.target).playerManager;
                // Seeks only when the data source URL is neither null nor empty; otherwise the
                // click does nothing.
                if (!TextUtils.isEmpty(playerManager.getMrdpDataSource().resolvedUrl)) {
                    playerManager.player.seekToDefaultPosition();
                    return;
                }
                return;
        }
    }

    public DispatchingClickListener(DetailActivity detailActivity) {
        this.kind = 3;
        this.target = detailActivity;
    }

    public DispatchingClickListener(SearchView searchView) {
        this.kind = 4;
        this.target = searchView;
    }

    public DispatchingClickListener(PlayerFragment playerFragment) {
        this.kind = 5;
        this.target = playerFragment;
    }
}
