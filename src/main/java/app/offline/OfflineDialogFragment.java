/*
 * Shows a configurable alert dialog and reports results through the Callback interface. The dialog
 * can hold a title, icon, HTML message, single-choice list, checkbox, loading indicator, progress
 * bar and up to two buttons. Builder copies its settings into an argument Bundle and shows a new
 * instance, and onCreateDialog reads the same keys back from saved state or the arguments to build
 * the view. onSaveInstanceState writes those keys again, so a recreated dialog shows the same
 * content and current progress. The callback is resolved in onAttach, from the target fragment or
 * else the host context, and is cleared in onDetach.
 */
package app.offline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gigaadvance.mrdp.R;

import androidx.fragment.app.DialogFragment;
import app.offline.support.DeferredTask;
import app.player.ui.TrackClickListener;

/**
 * A dialog fragment.
 */
public class OfflineDialogFragment extends DialogFragment {
  /**
   * Bundle keys shared by Builder.show, onCreateDialog and onSaveInstanceState; changing one stops
   * a dialog saved under the old key from restoring that value.
   */
  private static final String KEY_CALLBACK_ID = "callback_id";
  private static final String KEY_ID = "id";
  private static final String KEY_TITLE = "title";
  private static final String KEY_ICON = "icon";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_SINGLE_CHOICE_LIST = "single_choice_list";
  private static final String KEY_CHECKBOX = "check_box";
  private static final String KEY_CHECKED = "checked";
  private static final String KEY_LOADING = "loading";
  private static final String KEY_COMPLETION_RATE = "completionRate";
  private static final String KEY_POSITIVE = "ok";
  private static final String KEY_NEGATIVE = "isPending";
  private static final String KEY_CANCELABLE = "cancelable";
  /**
   * Starting progress that a Builder with showProgress puts in the arguments.
   */
  public static final int DEFAULT_VALUE = 0;

  public Callback callback = null;
  /**
   * callbackId and id are carried through the bundle unchanged; the callback can read them from
   * the fragment to tell dialogs and items apart.
   */
  public int callbackId = -1;
  public int id = -1;
  public String title = null;
  /**
   * -1 means no icon; Builder uses null for the same case.
   */
  public int icon = -1;
  public String message = null;
  public String[] singleChoiceItems = null;
  public String checkBoxText = null;
  /**
   * Null means no checkbox; the box shows only when both checkBoxText and checked are set.
   */
  public Boolean checked = null;
  public boolean loading = false;
  /**
   * Null hides the progress bar; a value shows the bar with that progress out of 100.
   */
  public Integer completionRate = null;
  public String positiveText = null;
  public String negativeText = null;
  public boolean cancelable = false;
  public TextView messageView = null;
  public ProgressBar progressBar = null;

  /**
   * A callback interface.
   */
  public interface Callback {
    /**
     * A callback method for positive buttons.
     *
     * @param fragment an offline dialog fragment
     */
    void onDialogPositive(DialogFragment fragment);

    /**
     * A callback method for the back key.
     *
     * @param fragment an offline dialog fragment
     */
    void onDialogCancel(DialogFragment fragment);
  }

  /**
   * Builds the dialog from the saved state or from the arguments.
   */
  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    // Saved state takes priority because it holds the latest values, including the current
    // progress; on first creation it is null, so the arguments are used.
    if (null == bundle) {
      // Replace with arguments
      bundle = getArguments();
    }
    if (null != bundle) {
      // callbackId, id, loading and cancelable are read unconditionally and default to 0 or false
      // when missing. Every other field keeps its initial value unless its key is present.
      callbackId = bundle.getInt(KEY_CALLBACK_ID);
      id = bundle.getInt(KEY_ID);
      if (null != bundle.get(KEY_TITLE)) {
        title = bundle.getString(KEY_TITLE);
      }
      if (null != bundle.get(KEY_ICON)) {
        icon = bundle.getInt(KEY_ICON);
      }
      if (null != bundle.get(KEY_MESSAGE)) {
        message = bundle.getString(KEY_MESSAGE);
      }
      if (null != bundle.get(KEY_SINGLE_CHOICE_LIST)) {
        singleChoiceItems = bundle.getStringArray(KEY_SINGLE_CHOICE_LIST);
      }
      if (null != bundle.get(KEY_CHECKBOX)) {
        checkBoxText = bundle.getString(KEY_CHECKBOX);
      }
      if (null != bundle.get(KEY_CHECKED)) {
        checked = bundle.getBoolean(KEY_CHECKED);
      }
      loading = bundle.getBoolean(KEY_LOADING);
      if (null != bundle.get(KEY_COMPLETION_RATE)) {
        completionRate = bundle.getInt(KEY_COMPLETION_RATE);
      }
      if (null != bundle.get(KEY_POSITIVE)) {
        positiveText = bundle.getString(KEY_POSITIVE);
      }
      if (null != bundle.get(KEY_NEGATIVE)) {
        negativeText = bundle.getString(KEY_NEGATIVE);
      }
      cancelable = bundle.getBoolean(KEY_CANCELABLE);
    }

