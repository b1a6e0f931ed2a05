/*
 * Turns a player URI into a PlayerConfig that holds the content URL, stream type, license URL and
 * DRM UUID, plus heartbeat, metadata, bitrate and per-platform source settings for the fancy
 * forms. parseSource is the entry point: it splits plain URIs itself, reads fancy query settings
 * through parseQuery and fillFromJson, fetches JSON defaults with fetchText, and sends any other
 * URI to fallbackSource. Each stream type comes from detectMimeType, which asks the server with
 * HEAD before looking at the extension, and mimeTypeToCode maps it; the DRM UUID comes from toUuid
 * on the license URL. All methods are static and keep no state between calls, and UriLoadTask runs
 * parseSource in the background.
 */
package jp.co.ixnerex.cencplayerlib.player.core;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.offline.SourceUriParser;

import app.player.PlayerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSourceParser {
    /**
     * Runs parseSource off the calling thread, because parsing may send HTTP HEAD and GET requests
     * through detectMimeType and fetchText. Any exception is printed and turned into a null
     * result, including a JSONException from bad query JSON or from an empty fetched body. Whoever
     * receives the result must treat null as a failed parse.
     */
    public static class UriLoadTask extends AsyncTask<Uri, Void, PlayerConfig> {

        @Override
        public PlayerConfig doInBackground(Uri... params) {
            PlayerConfig playerConfig;
            try {
                // Only the first URI is read and extra arguments are ignored; calling with none
                // throws ArrayIndexOutOfBoundsException, which the catch below also turns into
                // null.
                playerConfig = parseSource(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                playerConfig = null;
            }
            return playerConfig;
        }
    }

    /**
     * Holds the fully qualified name of PlayerManager, not the name of this class.
     */
    public static String logTag = PlayerManager.class.getName();

    /**
     * Splits on ';' rather than '&'. For each piece the lazy group takes the text up to the first
     * '=' as the key and the rest as the value, so "a=b=c" gives key "a" and value "b=c"; a piece
     * with no '=' is skipped. Only values are URL-decoded and keys stay as written. A repeated key
     * keeps the last value because put replaces the earlier one. A null query yields an empty
     * object.
     */
    public static JSONObject parseQuery(String query) throws JSONException {
        JSONObject results = new JSONObject();
        if (query != null) {
            String[] queries = query.split(";");
            for (String q : queries) {
                Pattern pattern = Pattern.compile("(.*?)=(.*)");
                Matcher matcher = pattern.matcher(q);
                if (matcher.find()) {
                    String key = matcher.group(1);
                    String value = matcher.group(2);
                    if (value != null) {
                        try {
                            // If decoding fails, as with a malformed "%" escape, the undecoded
                            // value is kept. Decoding also turns '+' into a space.
                            value = URLDecoder.decode(value, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    results.put(key, value);
                }
            }
        }
        return results;
    }

    /**
     * Copies every key of the object into the sink as a string and URL-decodes each value once
     * more. Values that come from parseQuery were already decoded there, so they are decoded
     * twice: "%2541" becomes "%41" and then "A". How keys map to fields is decided by the sink.
     */
    public static void fillFromJson(JSONObject jsonObject, PlayerConfig.KeyValueSink<?> keyValueSink) throws JSONException {
        Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String value = jsonObject.getString(key);
            if (value != null) {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            keyValueSink.put(key, value);
        }
    }

    /**
     * Returns the whole body of a GET response. It returns "" when the URL is malformed or an
     * IOException occurs, which includes HTTP error statuses, since getInputStream throws for
     * those. If the connection is not an HttpURLConnection, as for a file: URL, the cast throws
     * ClassCastException; that exception is not caught here and reaches the caller.
     */
    public static String fetchText(String url) {
        URL _url;
        String text = "";
        try {
            _url = new URL(url);
        } catch (MalformedURLException e) {
            return "";
        }
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) _url.openConnection();
            try {
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.connect();
                InputStream inputStream = httpURLConnection.getInputStream();
                // The bytes are decoded with the platform default charset. text is assigned only
                // after the whole stream has been read, so a failure partway through still leaves
                // "".
                text = new String(Util.toByteArray(inputStream));
                inputStream.close();
            } finally {
                // Placed in finally so the connection is released whether reading succeeds or
                // throws.
                httpURLConnection.disconnect();
            }
        } catch (IOException e) {
            // the text stays empty, and its JSON then fails to parse
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Fills a new HeartbeatConfig from every key of the object. The heartbeat path passes the
     * whole query object here, so keys such as media_url and license_url reach the sink too.
     */
    public static PlayerConfig.HeartbeatConfig parseHeartbeat(JSONObject jsonObject) throws JSONException {
        PlayerConfig.HeartbeatConfig heartbeatConfig = new PlayerConfig.HeartbeatConfig();
        fillFromJson(jsonObject, heartbeatConfig);
        return heartbeatConfig;
    }

    public static PlayerConfig fallbackSource(Uri uri) {
        PlayerConfig result = new PlayerConfig();
        String contentUrl = uri.toString();
        if (uri.getScheme() == null) {
            contentUrl = new StringBuilder("file://").append(uri.toString()).toString();
        }
        result.setContentUrl(contentUrl);

        String mimeType = detectMimeType(contentUrl);
        result.setStreamType(mimeTypeToCode(mimeType));
        return result;
    }



    public static String detectMimeType(String url) {
        String result = "";
        try {
            URL _url = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
            try {
                conn.setRequestMethod("HEAD");
                conn.connect();

                for (int i = 0; ; i++) {
                    // Header indexes are walked until the first index that has no value, which
                    // marks the end of the header list.
                    String mime = conn.getHeaderField(i);
                    if (mime == null) {
                        break;
                    }
                    // the status line has no key
                    if ("Content-Type".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                        // Lowercasing lets "Application/DASH+XML" match below. A value with
                        // parameters, such as "application/dash+xml; charset=utf-8", matches no
                        // case and drops to the extension check.
                        result = mime.toLowerCase();
                        break;
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (ClassCastException e) {
            // not an HTTP URL (a file URL): no HEAD, the extension decides below
        } catch (Exception e) {
            return "";
        }

        switch (result) {
            case "application/vnd.ms-ss":
            case "application/vnd.ms-sstr+xml":
                return "application/vnd.ms-sstr+xml";
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
                return "application/vnd.apple.mpegurl";
            case "application/dash+xml":
                return result;
        }

        // ".mpd" is matched with contains, so a DASH URL with a query string such as
        // "x.mpd?token=1" still matches. The other extensions must end the URL, so
        // "x.m3u8?token=1" does not match and gets the header type, or "".
        url = url.toLowerCase();
        if (url.contains(".mpd")) {
            return "application/dash+xml";
        } else if (url.endsWith(".ism")) {
            return "application/vnd.ms-sstr+xml";
        } else if (url.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (url.endsWith(".mp4")) {
            return "video/mp4";
        }
        // This is either the unrecognised Content-Type from the server or "" when none was found.
        return result;
    }

    /**
     * Looks only at whether the string is empty: any non-empty license URL selects Widevine and ""
     * selects the nil UUID. A null argument throws NullPointerException.
     */
    public static UUID toUuid(String akamaiDrmCode) {
        if (!akamaiDrmCode.isEmpty()) {
            return C.WIDEVINE_UUID;
        } else {
            return C.UUID_NIL;
        }
    }
    /**
     * Matching is exact and case-sensitive, so callers pass the canonical forms that
     * detectMimeType produces. "video/mp4", "" and any other value give CONTENT_TYPE_OTHER. A null
     * argument throws NullPointerException from the string switch.
     */
    public static int mimeTypeToCode(String mimeType) {
        switch (mimeType) {
            case "application/dash+xml":
                return C.CONTENT_TYPE_DASH;
            case "application/vnd.ms-sstr+xml":
                return C.CONTENT_TYPE_SS;
            case "application/vnd.apple.mpegurl":
                return C.CONTENT_TYPE_HLS;
            default:
                return C.CONTENT_TYPE_OTHER;
        }
    }

    /**
     * Dispatches on the scheme. "plain" carries the content and license URLs directly; "fancy"
     * with path "/heartbeat/" or "/castle/" carries its settings in the query; everything else
     * goes to fallbackSource. Every branch may make network requests, and the fancy branches may
     * throw JSONException for bad JSON in the query or in a fetched defaults document.
     */
    public static PlayerConfig parseSource(Uri uri) throws JSONException {
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        PlayerConfig result;
        // String.valueOf maps a missing scheme to "null", which lands in default. The match is
        // case-sensitive, so "Plain:" lands there too.
        switch (String.valueOf(uri.getScheme())) {
            case "plain": {
                result = new PlayerConfig();
                String contentUrl = uri.getEncodedSchemeSpecificPart();
                if (!TextUtils.isEmpty(uri.getFragment())) {
                    contentUrl  = new StringBuilder(contentUrl).append("#").append(uri.getFragment()).toString();
                }
                // Limit -1 keeps trailing empty pieces, so "url#:" gives an empty license URL and
                // therefore the nil DRM UUID. With more than one separator, only the first two
                // pieces are used.
                String[] values = contentUrl.split(Pattern.quote("#:"), -1);
                if (2 <= values.length) {
                    result.setContentUrl(values[0]);
                    result.setLicenseUrl(values[1]);
                } else {
                    // Covers the form where '#' was percent-encoded, so Uri found no fragment and
                    // the separator appears as "%23:".
                    values = contentUrl.split(Pattern.quote("%23:"), -1);
                    if (2 <= values.length) {
                        result.setContentUrl(values[0]);
                        result.setLicenseUrl(values[1]);
                    } else {
                        result.setContentUrl(values[0]);
                    }
                }
                String mimeType = detectMimeType(values[0]);
                result.setStreamType(mimeTypeToCode(mimeType));
                // The DRM UUID depends only on whether a license URL was found, so it is set after
                // the license URL.
                result.setDrmUuid(toUuid(result.getLicenseUrl()));
                break;
            }
            case "fancy": {
                // The path must match exactly, trailing slash included, so "/heartbeat" goes to
                // fallbackSource. An opaque fancy URI has a null path, and the string switch then
                // throws NullPointerException.
                switch (uri.getPath()) {
                    // Query values come first for media_url. One defaults document, fetched from
                    // default_url, fills the content URL only if it is still empty, but its
                    // license_url replaces the one from the query. Heartbeat settings from that
                    // document are merged into the ones from the query.
                    case "/heartbeat/": {
                        result = new PlayerConfig();
                        JSONObject jsonObject = parseQuery(uri.getEncodedQuery());
                        PlayerConfig.HeartbeatConfig heartbeatConfig = parseHeartbeat(jsonObject);
                        if (jsonObject.has("media_url") && result.getContentUrl().isEmpty()) {
                            String mediaUrl = jsonObject.getString("media_url");
                            result.setContentUrl(mediaUrl);
                            String mimeType = detectMimeType(mediaUrl);
                            result.setStreamType(mimeTypeToCode(mimeType));
                        }
                        if (jsonObject.has("license_url")) {
                            result.setLicenseUrl(jsonObject.getString("license_url"));
                            result.setDrmUuid(toUuid(result.getLicenseUrl()));
                        }
                        if (jsonObject.has("default_url")) {
                            String response = fetchText(jsonObject.getString("default_url"));
                            // An empty body from a failed fetch makes this throw JSONException,
                            // which ends the whole parse.
                            JSONObject defaults = new JSONObject(response);
                            heartbeatConfig.merge(parseHeartbeat(defaults));
                            if (defaults.has("media_url") && result.getContentUrl().isEmpty()) {
                                String mediaUrl = defaults.getString("media_url");
                                result.setContentUrl(mediaUrl);
                                String mimeType = detectMimeType(mediaUrl);
                                result.setStreamType(mimeTypeToCode(mimeType));
                            }
                            if (defaults.has("license_url")) {
                                result.setLicenseUrl(defaults.getString("license_url"));
                                result.setDrmUuid(toUuid(result.getLicenseUrl()));
                            }
                        }
                        result.heartbeatConfig = heartbeatConfig;
                        break;
                    }
                    // Query values here are JSON text: heartbeat, metadata and extra hold objects,
                    // while media_sources and default_urls hold arrays. Query values are read
                    // first, then each default URL, in array order, fills gaps. At the end, the
                    // Android entry of media_sources overrides the content and license URLs chosen
                    // so far.
                    case "/castle/": {
                        result = new PlayerConfig();
                        JSONObject jsonObject = parseQuery(uri.getEncodedQuery());
                        // Empty configs are created up front so that the defaults loop below
                        // always has an object to merge into when the query lacks the key.
                        PlayerConfig.HeartbeatConfig heartbeatConfig = new PlayerConfig.HeartbeatConfig();
                        if (jsonObject.has("heartbeat")) {
                            heartbeatConfig = parseHeartbeat(new JSONObject(jsonObject.getString("heartbeat")));
                        }
                        PlayerConfig.ContentMetadata metadata = new PlayerConfig.ContentMetadata();
                        if (jsonObject.has("metadata")) {
                            JSONObject metadataJson = new JSONObject(jsonObject.getString("metadata"));
                            metadata = new PlayerConfig.ContentMetadata();
                            fillFromJson(metadataJson, metadata);
                        }
                        if (jsonObject.has("media_url") && result.getContentUrl().isEmpty()) {
                            String mediaUrl = jsonObject.getString("media_url");
                            result.setContentUrl(mediaUrl);
                            String mimeType = detectMimeType(mediaUrl);
                            result.setStreamType(mimeTypeToCode(mimeType));
                        }
                        if (jsonObject.has("license_url")) {
                            result.setLicenseUrl(jsonObject.getString("license_url"));
                            result.setDrmUuid(toUuid(result.getLicenseUrl()));
                        }
                        PlayerConfig.BitrateConfig bitrateConfig = new PlayerConfig.BitrateConfig();
                        if (jsonObject.has("extra")) {
                            JSONObject extraJson = new JSONObject(jsonObject.getString("extra"));
                            bitrateConfig = new PlayerConfig.BitrateConfig();
                            fillFromJson(extraJson, bitrateConfig);
                        }
                        PlayerConfig.ContentInfo contentInfo = new PlayerConfig.ContentInfo();
                        if (jsonObject.has("media_sources")) {
                            contentInfo = parseMediaSources(jsonObject.getString("media_sources"));
                        }

                        if (jsonObject.has("default_urls")) {
                            String defaultUrls = jsonObject.getString("default_urls");
                            JSONArray defaultUrlsArray = defaultUrls != null ? new JSONArray(defaultUrls) : new JSONArray();
                            // Each document is fetched in array order. A single failed fetch
                            // yields "" and aborts the whole parse with JSONException.
                            for (int i=0, count=defaultUrlsArray.length(); i < count; i++) {
                                String defaultUrl = defaultUrlsArray.getString(i);
                                String response = fetchText(defaultUrl);
                                JSONObject defaults = new JSONObject(response);
                                if (defaults.has("heartbeat")) {
                                    JSONObject heartbeatJson = new JSONObject(defaults.getString("heartbeat"));
                                    PlayerConfig.HeartbeatConfig heartbeatCfg = parseHeartbeat(heartbeatJson);
                                    heartbeatConfig.merge(heartbeatCfg);
                                }
                                if (defaults.has("metadata")) {
                                    JSONObject metadataJson = new JSONObject(defaults.getString("metadata"));
                                    PlayerConfig.ContentMetadata metadataCfg = new PlayerConfig.ContentMetadata();
                                    fillFromJson(metadataJson, metadataCfg);
                                    // These fields go to their setters from every defaults
                                    // document without a check here. The image fields and
                                    // runningTime below are filled only while they are still
                                    // unset.
                                    metadata.setReleaseDate(metadataCfg.releaseDate);
                                    metadata.setTitle(metadataCfg.title);
                                    metadata.setSubtitle(metadataCfg.subtitle);
                                    // Values already set stay; an image's size goes with its URL.
                                    if (TextUtils.isEmpty(metadata.thumbnailUrl)) {
                                        metadata.setThumbnailUrl(metadataCfg.thumbnailUrl);
                                        metadata.thumbnailWidth = metadataCfg.thumbnailWidth;
                                        metadata.thumbnailHeight = metadataCfg.thumbnailHeight;
                                    }
                                    if (TextUtils.isEmpty(metadata.posterUrl)) {
                                        metadata.setPosterUrl(metadataCfg.posterUrl);
                                        metadata.posterWidth = metadataCfg.posterWidth;
                                        metadata.posterHeight = metadataCfg.posterHeight;
                                    }
                                    metadata.setContentVendor(metadataCfg.contentVendor);
                                    metadata.setContentDescription(metadataCfg.contentDescription);
                                    // A runningTime of 0 counts as unset.
                                    if (metadata.runningTime == 0) {
                                        metadata.runningTime = metadataCfg.runningTime;
                                    }
                                }
                                if (defaults.has("media_url") && result.getContentUrl().isEmpty()) {
                                    String mediaUrl = defaults.getString("media_url");
                                    result.setContentUrl(mediaUrl);
                                    String mimeType = detectMimeType(mediaUrl);
                                    result.setStreamType(mimeTypeToCode(mimeType));
                                }

                                if (defaults.has("license_url")) {
                                    result.setLicenseUrl(defaults.getString("license_url"));
                                    result.setDrmUuid(toUuid(result.getLicenseUrl()));
                                }

                                // String fields are filled only while empty, and Integer fields
                                // and features only while null, so an empty features string from
                                // the query is kept.
                                if (defaults.has("extra")) {
                                    JSONObject extraJson = new JSONObject(defaults.getString("extra"));
                                    PlayerConfig.BitrateConfig bitrateConfigCfg = new PlayerConfig.BitrateConfig();
                                    fillFromJson(extraJson, bitrateConfigCfg);
                                    String adUrl = bitrateConfigCfg.adUrl;
                                    if (TextUtils.isEmpty(bitrateConfig.adUrl)) {
                                        bitrateConfig.adUrl = adUrl;
                                    }
                                    String onCloseUrl = bitrateConfigCfg.onCloseUrl;
                                    if (TextUtils.isEmpty(bitrateConfig.onCloseUrl)) {
                                        bitrateConfig.onCloseUrl = onCloseUrl;
                                    }
                                    Integer initialBitrate = bitrateConfigCfg.maxInitialBitrate;
                                    if (bitrateConfig.maxInitialBitrate == null) {
                                        bitrateConfig.maxInitialBitrate = initialBitrate;
                                    }
                                    Integer increaseDuration = bitrateConfigCfg.minDurationForQualityIncrease;
                                    if (bitrateConfig.minDurationForQualityIncrease == null) {
                                        bitrateConfig.minDurationForQualityIncrease = increaseDuration;
                                    }
                                    Integer decreaseDuration = bitrateConfigCfg.maxDurationForQualityDecrease;
                                    if (bitrateConfig.maxDurationForQualityDecrease == null) {
                                        bitrateConfig.maxDurationForQualityDecrease = decreaseDuration;
                                    }
                                    String features = bitrateConfigCfg.features;
                                    if (bitrateConfig.features == null) {
                                        bitrateConfig.features = features;
                                    }
                                }

                                // URLs are filled only while empty. The stream types are passed to
                                // their setters from each document, without that check here.
                                if (defaults.has("media_sources")) {
                                    PlayerConfig.ContentInfo mediaSourcesCfg = parseMediaSources(defaults.getString("media_sources"));
                                    String url = mediaSourcesCfg.androidUrl;
                                    if (TextUtils.isEmpty(contentInfo.androidUrl)) {
                                        contentInfo.androidUrl = url;
                                    }
                                    String licenseUrl = mediaSourcesCfg.androidLicenseUrl;
                                    if (TextUtils.isEmpty(contentInfo.androidLicenseUrl)) {
                                        contentInfo.androidLicenseUrl = licenseUrl;
                                    }
                                    contentInfo.setAndroidStreamType(mediaSourcesCfg.androidStreamType);
                                    String castUrl = mediaSourcesCfg.castUrl;
                                    if (TextUtils.isEmpty(contentInfo.castUrl)) {
                                        contentInfo.castUrl = castUrl;
                                    }
                                    String castLicenseUrl = mediaSourcesCfg.castLicenseUrl;
                                    if (TextUtils.isEmpty(contentInfo.castLicenseUrl)) {
                                        contentInfo.castLicenseUrl = castLicenseUrl;
                                    }
                                    contentInfo.setCastStreamType(mediaSourcesCfg.castStreamType);
                                    String tvUrl = mediaSourcesCfg.tvUrl;
                                    if (TextUtils.isEmpty(contentInfo.tvUrl)) {
                                        contentInfo.tvUrl = tvUrl;
                                    }
                                    String tvLicenseUrl = mediaSourcesCfg.tvLicenseUrl;
                                    if (TextUtils.isEmpty(contentInfo.tvLicenseUrl)) {
                                        contentInfo.tvLicenseUrl = tvLicenseUrl;
                                    }
                                    contentInfo.setTvStreamType(mediaSourcesCfg.tvStreamType);
                                }
                            }
                        }
                        // These are set before the overrides below, which read from contentInfo.
                        result.heartbeatConfig = heartbeatConfig;
                        result.metadata = metadata;
                        result.bitrateConfig = bitrateConfig;
                        result.contentInfo = contentInfo;

                        // A media_sources entry for Android takes priority over media_url from the
                        // query or defaults. Its media_type is preferred, and a HEAD request is
                        // made only when no media_type was given.
                        String url = contentInfo.androidUrl;
                        if (!TextUtils.isEmpty(url)) {
                            result.setContentUrl(url);
                            String mimeType = contentInfo.androidMimeType;
                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = detectMimeType(url);
                            }
                           result.setStreamType(mimeTypeToCode(mimeType));
                        }

                        String licenseUrl = contentInfo.androidLicenseUrl;
                        if (!TextUtils.isEmpty(licenseUrl)) {
                            result.setLicenseUrl(licenseUrl);
                            result.setDrmUuid(toUuid(result.getLicenseUrl()));
                        }

                        // Cast fields of the config are filled only while the config still lacks
                        // them.
                        String castUrl = contentInfo.castUrl;
                        if (!TextUtils.isEmpty(castUrl)) {
                            if (TextUtils.isEmpty(result.castUrl)) {
                                result.castUrl = castUrl;
                            }
                            String mimeType = contentInfo.castMimeType;
                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = detectMimeType(castUrl);
                            }

                            // castMimeType takes the type detected from the URL, independent of
                            // the media_type chosen above, which only feeds castStreamType.
                            String detectedMimeType = detectMimeType(castUrl);
                            if (TextUtils.isEmpty(result.castMimeType)) {
                                result.castMimeType = detectedMimeType;
                            }

                            int streamType = mimeTypeToCode(mimeType);
                            // castStreamType is replaced only while it still equals 4; any other
                            // value is kept.
                            if (result.castStreamType == 4) {
                                result.castStreamType = streamType;
                            }
                        }

                        String castLicenseUrl = contentInfo.castLicenseUrl;
                        if (!TextUtils.isEmpty(castLicenseUrl)) {
                            if (TextUtils.isEmpty(result.castLicenseUrl)) {
                                result.castLicenseUrl = castLicenseUrl;
                            }
                            // Reads back the config's cast license URL, which is the earlier one
                            // if it was already set. castDrmUuid is replaced only while it is the
                            // nil UUID.
                            UUID drmUuid = toUuid(result.getCastLicenseUrl());
                            if (result.castDrmUuid.equals(C.UUID_NIL)) {
                                result.castDrmUuid = drmUuid;
                            }
                        }

                        // The manifest is built from the same URI by SourceUriParser,
                        // independently of the fields set above.
                        result.setManifest(SourceUriParser.parseFancyUri(uri).toManifest());
                        break;
                    }
                    default:
                        // For any other fancy path, the whole fancy URI becomes the content URL,
                        // since it already has a scheme.
                        result = fallbackSource(uri);
                }
                break;
            }
            default:
                result = fallbackSource(uri);
        }

        return result;
    }

    /**
     * Makes three passes over the same array to pick the first entry for Android, for GoogleCast
     * and for AndroidTV. An entry qualifies for a pass if its platforms array names that platform,
     * compared case-insensitively, or if it has no platforms key. For example,
     * [{"platforms":["GoogleCast"],"media_url":"a"},{"media_url":"b"}] gives androidUrl "b",
     * castUrl "a" and tvUrl "b". An empty array sets no field.
     */
    public static PlayerConfig.ContentInfo parseMediaSources(String mediaSourcesQuery) throws JSONException {
        JSONArray jsonArray = new JSONArray(mediaSourcesQuery);
        PlayerConfig.ContentInfo result = new PlayerConfig.ContentInfo();
        // first entry for Android (or without platforms)
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            boolean isAccept = false;
            // Each element must be a JSON object; any other element throws ClassCastException.
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            if (jsonObject.has("platforms")) {
                JSONArray platformsArray = jsonObject.getJSONArray("platforms");
                for (int j=0, platformCount=platformsArray.length(); j < platformCount;j++) {
                    // toString lets non-string platform values be compared by their text.
                    if (platformsArray.get(j).toString().equalsIgnoreCase("Android")) {
                        isAccept = true;
                        break;
                    }
                }
            } else {
                isAccept = true;
            }
            if (isAccept) {
                if (jsonObject.has("media_url")) {
                    String url = jsonObject.getString("media_url");
                    if (TextUtils.isEmpty(result.androidUrl)) {
                        result.androidUrl = url;
                    }
                }
                if (jsonObject.has("license_url")) {
                    String licenseUrl = jsonObject.getString("license_url");
                    if (TextUtils.isEmpty(result.androidLicenseUrl)) {
                        result.androidLicenseUrl = licenseUrl;
                    }
                }

                String mediaType;
                if (jsonObject.has("media_type")) {
                    String mimeType = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.androidMimeType)) {
                        result.androidMimeType = mimeType;
                    }
                    mediaType = jsonObject.getString("media_type");
                } else {
                    // If the entry has neither media_type nor media_url, getString throws
                    // JSONException; otherwise the type is detected over the network.
                    mediaType = detectMimeType(jsonObject.getString("media_url"));
                }
                result.setAndroidStreamType(mimeTypeToCode(mediaType));
                // Stops after the first qualifying entry, even if that entry lacked media_url or
                // license_url.
                break;
            }
        }

        // first entry for GoogleCast (or without platforms)
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            boolean isAccept = false;
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            if (jsonObject.has("platforms")) {
                JSONArray platformsArray = jsonObject.getJSONArray("platforms");
                for (int j=0, platformCount=platformsArray.length(); j < platformCount;j++) {
                    if (platformsArray.get(j).toString().equalsIgnoreCase("GoogleCast")) {
                        isAccept = true;
                        break;
                    }
                }
            } else {
                isAccept = true;
            }
            if (isAccept) {
                if (jsonObject.has("media_url")) {
                    String castUrl = jsonObject.getString("media_url");
                    if (TextUtils.isEmpty(result.castUrl)) {
                        result.castUrl = castUrl;
                    }
                }

                if (jsonObject.has("license_url")) {
                    String castLicenseUrl = jsonObject.getString("license_url");
                    if (TextUtils.isEmpty(result.castLicenseUrl)) {
                        result.castLicenseUrl = castLicenseUrl;
                    }
                }

                String mediaType;
                if (jsonObject.has("media_type")) {
                    String castMimeType = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.castMimeType)) {
                        result.castMimeType = castMimeType;
                    }
                    mediaType = jsonObject.getString("media_type");
                } else {
                    mediaType = detectMimeType(jsonObject.getString("media_url"));
                }
                result.setCastStreamType(mimeTypeToCode(mediaType));
                break;
            }
        }

        // first entry for AndroidTV (or without platforms)
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            boolean isAccept = false;
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            if (jsonObject.has("platforms")) {
                JSONArray platformsArray = jsonObject.getJSONArray("platforms");
                for (int j=0, platformCount=platformsArray.length(); j < platformCount;j++) {
                    if (platformsArray.get(j).toString().equalsIgnoreCase("AndroidTV")) {
                        isAccept = true;
                        break;
                    }
                }
            } else {
                isAccept = true;
            }
            if (isAccept) {
                if (jsonObject.has("media_url")) {
                    String tvUrl = jsonObject.getString("media_url");
                    if (TextUtils.isEmpty(result.tvUrl)) {
                        result.tvUrl = tvUrl;
                    }
                }

                if (jsonObject.has("license_url")) {
                    String tvLicenseUrl = jsonObject.getString("license_url");
                    if (TextUtils.isEmpty(result.tvLicenseUrl)) {
                        result.tvLicenseUrl = tvLicenseUrl;
                    }
                }

                String mediaType;
                if (jsonObject.has("media_type")) {
                    String tvMimeType = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.tvMimeType)) {
                        result.tvMimeType = tvMimeType;
                    }
                }
                if (jsonObject.has("media_type")) {
                    String tvMimeType = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.tvMimeType)) {
                        result.tvMimeType = tvMimeType;
                    }
                    mediaType = jsonObject.getString("media_type");
                } else {
                    mediaType = detectMimeType(jsonObject.getString("media_url"));
                }
                result.setTvStreamType(mimeTypeToCode(mediaType));
                break;
            }
        }

        return result;
    }
}
