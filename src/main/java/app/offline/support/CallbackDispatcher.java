/*
 * Groups several callback interfaces into one class whose constructors capture two objects and set
 * a kind. The callbacks cast first and second back to the types their constructor stored.
 * onSuccess forwards update info for kind 12. onUpdateSkipped finishes HomeActivity's intent
 * handling after the update flow for kind 13. onPreferenceChange asks for confirmation before
 * mobile network use is allowed for kind 14. onRefresh starts a list reload for kind 15. A refresh
 * started by onRefresh stays marked through the fragment's refreshLayout until BroadcastDispatcher
 * clears it on service initialization.
 */
package app.offline.support;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gigaadvance.mrdp.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.ixnerex.cencplayer.webapi.WebAPIHelper;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;

import androidx.fragment.app.FragmentActivity;
import app.dialog.DialogClickListeners;
import app.dispatch.TaskDispatcher;
import app.offline.DownloadListener;
import app.offline.OfflineUtils;
import app.offline.BaseOfflineListFragment;
import app.player.ui.DialogClickListener;
import app.scheme.OfflineSchemeRequest;
import download.AlertDialogHelper;
import app.ui.BaseBrowserFragment;
import app.ui.StoragePagerAdapter;
import app.ui.TabPagerController;
import app.update.UpdateLauncher;
import app.watermark.WatermarkService;
import app.webapi.WebApiRequest;

