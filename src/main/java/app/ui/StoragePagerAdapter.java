package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.gigaadvance.mrdp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.ContentTypes;

/**
 * Pager adapter for Storage fragments.
 */
public class StoragePagerAdapter extends FragmentPagerAdapter {
  /** Map of page key and corresponding title resource ID. */
  public final Map<String, Integer> titleResIds = new HashMap<String, Integer>() {{
    // Titles by page key; a key missing here has no title resource.
    this.put("frg_browser", R.string.app_navi_title);
    this.put("frg_library", R.string.offline_menu_library);
    this.put("frg_libraryAll", R.string.offline_menu_all);
    this.put("frg_libraryInternal", R.string.offline_menu_builtin_storage_msg);
    this.put("frg_libraryExternal", R.string.offline_menu_sd_card);
    this.put("frg_download", R.string.offline_menu_download);
    this.put("frg_help", R.string.offline_menu_help);
    this.put("frg_privacyPolicies", R.string.offline_menu_privacy_policy);
  }};
  /** List of page keys. */
  public final ArrayList<String> pageKeys = new ArrayList<>();

  /**
   * Constructor.
   * @param fragmentManager Fragment manager.
   * @param pageKeys        List of page keys.
   */
  public StoragePagerAdapter(final FragmentManager fragmentManager,
                             final List<String> pageKeys) {
    super(fragmentManager);
    // Copies the keys, so later changes to the caller's list do not alter the pages.
    this.pageKeys.clear();
    this.pageKeys.addAll(pageKeys);
  }

  @Override
  public int getCount() {
    return this.pageKeys.size();
  }

  /**
   * Create specific storage location fragment.
   * @param pageIndex Page index number.
   * @return Fragment instance.
   */
  @Override
  public final Fragment getItem(final int pageIndex) {
    Fragment frg;

    String key = this.pageKeys.get(pageIndex);
    // Pages other than the library ones have their own fragment, which takes no arguments.
    switch (key) {
      case "frg_browser":
        return new BaseBrowserFragment();
      case "frg_download":
        return new DownloadFragment();
      case "frg_help":
        return new HelpFragment();
      case "frg_privacyPolicies":
        return new PrivacyPolicyFragment();
      default:
    }

    Bundle bundle = new Bundle();
    // The storage location comes from the page key: 1 built-in storage, 2 SD card, 0 all.
    bundle.putInt("storage_location", "frg_libraryInternal".equals(key) ? 1 : ("frg_libraryExternal".equals(key) ? 2 : 0));

    // Every page is a LibraryFragment; only the location argument tells them apart.
    frg = new LibraryFragment();

    frg.setArguments(bundle);
    return frg;
  }
}