    final Context context = this.getContext();
    if (null == context) {
      // AlertDialog.Builder needs a context, so creating the dialog while detached throws instead.
      throw new RuntimeException("getContext() is null");
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    final View view = View.inflate(context, R.layout.offline_dialog_fragment, null);

    // The layout has two spacers; only the one matching whether a title is shown is made visible.
    final int spaceId;
    if (null != title) {
      builder.setTitle(title);
      spaceId = R.id.title_separator;
    } else {
      spaceId = R.id.no_title_space;
    }
    view.findViewById(spaceId).setVisibility(View.VISIBLE);

    if (-1 != icon) {
      builder.setIcon(icon);
    }

    messageView = view.findViewById(R.id.dialog_message);
    if (null != message) {
      // The message is rendered as HTML, and LinkMovementMethod makes links in it clickable.
      messageView.setText(OfflineUtils.toHtml(message));
      messageView.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      messageView.setVisibility(View.GONE);
    }

    final ListView listView = view.findViewById(R.id.dialog_single_choice_list_view);
    if (null != singleChoiceItems) {
      listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice,
          singleChoiceItems) {
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
          // Sets the text size of each choice row to 14.
          final TextView view = (TextView) super.getView(position, convertView, parent);
          view.setTextSize(14);
          return view;
        }
      });
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // Single choice mode keeps at most one row checked; clicks are handed to
      // SingleChoiceClickListener together with this fragment.
      listView.setOnItemClickListener(new SingleChoiceClickListener(this));
    } else {
      listView.setVisibility(View.GONE);
    }

    final CheckBox checkBox = view.findViewById(R.id.dialog_check_box);
    if (null != checkBoxText && null != checked) {
      checkBox.setText(checkBoxText);
      checkBox.setChecked(checked);
      checkBox.setOnClickListener(new TrackClickListener(this, checkBox));
    } else {
      checkBox.setVisibility(View.GONE);
    }

    if (!loading) {
      view.findViewById(R.id.dialog_progress_loading).setVisibility(View.GONE);
    }

    progressBar = view.findViewById(R.id.dialog_progress_bar);
    if (null == completionRate) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setMax(100);
      progressBar.setProgress(completionRate);
      // DeferredTask is given this fragment and run 100 ms after the dialog is built.
      new Handler().postDelayed(new DeferredTask(this), 100);
    }

    builder.setView(view);
    if (null != positiveText) {
      // DialogClickListener receives 0 for the positive button and 1 for the negative one.
      builder.setPositiveButton(positiveText, new DialogClickListener(this, 0));
    }
    if (null != negativeText) {
      builder.setNegativeButton(negativeText, new DialogClickListener(this, 1));
    }
    // With no buttons, a bottom spacer is shown instead.
    if (null == positiveText && null == negativeText) {
      view.findViewById(R.id.no_button_space).setVisibility(View.VISIBLE);
    }
    // When false, the back key doesn't cancel the dialog, so onCancel isn't reached that way.
    setCancelable(cancelable);

    return builder.create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Retrieve the callback listener
    final Fragment listenerFragment = this.getTargetFragment();
    try {
      // A target fragment takes priority over the host context. If the chosen one doesn't
      // implement Callback, the cast fails, the stack trace is printed, and callback keeps its
      // previous value (null on a fresh instance).
      callback = (null != listenerFragment) ? (Callback) listenerFragment : (Callback) context;
    } catch (final ClassCastException e) {
      e.printStackTrace();
    }
  }

  /**
   * Cancel the dialog by the back key.
   *
   * @param dialog no use
   */
  @Override
  public void onCancel(final DialogInterface dialog) {
    super.onCancel(dialog);

    final Callback callback = this.callback;
    if (null != callback) {
      // id becomes -1 and checked becomes null before notifying, so the callback sees a cancel as
      // no item and no checkbox state.
      id = -1;
      checked = null;

      callback.onDialogCancel(this);
    }
    // Do nothing if callback is not set.
  }

  @Override
  public void onDetach() {
    // Clearing callback stops onCancel from notifying a host that has gone; completionRate is
    // reset as well.
    completionRate = null;
    callback = null;
    super.onDetach();
  }

  /**
   * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in
   * {@link OfflineDialogFragment#onCreateDialog(Bundle)}.
   *
   * @param outState Bundle in which to place your saved state
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt(KEY_CALLBACK_ID, callbackId);
    outState.putInt(KEY_ID, id);
    if (null != title) {
      outState.putString(KEY_TITLE, title);
    }
    if (-1 != icon) {
      outState.putInt(KEY_ICON, icon);
    }
    if (null != message) {
      outState.putString(KEY_MESSAGE, message);
    }
    if (null != singleChoiceItems) {
      outState.putStringArray(KEY_SINGLE_CHOICE_LIST, singleChoiceItems);
    }
    if (null != checkBoxText) {
      outState.putString(KEY_CHECKBOX, checkBoxText);
    }
    if (null != checked) {
      outState.putBoolean(KEY_CHECKED, checked);
    }
    outState.putBoolean(KEY_LOADING, loading);
    if (null != completionRate) {
      // The bar's current position is saved, not the initial rate, so progress made since creation
      // survives recreation.
      outState.putInt(KEY_COMPLETION_RATE, progressBar.getProgress());
    }
    if (null != positiveText) {
      outState.putString(KEY_POSITIVE, positiveText);
    }
    if (null != negativeText) {
      outState.putString(KEY_NEGATIVE, negativeText);
    }
    outState.putBoolean(KEY_CANCELABLE, cancelable);
  }

  /**
   * A builder class.
   */
  public static class Builder {
    /**
     * Same defaults as the fragment fields, with three exceptions. icon is null here. checked is
     * false, so a checkbox appears as soon as checkBoxText is set. cancelable is true.
     */
    public int callbackId = -1;
    public int id = -1;
    public String title = null;
    public Integer icon = null;
    public String message = null;
    public String[] singleChoiceItems = null;
    public String checkBoxText = null;
    public Boolean checked = Boolean.FALSE;
    public boolean loading = false;
    public boolean showProgress = false;
    public String positiveText = null;
    public String negativeText = null;
    public boolean cancelable = true;
    public Fragment targetFragment = null;

    public Builder(final OfflineDialogFragment fragment) {
      // Passing the dialog currently on screen dismisses it before the new one is shown; any
      // exception from dismiss is printed and ignored.
      if (null != fragment && fragment.getShowsDialog()) {
        try {
          // Dismiss the previous dialog
          fragment.dismiss();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
    }

    public OfflineDialogFragment show(final FragmentManager fragmentManager) {
      final int callbackId = this.callbackId;
      final int id = this.id;
      final String title = this.title;
      final Integer icon = this.icon;
      final String message = this.message;
      final String[] singleChoiceItems = this.singleChoiceItems;
      final String checkBoxText = this.checkBoxText;
      final Boolean checked = this.checked;
      final boolean loading = this.loading;
      final boolean showProgress = this.showProgress;
      final String positiveText = this.positiveText;
      final String negativeText = this.negativeText;
      final boolean cancelable = this.cancelable;
      final Fragment targetFragment = this.targetFragment;
      final OfflineDialogFragment dialogFragment = new OfflineDialogFragment();

      // Add arguments to the new fragment
      final Bundle bundle = new Bundle();
      bundle.putInt(KEY_CALLBACK_ID, callbackId);
      bundle.putInt(KEY_ID, id);
      if (null != title) {
        bundle.putString(KEY_TITLE, title);
      }
      if (null != icon) {
        bundle.putInt(KEY_ICON, icon);
      }
      if (null != message) {
        bundle.putString(KEY_MESSAGE, message);
      }
      if (null != singleChoiceItems) {
        bundle.putStringArray(KEY_SINGLE_CHOICE_LIST, singleChoiceItems);
      }
      if (null != checkBoxText) {
        bundle.putString(KEY_CHECKBOX, checkBoxText);
      }
      if (null != checked) {
        bundle.putBoolean(KEY_CHECKED, checked);
      }
      bundle.putBoolean(KEY_LOADING, loading);
      if (showProgress) {
        // With showProgress, the new dialog shows its progress bar starting at DEFAULT_VALUE,
        // which is 0.
        bundle.putInt(KEY_COMPLETION_RATE, DEFAULT_VALUE);
      }
      if (null != positiveText) {
        bundle.putString(KEY_POSITIVE, positiveText);
      }
      if (null != negativeText) {
        bundle.putString(KEY_NEGATIVE, negativeText);
      }
      bundle.putBoolean(KEY_CANCELABLE, cancelable);
      dialogFragment.setArguments(bundle);

      // Register to receive the result
      if (null != targetFragment) {
        // Request code 0; this target is what onAttach casts to Callback.
        dialogFragment.setTargetFragment(targetFragment, 0);
      }

      // Show the dialog
      final String tag = OfflineDialogFragment.class.getSimpleName();
      dialogFragment.show(fragmentManager, tag);
      return dialogFragment;
    }
  }
}
