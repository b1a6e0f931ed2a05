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
import com.google.android.exoplayer2.ExoPlayerImpl;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackInfo;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.firebase.components.OptionalProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import jp.co.ixnerex.cencplayer.webapi.WebAPIHelper;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;

import app.activity.ActivityContext;
import app.dialog.DialogClickListeners;
import app.dispatch.TaskDispatcher;
import app.offline.DownloadListener;
import app.offline.OfflineUtils;
import app.offline2.BaseOfflineListFragment;
import app.player.ui.DialogClickListener;
import app.scheme.OfflineSchemeRequest;
import app.settings.AlertDialogHelper;
import app.ui.BaseBrowserFragment;
import app.ui.StoragePagerAdapter;
import app.ui.TabPagerController;
import app.update.UpdateLauncher;
import app.watermark.WatermarkService;
import app.webapi.WebApiRequest;

// Shared callback implementation; kind selects the captured pair of values and the call made with them.
public final class CallbackDispatcher implements ListenerSet.Event, ListenerSet.IterationFinishedEvent, Deferred.DeferredHandler, Continuation, UpdateLauncher.UpdateCompletionCallback, OnSuccessListener, WatermarkService.WatermarkListener, Preference.OnPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * In invoke(Object), kinds without their own case share the Player.Commands branch. Kind 8
     * depends on that.
     */
    public final int kind;
    /**
     * The first captured value. Its type depends on kind.
     */
    public final Object last;
    /**
     * The second captured value. Its type depends on kind.
     */
    public final Object next;

    public CallbackDispatcher(ConfigFetchHandler configFetchHandler, Date date) {
        this.kind = 10;
        this.last = configFetchHandler;
        this.next = date;
    }

    public CallbackDispatcher(WebAPIHelper webAPIHelper, WebApiRequest webApiRequest) {
        this.kind = 11;
        this.last = webAPIHelper;
        this.next = webApiRequest;
    }

    public CallbackDispatcher(Deferred.DeferredHandler deferredHandler, Deferred.DeferredHandler otherDeferredHandler) {
        this.kind = 9;
        this.last = deferredHandler;
        this.next = otherDeferredHandler;
    }

    public CallbackDispatcher(AppUpdateMain appUpdateMain, ActivityContext activityContext) {
        this.kind = 12;
        this.last = appUpdateMain;
        this.next = activityContext;
    }

    public CallbackDispatcher(HomeActivity homeActivity, Intent intent) {
        this.kind = 13;
        this.last = homeActivity;
        this.next = intent;
    }

    public CallbackDispatcher(SettingsActivity.SettingsFragment settingsFragment, CheckBoxPreference checkBoxPreference) {
        this.kind = 14;
        this.last = settingsFragment;
        this.next = checkBoxPreference;
    }

    public CallbackDispatcher(PlaybackInfo playbackInfo, TrackSelectionArray trackSelectionArray) {
        this.kind = 0;
        this.last = playbackInfo;
        this.next = trackSelectionArray;
    }

    public CallbackDispatcher(AnalyticsListener.EventTime eventTime, PlaybackException playbackException) {
        this.kind = 2;
        this.last = eventTime;
        this.next = playbackException;
    }

    public CallbackDispatcher(AnalyticsCollector analyticsCollector, Player player) {
        this.kind = 3;
        this.last = analyticsCollector;
        this.next = player;
    }

    public CallbackDispatcher(AnalyticsListener.EventTime eventTime, List list) {
        this.kind = 4;
        this.last = eventTime;
        this.next = list;
    }

    public CallbackDispatcher(AnalyticsListener.EventTime eventTime, Metadata metadata) {
        this.kind = 1;
        this.last = eventTime;
        this.next = metadata;
    }

    public CallbackDispatcher(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
        this.kind = 6;
        this.last = eventTime;
        this.next = playbackParameters;
    }

    public CallbackDispatcher(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
        this.kind = 5;
        this.last = eventTime;
        this.next = videoSize;
    }

    public CallbackDispatcher(AnalyticsListener.EventTime eventTime, AudioAttributes audioAttributes) {
        this.kind = 7;
        this.last = eventTime;
        this.next = audioAttributes;
    }

    public CallbackDispatcher(AnalyticsListener.EventTime eventTime, Player.Commands commands) {
        this.kind = 8;
        this.last = eventTime;
        this.next = commands;
    }

    public CallbackDispatcher(BaseOfflineListFragment listFragment, SwipeRefreshLayout swipeRefreshLayout) {
        this.kind = 15;
        this.last = listFragment;
        this.next = swipeRefreshLayout;
    }

    @Override
    public void invoke(Object obj, FlagSet flagSet) {
        AnalyticsCollector.f((AnalyticsCollector) this.last, (Player) this.next, (AnalyticsListener) obj, flagSet);
    }

    @Override
    public Object then(Task task) {
        return ConfigFetchHandler.c((ConfigFetchHandler) this.last, (Date) this.next, task);
    }

    @Override
    public void handle(Provider provider) {
        OptionalProvider.c((Deferred.DeferredHandler) this.last, (Deferred.DeferredHandler) this.next, provider);
    }

    @Override
    public void onUpdateSkipped() {
        HomeActivity homeActivity = (HomeActivity) this.last;
        Intent intent = (Intent) this.next;
        homeActivity.runDateTimeCheck();
        // True only when the same intent is delivered again after a restore from saved state. The
        // flag is reset every time, so only the first call after a restore can skip the handling
        // below.
        boolean z = homeActivity.getIntent().equals(intent) && homeActivity.restoredFromState;
        homeActivity.restoredFromState = false;
        homeActivity.setIntent(intent);
        if (!z) {
            // 0x100000: launched from recent tasks
            if ((homeActivity.getIntent().getFlags() & 0x100000) == 0) {
                // Left unchanged for launches from recent tasks, so those keep the earlier value.
                homeActivity.hasPendingIntent = homeActivity.getIntent().hasExtra("extra_with_notification");
            }
            if (homeActivity.getIntent().getData() != null) {
                Intent intent2 = homeActivity.getIntent();
                boolean offlineHandled = false;
                if (intent2.hasExtra("offline_scheme")) {
                    offlineHandled = true;
                    final String stringExtra = intent2.getStringExtra("offline_scheme");
                    final Uri data = intent2.getData();
                    final OfflineSchemeRequest offlineSchemeRequest = new OfflineSchemeRequest(homeActivity, stringExtra, data);
                    // Each call creates a new single-thread executor to run the scheme request off
                    // the calling thread. Setting offlineHandled skips the URL handling below.
                    Executors.newSingleThreadExecutor().execute(new TaskDispatcher(homeActivity, offlineSchemeRequest));
                }
                if (!offlineHandled) {
                    Intent intent3 = homeActivity.getIntent();
                    if (intent3 != null && !TextUtils.isEmpty(intent3.getDataString())) {
                        // When a browser tab exists, the URL loads in it and the method returns.
                        // Otherwise it goes to an external VIEW intent.
                        if (homeActivity.pagerAdapter.adapter.pageUris.contains("frg_browser")) {
                            TabPagerController tabPagerController = homeActivity.pagerAdapter;
                            StoragePagerAdapter adapter = tabPagerController.adapter;
                            SwipeControlPager pager = tabPagerController.pager;
                            // PagerAdapter requires instantiateItem to be followed by
                            // finishUpdate. The call returns the tab's existing fragment or
                            // creates one.
                            Fragment fragment = (Fragment) adapter.instantiateItem(pager, adapter.pageUris.indexOf("frg_browser"));
                            adapter.finishUpdate(pager);
                            ((BaseBrowserFragment) fragment).loadUrlIfChanged(intent3.getDataString());
                            homeActivity.showTab("frg_browser");
                            return;
                        }
                        homeActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(intent3.getDataString())));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        SettingsActivity.SettingsFragment settingsFragment = (SettingsActivity.SettingsFragment) this.last;
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.next;
        // Turning the option on returns false, so the preference stays unchanged here. The
        // dialog's positive button, given the checkbox, handles the change. Turning it off is
        // accepted at once.
        if (Boolean.TRUE.equals(obj)) {
            new AlertDialog.Builder(settingsFragment.getActivity()).setTitle(settingsFragment.getString(R.string.offline_dialog_allow_mobile_network_title)).setMessage(OfflineUtils.toHtml(settingsFragment.getString(R.string.offline_dialog_allow_mobile_network_message))).setIcon(R.drawable.ic_action_warning).setNegativeButton(settingsFragment.getString(R.string.offline_dialog_cancel), DialogClickListeners.CANCEL).setPositiveButton(settingsFragment.getString(R.string.offline_dialog_ok), new DialogClickListener(settingsFragment, checkBoxPreference)).create().show();
            return false;
        }
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(settingsFragment.getActivity());
        // The helper runs with its dialog switched off.
        alertDialogHelper.showDialog = false;
        alertDialogHelper.start();
        return true;
    }

    @Override
    public void onRefresh() {
        BaseOfflineListFragment listFragment = (BaseOfflineListFragment) this.last;
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.next;
        // A non-null refreshLayout marks a refresh already in progress. A second pull only stops
        // its spinner. BroadcastDispatcher clears the field on message_service_initialized.
        if (listFragment.refreshLayout != null) {
            if (swipeRefreshLayout.mRefreshing) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            return;
        }
        // The layout is stored before reloading so the broadcast handler can stop its spinner
        // later.
        listFragment.refreshLayout = swipeRefreshLayout;
        listFragment.reloadList();
        DownloadListener downloadListener = listFragment.callback;
        // The callback is optional.
        if (downloadListener != null) {
            downloadListener.onStart();
        }
    }

    @Override
    public void invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ExoPlayerImpl.j((PlaybackInfo) this.last, (TrackSelectionArray) this.next, (Player.EventListener) obj);
                return;
            case 1:
                AnalyticsCollector.O((AnalyticsListener.EventTime) this.last, (Metadata) this.next, (AnalyticsListener) obj);
                return;
            case 2:
                AnalyticsCollector.U((AnalyticsListener.EventTime) this.last, (PlaybackException) this.next, (AnalyticsListener) obj);
                return;
            case 3:
            default:
                AnalyticsCollector.c((AnalyticsListener.EventTime) this.last, (Player.Commands) this.next, (AnalyticsListener) obj);
                return;
            case 4:
                AnalyticsCollector.t((AnalyticsListener.EventTime) this.last, (List) this.next, (AnalyticsListener) obj);
                return;
            case 5:
                AnalyticsCollector.m0((AnalyticsListener.EventTime) this.last, (VideoSize) this.next, (AnalyticsListener) obj);
                return;
            case 6:
                AnalyticsCollector.r((AnalyticsListener.EventTime) this.last, (PlaybackParameters) this.next, (AnalyticsListener) obj);
                return;
            case 7:
                AnalyticsCollector.k0((AnalyticsListener.EventTime) this.last, (AudioAttributes) this.next, (AnalyticsListener) obj);
                return;
        }
    }

    @Override
    public void onSuccess(Object o) {
        AppUpdateMain.handleUpdateInfo((AppUpdateMain) this.last, (ActivityContext) this.next, (AppUpdateInfo) o);
    }
}
