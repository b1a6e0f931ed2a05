/*
 * Routes link requests by their kind to the offline, home, external-browser or streaming openers,
 * and handles builtin.web links by path. On that path, /start/ launches another app or opens a URI
 * in it, /activity/quit/ asks a target activity to close, and /config/ applies query options.
 * applyQueryOptions adds a portal home URL setting on top of the superclass's options and writes
 * it to the default shared preferences.
 */
package jp.co.ixnerex.cencplayerlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.gigaadvance.mrdp.R;

import app.link.IntentRequest;
import app.link.UrlRouterActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class BuiltinLauncher extends UrlRouterActivity {
    @Override
    public void handleIntent(IntentRequest intentRequest) {
        // kind must not be null, since a switch on a null String throws NullPointerException;
        // unmatched kinds go to the default branch.
        switch (intentRequest.kind) {
            case "offline":
            case "download":
                openOfflineLink(intentRequest.target, intentRequest.kind);
                break;

            case "browse":
                openHomeActivity(intentRequest.target);
                break;

            case "external.browse":
                openExternalBrowser(intentRequest.target);
                break;

            case "streaming":
                openStreamingPlayer(intentRequest.target);
                break;

            case "builtin.web":
                String targetUri = intentRequest.target;
                // An empty target is ignored.
                if (targetUri.isEmpty()) {
                    return;
                }
                Uri uri = Uri.parse(targetUri).normalizeScheme();
                if (uri.getPath() == null) {
                    return;
                }
                switch (uri.getPath()) {
                    case "/start/":
                        HashMap<String, String> params = parseQueryParams(uri.getQuery());
                        if (TextUtils.isEmpty(params.get("package"))) {
                            break;
                        }
                        Intent intent;
                        // With a uri, the view intent is pinned to the package and carries the
                        // browser extras that name this app as the caller and ask for a new tab.
                        // Without one, the package's launcher intent is used; it is null when the
                        // package isn't installed or has no launcher, and then nothing starts.
                        if (params.get("uri") != null) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("uri")))
                                    .setPackage(params.get("package"))
                                    .putExtra("com.android.browser.application_id", getPackageName())
                                    .putExtra("create_new_tab", true);
                        } else {
                            PackageManager manager = getPackageManager();
                            intent = manager.getLaunchIntentForPackage(params.get("package"));
                        }
                        if (intent != null) {
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "/activity/quit/":
                        try {
                            // If BackpressHelper cannot resolve its target class, the quit request
                            // is dropped without any effect.
                            Intent i = new Intent(this, BackpressHelper.getTargetClass());
                            i.putExtra("close_myself", true);
                            startActivity(i);
                        } catch (ClassNotFoundException e) {
                            // ignored
                        }
                        break;

                    case "/config/":
                        applyQueryOptions(uri.getQuery());
                        break;
                }
                break;

            default:
                // An unrecognised kind opens the home activity with an empty target.
                openHomeActivity("");
                break;
        }
    }

    @Override
    public void applyQueryOptions(String query) {
        super.applyQueryOptions(query);

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        HashMap<String, String> params = parseQueryParams(query);
        String homeUrl;
        if (params.get("home") != null) {
            try {
                // Parsing through URL rejects malformed values, so home=not-a-url stores the
                // default page URI instead; an absent home leaves the stored portal URI unchanged.
                homeUrl = new URL(params.get("home")).toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                homeUrl = getString(R.string.app_default_page_uri);
            }
            prefs.putString(getString(R.string.pref_key_portal_uri), homeUrl);
        }

        prefs.apply();
    }
}
