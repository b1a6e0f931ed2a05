/*
 * Collects everything needed to start playback: main, cast and TV sources with licence URLs,
 * stream types and DRM UUIDs, plus heartbeat, metadata and bitrate groups and an optional
 * ContentInfo. Most setters and put cases fill a field only while it still holds its unset value
 * (empty string, null, 4, UUID_NIL, 0, 15 or 1000), so the first value supplied wins.
 * toPlayerParams resolves each target by preferring explicit fields, then ContentInfo, then the
 * main content URL, and builds a Movie from them. Missing bitrate limits come from integer
 * resources. The config and its groups are Serializable, so it can travel as an Intent extra.
 */
package jp.co.ixnerex.cencplayerlib.player.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.C;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import app.player.MediaManifest;
import app.player.Movie;

public class PlayerConfig implements Serializable {
    /**
     * Lets a parser feed key/value pairs into a group. Each implementation here ignores keys it
     * does not know, and a null key throws NullPointerException from its string switch.
     */
    public interface KeyValueSink<T> extends Serializable {
        void put(String key, String value);
    }

    /**
     * Alternative phone, cast and TV sources. When contentInfo is set, its androidUrl outranks
     * url, while explicit castUrl and tvUrl still outrank its cast and TV URLs.
     */
    public static class ContentInfo implements Serializable {
        public String androidUrl = "";
        public String androidLicenseUrl = "";
        public String androidMimeType = "";
        public int androidStreamType = 4;

        public String castUrl = "";
        public String castLicenseUrl = "";
        public String castMimeType = "";
        public int castStreamType = 4;
        public String tvUrl = "";
        public String tvLicenseUrl = "";
        public String tvMimeType = "";

        public int tvStreamType = 4;

        /**
         * Each stream-type setter writes only while its field is still 4, so the first non-4 value
         * sticks, and passing 4 leaves the field open.
         */
        public void setCastStreamType(int streamType) {
            if (this.castStreamType == 4) this.castStreamType = streamType;
        }
        public void setAndroidStreamType(int streamType) {
            if (this.androidStreamType == 4) this.androidStreamType = streamType;
        }
        public void setTvStreamType(int streamType) {
            if (this.tvStreamType == 4) this.tvStreamType = streamType;
        }

   }
    /**
     * Display details for the Movie. put maps known keys onto fields and, like the setters, keeps
     * the first non-empty string.
     */
    public static class ContentMetadata implements KeyValueSink<ContentMetadata> {
        public String releaseDate = "";
        public String title = "";
        public String subtitle = "";
        public String thumbnailUrl = "";
        public Integer thumbnailWidth = 0;
        public Integer thumbnailHeight = 0;
        public String posterUrl = "";
        public Integer posterWidth = 0;

        public Integer posterHeight = 0;

        public String contentVendor = "";
        public String contentDescription = "";
        public Long runningTime = 0L;

        public ContentMetadata() {
        }
        public final String[] parseImageUrl(String uriString) {
            String width = null, height = null;
            //{ .url=""; .wight=""; .height="";}
            String[] ret = new String[3];
            // Null or empty input returns three nulls, so put records a 0 x 0 size.
            if( uriString== null || uriString.equals("") ) return ret;

            Uri uri = Uri.parse(uriString);
            uriString = uri.getScheme() + ":" + uri.getSchemeSpecificPart();
            ret[0] = uriString;
            String frag = uri.getFragment();
            if( frag != null) {
                // The fragment becomes a query string, with ';' turned into '&', so Uri's query
                // parser can pick out w and h.
                uri = Uri.parse( "?" + frag.replaceAll(";", "&"));
                width = uri.getQueryParameter( "w" );
                height = uri.getQueryParameter( "h" );
                ret[1] = width;
                ret[2] = height;
            }
            return ret;
        }

        @Override
        public void put(String key, String value) {
            switch (key) {
                case "release_date":
                    setReleaseDate(value);
                    break;
                case "running_time":
                    // Unlike the other keys, running_time overwrites any earlier value, and a
                    // non-numeric value throws NumberFormatException out of put.
                    this.runningTime = Long.parseLong(value);
                    break;
                case "title":
                    setTitle(value);
                    break;
                case "subtitle":
                    setSubtitle(value);
                    break;
                case "thumbnail_url":
                {
                    // An image URL without w and h gives a size of 0 x 0.
                    String[]urlAndSize = parseImageUrl(value);
                    setThumbnailUrl(urlAndSize[0]);
                    // A w or h that is not an integer throws NumberFormatException out of put.
                    this.thumbnailWidth = Integer.parseInt(null != urlAndSize[1] ? urlAndSize[1] : "0");
                    this.thumbnailHeight = Integer.parseInt(null != urlAndSize[2] ? urlAndSize[2] : "0");
                }
                    break;
                case "poster_url":
                {
                    String[]urlAndSize = parseImageUrl(value);
                    setPosterUrl(urlAndSize[0]);
                    this.posterWidth = Integer.parseInt(null != urlAndSize[1] ? urlAndSize[1] : "0");
                    this.posterHeight = Integer.parseInt(null != urlAndSize[2] ? urlAndSize[2] : "0");
                }
                    break;
                case "content_vendor":
                    setContentVendor(value);
                    break;
                case "content_description":
                    setContentDescription(value);
                    break;
            }
        }

