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
    public static class UriLoadTask extends AsyncTask<Uri, Void, PlayerConfig> {

        @Override
        public PlayerConfig doInBackground(Uri... params) {
            PlayerConfig playerConfig;
            try {
                playerConfig = parseSource(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                playerConfig = null;
            }
            return playerConfig;
        }
    }

    public static String logTag = PlayerManager.class.getName();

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
                text = new String(Util.toByteArray(inputStream));
                inputStream.close();
            } finally {
                httpURLConnection.disconnect();
            }
        } catch (IOException e) {
            // the text stays empty, and its JSON then fails to parse
            e.printStackTrace();
        }
        return text;
    }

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
        result.setDrmType(mimeTypeToCode(mimeType));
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
                    String mime = conn.getHeaderField(i);
                    if (mime == null) {
                        break;
                    }
                    // the status line has no key
                    if ("Content-Type".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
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
        return result;
    }

    public static UUID toUuid(String akamaiDrmCode) {
        if (!akamaiDrmCode.isEmpty()) {
            return C.WIDEVINE_UUID;
        } else {
            return C.UUID_NIL;
        }
    }
    public static int mimeTypeToCode(String mimeType) {
        switch (mimeType) {
            case "application/dash+xml":
                return 0; // DASH
            case "application/vnd.ms-sstr+xml":
                return 1; // Smooth Streaming
            case "application/vnd.apple.mpegurl":
                return 2; // HLS
            default:
                return 4; // other
        }
    }

    public static PlayerConfig parseSource(Uri uri) throws JSONException {
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        PlayerConfig result;
        switch (String.valueOf(uri.getScheme())) {
            case "plain": {
                result = new PlayerConfig();
                String contentUrl = uri.getEncodedSchemeSpecificPart();
                if (!TextUtils.isEmpty(uri.getFragment())) {
                    contentUrl  = new StringBuilder(contentUrl).append("#").append(uri.getFragment()).toString();
                }
                String[] values = contentUrl.split(Pattern.quote("#:"), -1);
                if (2 <= values.length) {
                    result.setContentUrl(values[0]);
                    result.setTitle(values[1]);
                } else {
                    values = contentUrl.split(Pattern.quote("%23:"), -1);
                    if (2 <= values.length) {
                        result.setContentUrl(values[0]);
                        result.setTitle(values[1]);
                    } else {
                        result.setContentUrl(values[0]);
                    }
                }
                String mimeType = detectMimeType(values[0]);
                result.setDrmType(mimeTypeToCode(mimeType));
                result.setDrmUuid(toUuid(result.getTitle()));
                break;
            }
            case "fancy": {
                switch (uri.getPath()) {
                    case "/heartbeat/": {
                        result = new PlayerConfig();
                        JSONObject jsonObject = parseQuery(uri.getEncodedQuery());
                        PlayerConfig.HeartbeatConfig heartbeatConfig = parseHeartbeat(jsonObject);
                        if (jsonObject.has("media_url") && result.getContentUrl().isEmpty()) {
                            String mediaUrl = jsonObject.getString("media_url");
                            result.setContentUrl(mediaUrl);
                            String mimeType = detectMimeType(mediaUrl);
                            result.setDrmType(mimeTypeToCode(mimeType));
                        }
                        if (jsonObject.has("license_url")) {
                            result.setTitle(jsonObject.getString("license_url"));
                            result.setDrmUuid(toUuid(result.getTitle()));
                        }
                        if (jsonObject.has("default_url")) {
                            String defaultUrl = fetchText(jsonObject.getString("default_url"));
                            JSONObject jsonObject1 = new JSONObject(defaultUrl);
                            heartbeatConfig.merge(parseHeartbeat(jsonObject1));
                            if (jsonObject1.has("media_url") && result.getContentUrl().isEmpty()) {
                                String mediaUrl = jsonObject1.getString("media_url");
                                result.setContentUrl(mediaUrl);
                                String mimeType = detectMimeType(mediaUrl);
                                result.setDrmType(mimeTypeToCode(mimeType));
                            }
                            if (jsonObject1.has("license_url")) {
                                result.setTitle(jsonObject1.getString("license_url"));
                                result.setDrmUuid(toUuid(result.getTitle()));
                            }
                        }
                        result.heartbeatConfig = heartbeatConfig;
                        break;
                    }
                    case "/castle/": {
                        result = new PlayerConfig();
                        JSONObject jsonObject = parseQuery(uri.getEncodedQuery());
                        PlayerConfig.HeartbeatConfig heartbeatConfig = new PlayerConfig.HeartbeatConfig();
                        if (jsonObject.has("heartbeat")) {
                            heartbeatConfig = parseHeartbeat(new JSONObject(jsonObject.getString("heartbeat")));
                        }
                        PlayerConfig.ContentMetadata metadata = new PlayerConfig.ContentMetadata();
                        if (jsonObject.has("metadata")) {
                            JSONObject jsonObject1 = new JSONObject(jsonObject.getString("metadata"));
                            metadata = new PlayerConfig.ContentMetadata();
                            fillFromJson(jsonObject1, metadata);
                        }
                        if (jsonObject.has("media_url") && result.getContentUrl().isEmpty()) {
                            String mediaUrl = jsonObject.getString("media_url");
                            result.setContentUrl(mediaUrl);
                            String mimeType = detectMimeType(mediaUrl);
                            result.setDrmType(mimeTypeToCode(mimeType));
                        }
                        if (jsonObject.has("license_url")) {
                            result.setTitle(jsonObject.getString("license_url"));
                            result.setDrmUuid(toUuid(result.getTitle()));
                        }
                        PlayerConfig.BitrateConfig bitrateConfig = new PlayerConfig.BitrateConfig();
                        if (jsonObject.has("extra")) {
                            JSONObject jsonObject1 = new JSONObject(jsonObject.getString("extra"));
                            bitrateConfig = new PlayerConfig.BitrateConfig();
                            fillFromJson(jsonObject1, bitrateConfig);
                        }
                        PlayerConfig.ContentInfo contentInfo = new PlayerConfig.ContentInfo();
                        if (jsonObject.has("media_sources")) {
                            contentInfo = parseMediaSources(jsonObject.getString("media_sources"));
                        }

                        if (jsonObject.has("default_urls")) {
                            String defaultUrls = jsonObject.getString("default_urls");
                            JSONArray defaultUrlsArray = defaultUrls != null ? new JSONArray(defaultUrls) : new JSONArray();
                            for (int i=0, count=defaultUrlsArray.length(); i < count; i++) {
                                String defaultUrl = defaultUrlsArray.getString(i);
                                String response = fetchText(defaultUrl);
                                JSONObject jsonObject1 = new JSONObject(response);
                                if (jsonObject1.has("heartbeat")) {
                                    JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("heartbeat"));
                                    PlayerConfig.HeartbeatConfig heartbeatCfg = parseHeartbeat(jsonObject2);
                                    heartbeatConfig.merge(heartbeatCfg);
                                }
                                if (jsonObject1.has("metadata")) {
                                    JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("metadata"));
                                    PlayerConfig.ContentMetadata metadataCfg = new PlayerConfig.ContentMetadata();
                                    fillFromJson(jsonObject2, metadataCfg);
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
                                    if (metadata.runningTime == 0) {
                                        metadata.runningTime = metadataCfg.runningTime;
                                    }
                                }
                                if (jsonObject1.has("media_url") && result.getContentUrl().isEmpty()) {
                                    String mediaUrl = jsonObject1.getString("media_url");
                                    result.setContentUrl(mediaUrl);
                                    String mimeType = detectMimeType(mediaUrl);
                                    result.setDrmType(mimeTypeToCode(mimeType));
                                }

                                if (jsonObject1.has("license_url")) {
                                    result.setTitle(jsonObject1.getString("license_url"));
                                    result.setDrmUuid(toUuid(result.getTitle()));
                                }

                                if (jsonObject1.has("extra")) {
                                    JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("extra"));
                                    PlayerConfig.BitrateConfig bitrateConfigCfg = new PlayerConfig.BitrateConfig();
                                    fillFromJson(jsonObject2, bitrateConfigCfg);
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

                                if (jsonObject1.has("media_sources")) {
                                    PlayerConfig.ContentInfo mediaSourcesCfg = parseMediaSources(jsonObject1.getString("media_sources"));
                                    String url = mediaSourcesCfg.url;
                                    if (TextUtils.isEmpty(contentInfo.url)) {
                                        contentInfo.url = url;
                                    }
                                    String title = mediaSourcesCfg.title;
                                    if (TextUtils.isEmpty(contentInfo.title)) {
                                        contentInfo.title = title;
                                    }
                                    contentInfo.setDrmType(mediaSourcesCfg.drmType);
                                    String name = mediaSourcesCfg.name;
                                    if (TextUtils.isEmpty(contentInfo.name)) {
                                        contentInfo.name = name;
                                    }
                                    String subtitle = mediaSourcesCfg.subtitle;
                                    if (TextUtils.isEmpty(contentInfo.subtitle)) {
                                        contentInfo.subtitle = subtitle;
                                    }
                                    contentInfo.setKeyType(mediaSourcesCfg.keyType);
                                    String keyUrl = mediaSourcesCfg.keyUrl;
                                    if (TextUtils.isEmpty(contentInfo.keyUrl)) {
                                        contentInfo.keyUrl = keyUrl;
                                    }
                                    String keyId = mediaSourcesCfg.keyId;
                                    if (TextUtils.isEmpty(contentInfo.keyId)) {
                                        contentInfo.keyId = keyId;
                                    }
                                    contentInfo.setFallbackKeyType(mediaSourcesCfg.fallbackKeyType);
                                }
                            }
                        }
                        result.heartbeatConfig = heartbeatConfig;
                        result.metadata = metadata;
                        result.bitrateConfig = bitrateConfig;
                        result.contentInfo = contentInfo;

                        String url = contentInfo.url;
                        if (!TextUtils.isEmpty(url)) {
                            result.setContentUrl(url);
                            String mimeType = contentInfo.description;
                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = detectMimeType(url);
                            }
                           result.setDrmType(mimeTypeToCode(mimeType));
                        }

                        String title = contentInfo.title;
                        if (!TextUtils.isEmpty(title)) {
                            result.setTitle(title);
                            result.setDrmUuid(toUuid(result.getTitle()));
                        }

                        String name = contentInfo.name;
                        if (!TextUtils.isEmpty(name)) {
                            if (TextUtils.isEmpty(result.name)) {
                                result.name = name;
                            }
                            String mimeType = contentInfo.tagline;
                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = detectMimeType(name);
                            }

                            String customData = detectMimeType(name);
                            if (TextUtils.isEmpty(result.customData)) {
                                result.customData = customData;
                            }

                            int drmType = mimeTypeToCode(mimeType);
                            if (result.fallbackDrmType == 4) {
                                result.fallbackDrmType = drmType;
                            }
                        }

                        String subtitle = contentInfo.subtitle;
                        if (!TextUtils.isEmpty(subtitle)) {
                            if (TextUtils.isEmpty(result.displayTitle)) {
                                result.displayTitle = subtitle;
                            }
                            UUID drmUuid = toUuid(result.getDisplayTitle());
                            if (result.fallbackDrmUuid.equals(C.UUID_NIL)) {
                                result.fallbackDrmUuid = drmUuid;
                            }
                        }

                        result.setAdParams(SourceUriParser.parseFancyUri(uri).toAdParams());
                        break;
                    }
                    default:
                        result = fallbackSource(uri);
                }
                break;
            }
            default:
                result = fallbackSource(uri);
        }

        return result;
    }

    public static PlayerConfig.ContentInfo parseMediaSources(String mediaSourcesQuery) throws JSONException {
        JSONArray jsonArray = new JSONArray(mediaSourcesQuery);
        PlayerConfig.ContentInfo result = new PlayerConfig.ContentInfo();
        // first entry for Android (or without platforms)
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            boolean isAccept = false;
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            if (jsonObject.has("platforms")) {
                JSONArray platformsArray = jsonObject.getJSONArray("platforms");
                for (int i1=0, cnt=platformsArray.length(); i1 < cnt;i1++) {
                    if (platformsArray.get(i1).toString().equalsIgnoreCase("Android")) {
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
                    if (TextUtils.isEmpty(result.url)) {
                        result.url = url;
                    }
                }
                if (jsonObject.has("license_url")) {
                    String title = jsonObject.getString("license_url");
                    if (TextUtils.isEmpty(result.title)) {
                        result.title = title;
                    }
                }

                String mediaType;
                if (jsonObject.has("media_type")) {
                    String description = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.description)) {
                        result.description = description;
                    }
                    mediaType = jsonObject.getString("media_type");
                } else {
                    mediaType = detectMimeType(jsonObject.getString("media_url"));
                }
                result.setDrmType(mimeTypeToCode(mediaType));
                break;
            }
        }

        // first entry for GoogleCast (or without platforms)
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            boolean isAccept = false;
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            if (jsonObject.has("platforms")) {
                JSONArray platformsArray = jsonObject.getJSONArray("platforms");
                for (int i1=0, cnt=platformsArray.length(); i1 < cnt;i1++) {
                    if (platformsArray.get(i1).toString().equalsIgnoreCase("GoogleCast")) {
                        isAccept = true;
                        break;
                    }
                }
            } else {
                isAccept = true;
            }
            if (isAccept) {
                if (jsonObject.has("media_url")) {
                    String name = jsonObject.getString("media_url");
                    if (TextUtils.isEmpty(result.name)) {
                        result.name = name;
                    }
                }

                if (jsonObject.has("license_url")) {
                    String subtitle = jsonObject.getString("license_url");
                    if (TextUtils.isEmpty(result.subtitle)) {
                        result.subtitle = subtitle;
                    }
                }

                String mediaType;
                if (jsonObject.has("media_type")) {
                    String tagline = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.tagline)) {
                        result.tagline = tagline;
                    }
                    mediaType = jsonObject.getString("media_type");
                } else {
                    mediaType = detectMimeType(jsonObject.getString("media_url"));
                }
                result.setKeyType(mimeTypeToCode(mediaType));
                break;
            }
        }

        // first entry for AndroidTV (or without platforms)
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            boolean isAccept = false;
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            if (jsonObject.has("platforms")) {
                JSONArray platformsArray = jsonObject.getJSONArray("platforms");
                for (int i1=0, cnt=platformsArray.length(); i1 < cnt;i1++) {
                    if (platformsArray.get(i1).toString().equalsIgnoreCase("AndroidTV")) {
                        isAccept = true;
                        break;
                    }
                }
            } else {
                isAccept = true;
            }
            if (isAccept) {
                if (jsonObject.has("media_url")) {
                    String keyUrl = jsonObject.getString("media_url");
                    if (TextUtils.isEmpty(result.keyUrl)) {
                        result.keyUrl = keyUrl;
                    }
                }

                if (jsonObject.has("license_url")) {
                    String keyId = jsonObject.getString("license_url");
                    if (TextUtils.isEmpty(result.keyId)) {
                        result.keyId = keyId;
                    }
                }

                String mediaType;
                if (jsonObject.has("media_type")) {
                    String licenseUrl = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.licenseUrl)) {
                        result.licenseUrl = licenseUrl;
                    }
                }
                if (jsonObject.has("media_type")) {
                    String licenseUrl = jsonObject.getString("media_type");
                    if (TextUtils.isEmpty(result.licenseUrl)) {
                        result.licenseUrl = licenseUrl;
                    }
                    mediaType = jsonObject.getString("media_type");
                } else {
                    mediaType = detectMimeType(jsonObject.getString("media_url"));
                }
                result.setFallbackKeyType(mimeTypeToCode(mediaType));
                break;
            }
        }

        return result;
    }
}
