package jp.co.ixnerex.cencplayerlib.browser.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * A tab holding one WebView. Pages opened from it stay in it. loadUri is loaded when the view is
 * created; webView is null while there is no view.
 */
public class BrowserFragment extends Fragment {
    public WebView webView;
    public String loadUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (loadUri != null) {
            webView.loadUrl(loadUri);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }
}
