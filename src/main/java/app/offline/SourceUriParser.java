/*
 * Turns a player URI into a PlayerConfig according to its scheme. Fancy URIs carry a query that is
 * parsed into JSON and becomes a MediaManifest. Plain URIs carry content and license URLs joined
 * by a marker, and anything else is treated as a download URL. UriParseTask runs the same parsing
 * off the main thread and turns any failure into a null config.
 */
package app.offline;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.player.MediaManifest;
import jp.co.ixnerex.cencplayerlib.player.core.MediaSourceParser;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

public class SourceUriParser extends MediaSourceParser {

    /**
     * パースを実行する
     *
     * @param uri パース対象URI
     */
    public static PlayerConfig parseSource(Uri uri) throws JSONException {
        if (null == uri) {
            throw new IllegalArgumentException();
        }

        String styleName = uri.getScheme();
        PlayerConfig config;
        switch (styleName) {
            case "fancy":
                // Only the /castle/ and /license/ paths are parsed, and that path is kept as
                // sourceTag. Any other path yields an empty config with no style set.
                if (uri.getPath().equals("/castle/") || uri.getPath().equals("/license/")) {
                    config = parseFancyUri(uri);

                    config.sourceTag = uri.getPath();
                } else {
                    config = new PlayerConfig();
                }
                break;
            case "plain": {
                config = new PlayerConfig();
                String path = uri.getEncodedSchemeSpecificPart();
                if (!TextUtils.isEmpty(uri.getFragment())) {
                    path += "#" + uri.getFragment();
                }
                // The limit of -1 keeps a trailing empty licenseUrl. Pieces after the second are
                // dropped.
                String[] parts = path.split(Pattern.quote("#:"), -1);
                if (2 <= parts.length) {
                    config.setContentUrl(parts[0]);
                    config.setLicenseUrl(parts[1]);
                } else {
                    parts = path.split(Pattern.quote("%23:"), -1);
                    if (2 > parts.length) {
                        config.setContentUrl(parts[0]);
                    } else {
                        config.setContentUrl(parts[0]);
                        config.setLicenseUrl(parts[1]);
                    }
                }
                config.styleName = "plain";
            }
            break;
            case "download":
            default:
                // unknown schemes are handled like downloads
                config = new PlayerConfig();
                config.setContentUrl(uri.toString());
                config.styleName = "download";
                break;
        }
        return config;
    }

    /**
     * The style is always "fancy". The manifest is set only when the query parses and every
     * referenced entry merges.
     */
    public static PlayerConfig parseFancyUri(Uri uri) throws JSONException {
        PlayerConfig config = new PlayerConfig();
        // URI クエリをパースする

        String query = uri.getEncodedQuery();
        JSONObject queryJson = MediaSourceParser.parseQuery(query);

        MediaManifest mediaManifest = new MediaManifest();
        if (mediaManifest.parseJsonObject(queryJson)) {
            if (checkAllEntries(mediaManifest)) {
                config.setManifest(mediaManifest);
            }
        }

        config.styleName = "fancy";
        return config;
    }
    /**
     * Fetches and merges each default URL in order, returning false at the first merge that fails.
     * After each merge it calls itself, and that call rereads defaultUrls and its size.
     */
    public static boolean checkAllEntries(MediaManifest mediaManifest) {
        ArrayList<String> entries = mediaManifest.defaultUrls;
        for (int i = 0, max = entries.size(); i < max; i++) {
            String data = MediaSourceParser.fetchText(entries.get(i));
            if (!mediaManifest.mergeFrom(data)) {
                return false;
            }
            if (!checkAllEntries(mediaManifest)) {
                return false;
            }
        }
        return true;
    }

    public static String playerClassName = app.player.PlayerManager.class.getName();

    /**
     * URIをparseするAsyncTask.
     */
    public static class UriParseTask extends AsyncTask<Uri, Void, PlayerConfig> {
        /**
         * Parses the first argument. Any exception, including the IllegalArgumentException for a
         * null URI, is swallowed and returned as a null config.
         */
        @Override
        public PlayerConfig doInBackground(Uri... args) {
            PlayerConfig config;
            try {
                config = SourceUriParser.parseSource(args[0]);
            } catch (Exception e) {
                config = null;
            }
            return config;
        }
    }
}
