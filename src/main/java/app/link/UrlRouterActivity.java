/*
 * Runs as a short-lived routing activity. On creation, a VIEW intent is wrapped in an
 * IntentRequest and dispatched by its kind to the home screen, an offline link, the streaming
 * player, an external browser, or config handling; any other intent opens home with empty data.
 * The activity finishes right after routing. launchHelper is created first in onCreate, and most
 * of the open methods depend on it.
 */
package app.link;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gigaadvance.mrdp.R;

import app.launch.LaunchHelper;
import devoptions.PreferenceHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activities that can open another activities class by link scheme.
 */
public abstract class UrlRouterActivity extends Activity {
	/**
	 * Null until onCreate runs, so the methods that read it only work after that.
	 */
	public LaunchHelper launchHelper;

	public void handleIntent(IntentRequest intentRequest) {
		// Unknown kinds fall back to the home screen with empty data.
		switch (intentRequest.kind) {
		case "offline" :
		case "download" :
			openOfflineLink(intentRequest.target, intentRequest.kind);
			break;

		case "external.browse":
			openExternalBrowser(intentRequest.target);
			break;

		case "system":
			String url = intentRequest.target;
			if (url.isEmpty()) {
				return;
			}
			// normalizeScheme lowercases the scheme. The path must equal "/config/" exactly,
			// including the trailing slash; any other path is ignored.
			Uri uri = Uri.parse(url).normalizeScheme();
			if (uri.getPath() == null) {
				return;
			}
			switch (uri.getPath()) {
			case "/config/":
				applyQueryOptions(uri.getQuery());
				break;

			default:
			}
			break;

		case "streaming":
			openStreamingPlayer(intentRequest.target);
			break;

		case "browse":
			openHomeActivity(intentRequest.target);
			break;

		default:
			openHomeActivity("");
		}
	}

	/**
	 * The home class name comes from the home_activity string resource. The link kind travels in
	 * the "offline_scheme" extra, and a missing class or activity is only logged.
	 */
	public void openOfflineLink(String url, String linkType) {
		try {
			Class<?> activityClass = Class.forName(
				launchHelper.context.getString(R.string.home_activity));
			Intent intent = new Intent(this, activityClass);
			intent.setData(Uri.parse(url));
			intent.putExtra("offline_scheme", linkType);
			try {
				this.startActivity(intent);
			} catch (ActivityNotFoundException exception) {
				exception.printStackTrace();
			}

		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Entries are split on ';', and the reluctant group cuts at the first '='. For example,
	 * "a=b%3D;flag" gives a -> "b=", while "flag" is skipped because it has no '='. A failed
	 * decode keeps the raw value, and a repeated key keeps its last value.
	 */
	public HashMap<String, String> parseQueryParams(String query) {
		HashMap<String, String> cfg = new HashMap<>();

		if (query != null) {
			String[] queryParams = query.split(";");
			for (String ent : queryParams) {
				Pattern pattern = Pattern.compile("(.*?)=(.*)");
				Matcher matcher = pattern.matcher(ent);
				if (matcher.find()) {
					String key = matcher.group(1);
					String value = matcher.group(2);
					if (value != null) {
						try {
							value = URLDecoder.decode(value, "UTF-8");
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
					cfg.put(key, value);
				}
			}
		}

		return cfg;
	}

	public void applyQueryOptions(String query) {
		HashMap<String, String> queryParams = this.parseQueryParams(query);
		// The preference is written only when the key is present. "true", in any letter case,
		// enables it and any other value disables it; for example, "TRUE" gives true and "yes"
		// gives false.
		if (queryParams.get("developer_options_enabled") != null) {
			String value = queryParams.get("developer_options_enabled");
			boolean enabled = (value != null ? Boolean.parseBoolean(value) : false);
			Context applicationContext = getApplicationContext();
			PreferenceHelper.putBoolean(applicationContext, PreferenceHelper.getPreferences(applicationContext),
				getString(R.string.pref_key_use_dev_options), enabled);
		}

		// Home is opened only when this activity is the task's root, so the task is not left empty
		// after finish.
		if (this.isTaskRoot()) {
			this.openHomeActivity("");
		}
	}

	/**
	 * SINGLE_TOP reuses a home instance already on top instead of stacking a new one; an empty url
	 * is set as empty URI data.
	 */
	public void openHomeActivity(String url) {
		try {
			Class<?> activityClass = launchHelper.getHomeActivityClass();
			Intent intent = new Intent(this, activityClass);
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();

			/**
			 * 該当ActivityやClassが見つからない場合は外部ブラウザを起動します。
			 */
			this.openExternalBrowser(url);
		}
	}

	public void openExternalBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.startActivity(intent);
	}

	/**
	 * The player activity is started directly, with the link as its data.
	 */
	public void openStreamingPlayer(String url) {
		Class<?> activityClass = (jp.co.ixnerex.cencplayerlib.player.PlayerHub.class);
		Intent intent = new Intent(this, activityClass);
		intent.setData(Uri.parse(url));
		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchHelper = new LaunchHelper(this);

		if (Intent.ACTION_VIEW.equals(this.getIntent().getAction())) {
			IntentRequest intentRequest = new IntentRequest(this, this.getIntent());
			this.handleIntent(intentRequest);
		} else {
			this.openHomeActivity("");
		}

		// Reached on every path, so this activity never stays on screen after routing.
		this.finish();
	}
}