        /**
         * Each setter below assigns only while its field is empty, so the first non-empty value is
         * kept. Passing null or "" leaves the field open for a later call.
         */
        public void setReleaseDate(String releaseDate) {
            if (TextUtils.isEmpty(this.releaseDate))
                this.releaseDate = releaseDate;
        }
        public void setTitle(String title) {
            if (TextUtils.isEmpty(this.title))
                this.title = title;
        }
        public void setSubtitle(String subtitle) {
            if (TextUtils.isEmpty(this.subtitle))
                this.subtitle = subtitle;
        }
        public void setThumbnailUrl(String thumbnailUrl) {
            if (TextUtils.isEmpty(this.thumbnailUrl))
                this.thumbnailUrl = thumbnailUrl;
        }
        public void setPosterUrl(String posterUrl) {
            if (TextUtils.isEmpty(this.posterUrl))
                this.posterUrl = posterUrl;
        }
        public void setContentVendor(String contentVendor) {
            if (TextUtils.isEmpty(this.contentVendor))
                this.contentVendor = contentVendor;
        }
        public void setContentDescription(String contentDescription) {
            if (TextUtils.isEmpty(this.contentDescription))
                this.contentDescription = contentDescription;
        }
    }

    /**
     * Heartbeat settings, where 0, "", 15 and 1000 are the unset markers that put and merge test
     * before writing. A start_position of 0 therefore can still be replaced.
     */
    public static class HeartbeatConfig implements KeyValueSink<HeartbeatConfig> {
        public long startPosition = 0;
        public String heartbeatUrl = "";
        public Integer heartbeatInterval = 15;
        public Integer flushPoolCount = 1000;
        public String sessionCode = "";
        /**
         * Copies from that only into fields still at their unset values, so values already here
         * win, and that must be non-null. A field explicitly set to a marker value, such as an
         * interval of 15, is still replaced.
         */
        public void merge(HeartbeatConfig that) {
            long startPosition = that.startPosition;

            if (this.startPosition == 0)
                this.startPosition = startPosition;

            String url = that.heartbeatUrl;

            if (TextUtils.isEmpty(this.heartbeatUrl))
                this.heartbeatUrl = url;

            Integer interval = that.heartbeatInterval;

            if (this.heartbeatInterval == 15)
                this.heartbeatInterval = interval;

            Integer count = that.flushPoolCount;

            if (this.flushPoolCount == 1000)
                this.flushPoolCount = count;

            String code = that.sessionCode;

            if (TextUtils.isEmpty(this.sessionCode))
                this.sessionCode = code;
        }

