/*
 * Rebuilds the offline sort submenu from its menu resource every time it opens, as one
 * single-choice group, and checks the entry matching the stored sort type.
 */
package jp.co.ixnerex.cencplayerlib.offline.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.SubMenu;
import android.view.View;

import com.gigaadvance.mrdp.R;

import androidx.core.view.ActionProvider;

public class MySortActionProvider extends ActionProvider {
    public MySortActionProvider(Context context) {
        super(context);
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        new MenuInflater(getContext()).inflate(R.menu.offline_sort_provider, subMenu);
        subMenu.setGroupCheckable(0, true, true);
        Context context = getContext();
        // The stored int is used directly as an item position, defaulting to 0, the first item, so
        // it must be below the number of inflated items.
        subMenu.getItem(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.pref_key_offline_sort_type), 0))
                .setChecked(true);
    }

    @Override
    public View onCreateActionView() {
        return null;
    }
}
