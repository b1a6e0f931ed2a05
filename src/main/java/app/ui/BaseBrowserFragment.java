/*
 * Browser fragment that opens a URI taken from preferences or a default string, wires the back,
 * forward and reload menu items to its web view, and tells an attached DownloadListener when it
 * becomes visible. onAttach takes the listener from the host context, and onCreate fills an empty
 * loadUri from getPageUri.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.gigaadvance.mrdp.R;

import java.util.Objects;

import app.dispatch.TaskDispatcher;
import app.offline.DownloadListener;
import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;

/**
 * Base browser fragment.
 */
public class BaseBrowserFragment extends BrowserFragment {
  public static final int TAG_NONE = 0;

  public void loadUrlIfChanged(String uri) {
    TaskDispatcher task;
    if (webView == null) {
      // Web view not created yet; defer the request.
      task = new TaskDispatcher(this, uri);
      // The no-argument Handler binds to the calling thread's looper, so this call needs a thread
      // with one, such as the main thread.
      new Handler().postDelayed(task, 100);
      return;
    }
    // Objects.equals skips reloading a page that is already shown and treats two null URIs as
    // equal.
    if (!Objects.equals(webView.getUrl(), uri)) {
      webView.loadUrl(uri);
    }
  }

  /** Listener provided by the attached context. */
  public DownloadListener listener;

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();
    if (id == R.id.action_back) {
      boolean isBack = false;
      if (webView.canGoBack()) {
        webView.goBack();
        isBack = true;
      }
      // With no history to go back through, the back action falls through to the activity's own
      // back handling.
      if (!isBack) {
        getActivity().onBackPressed();
      }
    }
    else if (id == R.id.action_forward) {
      if (webView.canGoForward()) {
        webView.goForward();
      }
    }
    else if (id == R.id.action_reload ) {
      webView.reload();
    }

    // Returns false for every item, handled or not.
    return false;
  }

  /** Page loaded when no URI has been set. */
  public String getPageUri() {
    // The portal URI preference overrides the built-in default page; subclasses replace this whole
    // lookup with a fixed string.
    return PreferenceManager.getDefaultSharedPreferences(getActivity())
        .getString(getString(R.string.pref_key_portal_uri),
            getString(R.string.app_default_page_uri));
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);

    // A host that is not a DownloadListener leaves listener null, which setUserVisibleHint checks
    // before notifying.
    if (context instanceof DownloadListener) {
      this.listener = (DownloadListener) context;
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    // Only a null or empty loadUri is replaced, so a URI that was already set is kept.
    if (TextUtils.isEmpty(loadUri)) {
      loadUri = getPageUri();
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.base_options, menu);
    inflater.inflate(R.menu.webview_options, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  }

  @Override
  public void setUserVisibleHint(final boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // Every time this page becomes visible, the host listener gets onPageShown.
    if (isVisibleToUser) {
      if (listener != null) {
        listener.onPageShown();
      }
    }
  }
}