        /**
         * Numeric keys that fail to parse are skipped, leaving the field unset so a later valid
         * value can fill it. For example, start_position "abc" followed by "30" stores 30.
         */
        @Override
        public void put(String key, String value) {
            switch (key) {
                case "start_position":
                    try {
                        long i = Long.parseLong(value);
                        if (this.startPosition == 0)
                            this.startPosition = i;
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                    break;
                case "heartbeat_url":
                    if (TextUtils.isEmpty(this.heartbeatUrl))
                        this.heartbeatUrl = value;
                    break;
                case "heartbeat_interval":
                    try {
                        Integer i = Integer.parseInt(value);
                        if (this.heartbeatInterval == 15)
                            this.heartbeatInterval = i;
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                    break;
                case "flush_pool_count":
                    try {
                        Integer i = Integer.parseInt(value);
                        if (this.flushPoolCount == 1000)
                            this.flushPoolCount = i;
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                    break;
                case "session_code":
                    if (TextUtils.isEmpty(this.sessionCode))
                        this.sessionCode = value;
                    break;
            }
        }
    }

    /**
     * toPlayerParams substitutes the matching integer resource for any limit left null here.
     */
    public static class BitrateConfig implements KeyValueSink<BitrateConfig> {
        public String adUrl = "";
        public String onCloseUrl = "";
        public Integer maxInitialBitrate = null;
        public Integer minDurationForQualityIncrease = null;
        public Integer maxDurationForQualityDecrease = null;
        public String features;

        /**
         * Same first-value-wins rule, with null as the unset marker for the numeric limits and
         * features and empty for the two URLs. Unparsable numbers are skipped.
         */
        @Override
        public void put(String key, String value) {
            switch (key) {
                case "ad_url":
                    if (TextUtils.isEmpty(this.adUrl))
                        this.adUrl = value;
                    break;
                case "on_close_url":
                    if (TextUtils.isEmpty(this.onCloseUrl))
                        this.onCloseUrl = value;
                    break;
                case "max_initial_bitrate":
                    try {
                        Integer i = Integer.parseInt(value);
                        if (this.maxInitialBitrate == null)
                            this.maxInitialBitrate = i;
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                    break;
                case "min_duration_for_quality_increase_ms":
                    try {
                        Integer i = Integer.parseInt(value);
                        if (this.minDurationForQualityIncrease == null)
                            this.minDurationForQualityIncrease = i;
                    } catch (NumberFormatException ex) {
                        //ignore
                    }
                    break;
                case "max_duration_for_quality_decrease_ms":
                    try {
                        Integer i = Integer.parseInt(value);
                        if (this.maxDurationForQualityDecrease == null)
                            this.maxDurationForQualityDecrease = i;
                    } catch (NumberFormatException ex) {
                        //ignore
                    }
                    break;
                case "features":
                    if (this.features == null)
                        this.features = value;
                    break;
            }
        }
    }

    /**
     * 4 and UUID_NIL mark unset source fields, which is what setStreamType and setDrmUuid test.
     */
    public URI uri;
    /**
     * setContentUrl fills url together with uri, and getContentUrl falls back to url when
     * contentInfo has no androidUrl.
     */
    public String url = "";
    public String licenseUrl = "";
    public int streamType = 4;
    public UUID drmUuid = C.UUID_NIL;

    /**
     * When castUrl or tvUrl is empty, toPlayerParams ignores the matching stream type and UUID
     * here and uses the main or ContentInfo values instead.
     */
    public String castUrl = "";
    public String castLicenseUrl = "";
    public int castStreamType = 4;
    public UUID castDrmUuid = C.UUID_NIL;
    public String castMimeType = "";
    public String tvUrl = "";
    public String tvLicenseUrl = "";
    public int tvStreamType = 4;
    public UUID tvDrmUuid = C.UUID_NIL;

    /**
     * These flags are set as side effects of getContentUrl and toPlayerParams, and are never
     * cleared. getLicenseUrl, getCastLicenseUrl and the TV choices read them, so results depend on call
     * order.
     */
    public boolean usesContentCastUrl;
    public boolean usesContentTvUrl;
    public boolean usesContentUrl;

    /**
     * The constructor creates heartbeatConfig, metadata and bitrateConfig. contentInfo stays null
     * until assigned, and each read of it here first checks it or a flag that is set only after
     * such a check.
     */
    public HeartbeatConfig heartbeatConfig = null;
    public ContentMetadata metadata = null;
    public BitrateConfig bitrateConfig = null;
    public ContentInfo contentInfo = null;
    /**
     * Raw strings that getLaunchCode and styleCode map to numeric codes.
     */
    public String launchMode = null;
    public String styleName = null;
    public String sourceTag = null;
    public String manifestJson = null;

    public PlayerConfig() {
        this.usesContentCastUrl = false;
        this.usesContentTvUrl = false;
        this.usesContentUrl = false;

        this.heartbeatConfig = new HeartbeatConfig();
        this.metadata = new ContentMetadata();
        this.bitrateConfig = new BitrateConfig();
    }

    /**
     * The match is case-sensitive, so null or any other name gives 1, e.g. "Plain" gives 1.
     */
    public int styleCode() {
        if ("plain".equals(this.styleName)) {
            return 2;
        } else if ("fancy".equals(this.styleName)) {
            return 3;
        }

        return 1;
    }

    /**
     * The precedence is castLicenseUrl, then the content castLicenseUrl once usesContentCastUrl is set, then
     * getLicenseUrl.
     */
    public String getCastLicenseUrl() {
        if (!TextUtils.isEmpty(this.castLicenseUrl))
            return this.castLicenseUrl;

        // contentInfo is read only when usesContentCastUrl is true, which toPlayerParams sets only
        // when contentInfo is non-null.
        if (this.usesContentCastUrl && (!TextUtils.isEmpty(contentInfo.castLicenseUrl)))
            return this.contentInfo.castLicenseUrl;

        return getLicenseUrl();
    }

    /**
     * The null check is needed because a switch on a null String throws NullPointerException.
     * Unknown modes also give 1.
     */
    public int getLaunchCode() {
        if (this.launchMode != null) {
            switch (this.launchMode) {
                case "browse":
                    return 2;
                case "streaming":
                    return 3;
                case "external.browse":
                    return 4;
                case "offline":
                    return 5;
                case "download":
                    return 6;
                case "builtin.web":
                    return 7;
            }
        }

        return 1;
    }

    /**
     * Before getContentUrl has set usesContentUrl, this returns this.licenseUrl even when contentInfo
     * has a URL.
     */
    public String getLicenseUrl() {
        if (this.usesContentUrl) {
            // Once usesContentUrl is set, contentInfo's licence is returned even if empty, with no
            // fallback to licenseUrl.
            return this.contentInfo.androidLicenseUrl;
        } else {
            return this.licenseUrl;
        }
    }

    /**
     * A non-empty content URL sets usesContentUrl, changing what getLicenseUrl and toPlayerParams
     * return afterwards.
     */
    public String getContentUrl() {
        // For example, a null contentInfo or an empty androidUrl returns url and leaves
        // usesContentUrl as it was, including true from an earlier call.
        if (this.contentInfo != null && (!TextUtils.isEmpty(this.contentInfo.androidUrl))) {
            this.usesContentUrl = true;
            return this.contentInfo.androidUrl;
        } else {
            return this.url;
        }
    }

    /**
     * Parses the stored JSON into a new manifest on each call, so edits to a returned manifest are
     * kept only through setManifest.
     */
    public MediaManifest toManifest() {
        MediaManifest manifest = new MediaManifest();

        manifest.parseSource(this.manifestJson);
        return manifest;
    }

    public void setManifest(MediaManifest manifest) {
        // Unlike the other setters, this always overwrites the stored JSON.
        this.manifestJson = manifest.toPrettyString();
    }

    /**
     * Writes only while drmUuid is still UUID_NIL, so the first real UUID is kept.
     */
    public void setDrmUuid(UUID drmUuid) {
        if (this.drmUuid.equals(C.UUID_NIL)) this.drmUuid = drmUuid;
    }

    public void setLicenseUrl(String licenseUrl) {
        if (TextUtils.isEmpty(this.licenseUrl)) this.licenseUrl = licenseUrl;
    }

    /**
     * Keeps only the first non-empty url. A string that java.net.URI rejects is rethrown as
     * RuntimeException before url is assigned, so url stays empty and a later call may try again.
     * A null url throws from the URI constructor.
     */
    public void setContentUrl(String url) {
        if (TextUtils.isEmpty(this.url)) {
            try {
                this.uri = new URI(url);
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
            this.url = url;
        }
    }

    public void setStreamType(int streamType) {
        if (this.streamType == 4) this.streamType = streamType;
    }

    /**
     * Worked example: licenseUrl "L", url "u", and contentInfo with androidUrl "a" and
     * androidLicenseUrl "A". The first call yields content "a" with licence "L" and contentInfo's
     * stream type. A later call yields licence "A", because usesContentUrl stays set.
     */
    public Movie toPlayerParams(Context context) {
        String movieTitle = this.metadata.title;
        // This runs before getContentUrl. On a first call the licence is this.licenseUrl, while the
        // stream type below already follows contentInfo.
        String movieLicenseUrl = getLicenseUrl();
        String movieContentUrl = getContentUrl();
        int movieStreamType = this.usesContentUrl ? this.contentInfo.androidStreamType : this.streamType;
        // The main DRM UUID is always drmUuid, since ContentInfo has no UUID of its own.
        UUID movieDrmUuid = this.drmUuid;
        // usesContentCastUrl is set only below, so on a first call this skips the content castLicenseUrl.
        String movieCastLicenseUrl = getCastLicenseUrl();

        // Explicit values win, then the content info, then the content URL.
        String movieCastUrl;
        // Example: castUrl "" and contentInfo.castUrl "c" give cast URL "c" and set
        // usesContentCastUrl. The cast type is then contentInfo.castStreamType, while the cast
        // UUID is drmUuid.
        if ( !TextUtils.isEmpty(this.castUrl) ) {
            movieCastUrl = this.castUrl;
        } else if (this.contentInfo != null && !TextUtils.isEmpty(this.contentInfo.castUrl)) {
            this.usesContentCastUrl = true;
            movieCastUrl = this.contentInfo.castUrl;
        } else {
            movieCastUrl = getContentUrl();
        }

        // With an explicit castUrl, the cast type and UUID apply. Without one, the main streamType
        // and drmUuid do, but a castUrl from the content info takes the content info's cast type.
        int movieCastStreamType = !TextUtils.isEmpty(this.castUrl) ? this.castStreamType
                : ( this.usesContentCastUrl ? this.contentInfo.castStreamType : this.streamType );
        UUID movieCastDrmUuid = TextUtils.isEmpty(this.castUrl) ? this.drmUuid : this.castDrmUuid;

        String movieTvLicenseUrl;
        // The content info's TV licence goes with its TV URL, which the TV URL step below takes
        // when tvUrl is empty.
        if ( !TextUtils.isEmpty(this.tvLicenseUrl) ) {
            movieTvLicenseUrl = this.tvLicenseUrl;
        } else if (TextUtils.isEmpty(this.tvUrl) && this.contentInfo != null && !TextUtils.isEmpty(this.contentInfo.tvUrl)) {
            movieTvLicenseUrl = this.contentInfo.tvLicenseUrl;
            // An empty contentInfo TV licence falls back to the main licence from getLicenseUrl,
            // the same as when no TV source exists.
            if (TextUtils.isEmpty(movieTvLicenseUrl)) {
                movieTvLicenseUrl = getLicenseUrl();
            }
        } else {
            movieTvLicenseUrl = getLicenseUrl();
        }

        // Example: tvUrl "", tvLicenseUrl "", and contentInfo.tvUrl "t" with an empty
        // tvLicenseUrl. The result is TV URL "t", licence from getLicenseUrl, type
        // contentInfo.tvStreamType and UUID drmUuid.
        String movieTvUrl;
        if ( !TextUtils.isEmpty(this.tvUrl) ) {
            movieTvUrl = this.tvUrl;
        } else if (this.contentInfo != null && !TextUtils.isEmpty(this.contentInfo.tvUrl)) {
            this.usesContentTvUrl = true;
            movieTvUrl = this.contentInfo.tvUrl;
        } else {
            movieTvUrl = getContentUrl();
        }

        // An empty tvUrl falls back to the main streamType and drmUuid.
        // A TV URL taken from the content info takes its TV type instead.
        int movieTvStreamType = !TextUtils.isEmpty(this.tvUrl) ? this.tvStreamType
                : ( this.usesContentTvUrl ? this.contentInfo.tvStreamType : this.streamType );
        UUID movieTvDrmUuid = TextUtils.isEmpty(this.tvUrl) ? this.drmUuid : this.tvDrmUuid;

        Movie movie = new Movie(movieTitle,
                movieLicenseUrl,
                "",
                movieContentUrl,
                movieStreamType,
                movieDrmUuid,
                movieCastLicenseUrl,
                movieCastUrl,
                movieCastStreamType,
                movieCastDrmUuid,
                movieTvLicenseUrl,
                movieTvUrl,
                movieTvStreamType,
                movieTvDrmUuid
        );

        // Image details are copied only with a non-empty URL, so otherwise the Movie keeps its own
        // URL and size values.
        if( !TextUtils.isEmpty(this.metadata.thumbnailUrl) ) {
            movie.thumbnailUrl = this.metadata.thumbnailUrl;
            movie.thumbnailWidth = this.metadata.thumbnailWidth;
            movie.thumbnailHeight = this.metadata.thumbnailHeight;
        }
        if( !TextUtils.isEmpty(this.metadata.posterUrl) ) {
            movie.posterUrl = this.metadata.posterUrl;
            movie.posterWidth = this.metadata.posterWidth;
            movie.posterHeight = this.metadata.posterHeight;
        }

        movie.castMimeType = this.castMimeType;
        movie.onCloseUrl = bitrateConfig.onCloseUrl;
        // Each bitrate limit left null falls back to its integer resource. If max_initial_bitrate
        // was never put, the resource value is used, while a put of "0" passes 0 through.
        movie.maxInitialBitrate = (bitrateConfig.maxInitialBitrate == null) ? context.getResources().getInteger(R.integer.MAX_INITIAL_BITRATE) : bitrateConfig.maxInitialBitrate;
        movie.minDurationForQualityIncrease = (bitrateConfig.minDurationForQualityIncrease == null) ? context.getResources().getInteger(R.integer.MIN_DURATION_FOR_QUALITY_INCREASE_MS) : bitrateConfig.minDurationForQualityIncrease;
        movie.maxDurationForQualityDecrease = (bitrateConfig.maxDurationForQualityDecrease == null) ? context.getResources().getInteger(R.integer.MAX_DURATION_FOR_QUALITY_DECREASE_MS) : bitrateConfig.maxDurationForQualityDecrease;
        return movie;
    }
}