// Shared callback implementation; kind selects the captured pair of values and the call made with them.
public final class CallbackDispatcher implements UpdateLauncher.UpdateCompletionCallback, OnSuccessListener, WatermarkService.WatermarkListener, Preference.OnPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    /**
     * A callback invoked on an instance built by another constructor fails with ClassCastException
     * when it casts these fields.
     */
    public final Object first;
    public final Object second;

    public CallbackDispatcher(WebAPIHelper webAPIHelper, WebApiRequest webApiRequest) {
        this.kind = 11;
        this.first = webAPIHelper;
        this.second = webApiRequest;
    }

    /**
     * Kind 12 pairs the update checker with the activity that onSuccess passes along with the
     * result.
     */
    public CallbackDispatcher(AppUpdateMain appUpdateMain, FragmentActivity activityContext) {
        this.kind = 12;
        this.first = appUpdateMain;
        this.second = activityContext;
    }

    /**
     * Kind 13 keeps the intent that onUpdateSkipped applies to the activity.
     */
    public CallbackDispatcher(HomeActivity homeActivity, Intent intent) {
        this.kind = 13;
        this.first = homeActivity;
        this.second = intent;
    }

    /**
     * Kind 14 keeps the checkbox that the confirmation dialog's positive button acts on.
     */
    public CallbackDispatcher(SettingsActivity.SettingsFragment settingsFragment, CheckBoxPreference checkBoxPreference) {
        this.kind = 14;
        this.first = settingsFragment;
        this.second = checkBoxPreference;
    }

    /**
     * Kind 15 keeps the swipe layout that onRefresh stores on the fragment.
     */
    public CallbackDispatcher(BaseOfflineListFragment listFragment, SwipeRefreshLayout swipeRefreshLayout) {
        this.kind = 15;
        this.first = listFragment;
        this.second = swipeRefreshLayout;
    }

    @Override
    public void onUpdateSkipped() {
        HomeActivity homeActivity = (HomeActivity) this.first;
        Intent intent = (Intent) this.second;
        // The date/time check runs first, whatever the intent holds.
        homeActivity.runDateTimeCheck();
        // An intent equal to the current one, while the activity was restored from saved state,
        // counts as redelivered and is not processed again. The flag is always reset, so a later
        // call with the same intent is processed.
        boolean redelivered = homeActivity.getIntent().equals(intent) && homeActivity.restoredFromState;
        homeActivity.restoredFromState = false;
        homeActivity.setIntent(intent);
        if (!redelivered) {
            // fromPendingIntent is updated only when the launch did not come from the recent-tasks
            // history.
            if ((homeActivity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                homeActivity.fromPendingIntent = homeActivity.getIntent().hasExtra("extra_with_notification");
            }
            if (homeActivity.getIntent().getData() != null) {
                Intent schemeIntent = homeActivity.getIntent();
                boolean offlineHandled = false;
                // An offline_scheme extra sends the data to an OfflineSchemeRequest run on a new
                // single-thread executor, off the calling thread. The URL handling below is then
                // skipped.
                if (schemeIntent.hasExtra("offline_scheme")) {
                    offlineHandled = true;
                    final String offlineScheme = schemeIntent.getStringExtra("offline_scheme");
                    final Uri data = schemeIntent.getData();
                    final OfflineSchemeRequest offlineSchemeRequest = new OfflineSchemeRequest(homeActivity, offlineScheme, data);
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new TaskDispatcher(homeActivity, offlineSchemeRequest));
                    // The request still runs; its worker thread ends once it is done.
                    executor.shutdown();
                }
                if (!offlineHandled) {
                    Intent urlIntent = homeActivity.getIntent();
                    // A non-empty data URL is loaded in the browser tab when the adapter has a
                    // "frg_browser" page; otherwise it is opened in another activity with
                    // ACTION_VIEW.
                    if (urlIntent != null && !TextUtils.isEmpty(urlIntent.getDataString())) {
                        if (homeActivity.pagerController.adapter.pageKeys.contains("frg_browser")) {
                            TabPagerController tabPagerController = homeActivity.pagerController;
                            StoragePagerAdapter adapter = tabPagerController.adapter;
                            SwipeControlPager pager = tabPagerController.pager;
                            // Following the PagerAdapter contract, finishUpdate comes after
                            // instantiateItem, so any fragment the adapter creates is committed
                            // before it loads the URL.
                            Fragment fragment = (Fragment) adapter.instantiateItem(pager, adapter.pageKeys.indexOf("frg_browser"));
                            adapter.finishUpdate(pager);
                            ((BaseBrowserFragment) fragment).loadUrlIfChanged(urlIntent.getDataString());
                            homeActivity.showTab("frg_browser");
                            return;
                        }
                        homeActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlIntent.getDataString())));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsActivity.SettingsFragment settingsFragment = (SettingsActivity.SettingsFragment) this.first;
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.second;
        // Checking the box is rejected with false while a confirmation dialog is shown, and its
        // positive button handler gets the fragment and the preference. Unchecking is accepted at
        // once and saved.
        if (Boolean.TRUE.equals(newValue)) {
            new AlertDialog.Builder(settingsFragment.getActivity()).setTitle(settingsFragment.getString(R.string.offline_dialog_allow_mobile_network_title)).setMessage(OfflineUtils.toHtml(settingsFragment.getString(R.string.offline_dialog_allow_mobile_network_message))).setIcon(R.drawable.ic_action_warning).setNegativeButton(settingsFragment.getString(R.string.offline_dialog_cancel), DialogClickListeners.CANCEL).setPositiveButton(settingsFragment.getString(R.string.offline_dialog_ok), new DialogClickListener(settingsFragment, checkBoxPreference)).create().show();
            return false;
        }
        AlertDialogHelper setting = new AlertDialogHelper(settingsFragment.getActivity());
        // Mobile network use is stored as not allowed.
        setting.allowed = false;
        setting.save();
        return true;
    }

    @Override
    public void onRefresh() {
        BaseOfflineListFragment listFragment = (BaseOfflineListFragment) this.first;
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.second;
        // A stored refreshLayout means a refresh is already in progress, so the new indicator is
        // stopped and nothing reloads.
        if (listFragment.refreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            return;
        }
        // Storing the layout marks the refresh as active; onLifecycleStart is then called on the
        // listener if one is set.
        listFragment.refreshLayout = swipeRefreshLayout;
        listFragment.reloadList();
        DownloadListener downloadListener = listFragment.callback;
        if (downloadListener != null) {
            downloadListener.onLifecycleStart();
        }
    }

    @Override
    public void onSuccess(Object o) {
        // The result is cast to AppUpdateInfo, so a success value of another type throws
        // ClassCastException.
        AppUpdateMain.onUpdateInfo((AppUpdateMain) this.first, (FragmentActivity) this.second, (AppUpdateInfo) o);
    }
}
