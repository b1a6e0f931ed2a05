package jp.co.ixnerex.cencplayerlib.browser.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.co.ixnerex.cencplayerlib.BuiltinLauncher;

/**
 * A tab holding one WebView. Pages opened from it stay in it. loadUri is loaded when the view is
 * created; webView is null while there is no view. A link of the app's own scheme
 * ("<package>:<kind>:<url>") goes to BuiltinLauncher, the in-app browser's router.
 */
public class BrowserFragment extends Fragment {
    public WebView webView;
    public String loadUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AppLinkClient());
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

    static class AppLinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = view.getContext();
            if (!context.getPackageName().equals(Uri.parse(url).getScheme())) {
                return false;
            }
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, BuiltinLauncher.class));
            return true;
        }
    }
}
