/*
 * Shared base for the offline list screens: it finds the download page's listener, wires a
 * multi-choice ListView, swipe-to-refresh and an adapter over one shared items list, and opens the
 * writable database. A message receiver is registered on attach or when the page becomes visible,
 * and unregistered when the page is hidden or detached. The receiver uses whatever listener the
 * subclass builds in createEventListener. Subclasses supply the adapter, the click and selection
 * listeners and reloadList, which runs on each visibility or configuration change.
 */
package app.offline;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gigaadvance.mrdp.R;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import app.offline.support.CallbackDispatcher;
import factory.DialogFactory;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDownloadFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import listeners.DefaultListeners;

/**
 * Base fragment for the offline content lists.
 */
abstract public class BaseOfflineListFragment extends ListFragment implements OfflineDialogFragment.Callback {
  public static final int SORT_NONE = 0;
  /**
   * Receives page events such as page shown, progress and paging toggles; null when neither the
   * tagged download fragment nor the host context implements DownloadListener.
   */
  public DownloadListener callback;
  public OfflineMessageReceiver messageReceiver;

  public DialogFactory dialogFactory;
  /** Handles row actions that end in a dialog of this fragment. */
  public ItemActionListener itemActionListener;

  public ArrayList items = null;
  public ArrayAdapter adapter = null;
  public ListView listView = null;
  public ActionMode actionMode = null;
  public SQLiteDatabase database = null;
  /**
   * Positions of checked rows while a selection is open; null outside of one, so readers must
   * check for null.
   */
  public List<Integer> checkedPositions;
  /**
   * Set before an action mode is finished after a deletion, telling the destroy handler to skip
   * clearing selection flags.
   */
  public boolean selectionCancelled;

  public SwipeRefreshLayout refreshLayout = null;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The download fragment is looked up using its class's simple name as the tag; if the lookup
      // throws, the host context is tried instead.
      FragmentManager fm = getFragmentManager();
      Fragment fragment = fm.findFragmentByTag(OfflineDownloadFragment.class.getSimpleName());
      if (fragment instanceof DownloadListener) {
        this.callback = (DownloadListener) fragment;
      }
    } catch (Exception e) {
      if (context instanceof DownloadListener) {
        this.callback = (DownloadListener) context;
      }
    }

    // setUserVisibleHint may also register, and this null check keeps the two paths from creating
    // a second receiver.
    if(messageReceiver == null)
      messageReceiver = OfflineMessageReceiver.register(context, null, createEventListener());
  }

  @Override
  public void onDialogCancel(DialogFragment fragment) {
    fragment.toString();
  }

  @Override
  public void onDialogPositive(DialogFragment fragment) {
    fragment.toString();
  }


  /**
   * Called once per view creation with the list that reloadList later refills in place, so the
   * adapter shows new rows after notifyDataSetChanged.
   */
  public abstract ArrayAdapter createAdapter(ArrayList items);
  public abstract AbsListView.MultiChoiceModeListener createMultiChoiceListener();
  public abstract AdapterView.OnItemClickListener createItemClickListener();

  public OfflineMessageReceiver.OfflineMessageListener createEventListener() {
    return DefaultListeners.MESSAGE_LISTENER;
  }


  public abstract void reloadList();

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    reloadList();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so that the options-menu callbacks, where subclasses set up sort and search, get
    // invoked.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    callback = null;
    // The receiver registered in onAttach goes too; the next attach registers a fresh one.
    if(messageReceiver != null)
      messageReceiver.localBroadcastManager.unregisterReceiver(messageReceiver);
    messageReceiver = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    OfflineUtils.isStorageAvailable(this.getContext());
    OfflineUtils.isSdCardStorage(this.getContext());

    dialogFactory = new DialogFactory(this.getContext(), this.getFragmentManager(), this);
    itemActionListener = new ItemActionListener(this);

    listView = getListView();
    listView.setScrollingCacheEnabled(false);
    listView.setOnItemClickListener(createItemClickListener());
    listView.setEmptyView(view.findViewById(android.R.id.empty));
    // Modal multiple choice starts an action mode on long press and routes check changes to the
    // listener from createMultiChoiceListener.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(createMultiChoiceListener());
    // The layout must contain a SwipeRefreshLayout with this id; the cast result is used without a
    // null check.
    SwipeRefreshLayout layout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
    layout.setOnRefreshListener(new CallbackDispatcher(this, layout));


    // The list is created before the adapter so that the adapter wraps this exact instance.
    items = new ArrayList();
    adapter = createAdapter(items);
    setListAdapter(adapter);

    Context context = this.getContext();
    // Without a context the database stays null, and reloadList's query needs it.
    if (context != null) {
      database = OfflineDbHelper.getInstance(context).getWritableDatabase();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // A visible page reloads and listens for messages; a hidden page drops its receiver, so only
    // the shown page reacts to broadcasts.
    if(isVisibleToUser) {
      reloadList();
      if(callback != null)
        callback.onPageShown();

      Context context = this.getContext();
      if (context != null && messageReceiver == null) {
        messageReceiver = OfflineMessageReceiver.register(context, null, createEventListener());
      }
    } else {
      if(messageReceiver != null)
        messageReceiver.localBroadcastManager.unregisterReceiver(messageReceiver);

      messageReceiver = null;
    }
  }

  /**
   * Forwards the id to the listener's progress callback; does nothing when no listener was found.
   */
  public void acquireLicense(int id) {
    if(callback != null)
      callback.onProgress(id);
  }

  /**
   * Returns false when the fragment is detached, and also when the device's date and time setting
   * needs attention, in which case a dialog is shown first.
   */
  public boolean isClickable() {
    Context context = this.getContext();
    if(context == null)
      return false;
    if (OfflineUtils.isDateTimeSettingRequired(context)) {
      dialogFactory.showDateSettingDialog();

      return false;
    }

    return true;
  }

}
