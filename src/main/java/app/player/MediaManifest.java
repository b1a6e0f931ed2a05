/*
 * Reads JSON media manifests into a shared root object and into field views of its parts: media
 * sources, metadata, heartbeat, extra and default URLs. It can merge several manifests and write
 * derived parcels back to disk. parseSource builds root from one manifest text, and mergeFrom
 * folds later ones into it, with values already present winning on key clashes. root and the
 * fields hold the same JSON objects, so edits made through a field show up when root is
 * serialized. filterSources drives that sequence after pruning each manifest's sources for one of
 * two flows. generateParcel then picks a single Android-capable source and local file names (with
 * buildMetadata), while saveParcel and writeFile persist the current sources and metadata.
 */
package app.player;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ContentTypes;

public class MediaManifest {
    public String schemaUrl = null; //!< Schema URL
    /**
     * Holds a top-level media_url after parseSource or mergeFrom wraps it as a one-entry source
     * list. It is reset to "" when a media_sources key replaces that list, so a non-empty value
     * marks the current list as built from media_url.
     */
    public String mediaUrl = ""; //!< メディアURL
    /**
     * Rebuilt empty at the start of every parseSource and mergeFrom call, so it holds only the
     * default_urls of the last text read. Its entries are never copied into root.
     */
    public ArrayList<String> defaultUrls = new ArrayList<>(); //!< URLリスト

    // 保持しておく部位の内容
    public String mediaId = null; //!< Identity
    /**
     * This field and the others down to mediaUrlParts are not set by parsing. generateParcel
     * clears them at its start, then it or buildMetadata fills them again.
     */
    public String revision = null; //!< Revision
    public String title = null; //!< Title
    public String mediaType = null; //!< MediaType
    /**
     * Each Parts array is either null or two strings: index 0 is the URL as written in the
     * manifest, and index 1 is its last path segment, the file name used under images/ or media/.
     */
    public String [] thumbnailParts = null;//!< サムネイル
    public String [] posterParts = null;//!< ポスター
    public String [] mediaUrlParts = null;//!< メディアURL

    // Schemaに記述されたファイル構成部位
    public JSONObject root       = null; //!< Schema root
    /**
     * Each of these four fields is either null or the same object stored in root, so changing it
     * changes what root.toString() produces.
     */
    public JSONArray mediaSources; //!< Media sourcesの部位
    public JSONObject metadata; //!< Metadataの部位
    public JSONObject heartbeat; //!< heartbeatの部位
    public JSONObject extra; //!< extraの部位

    // 生成
    public JSONObject generatedParcel = null; //!< スキーマの生成結果

    /*!
     * \~english
     * \brief   filters media sources of the given manifests and merges them.
     *
     * \param  [in]     texts is the manifest texts which will be filtered.
     * \param  [in]     flow specifying the flow type.
     *
     * \return  whether it succeeded or not is returned.
     *
     * \~japanese
     * \brief   与えられたマニフェストのメディアソースを絞り込み、一つにまとめる。
     *
     * \param  [in]     texts   はフィルターされるマニフェストの内容。
     * \param  [in]     flow はフロータイプを指定する。
     *
     * \return  成功か失敗かを返す。
     *
     */
    public boolean filterSources(String [] texts, int flow) {
        // Stays false when the flow maps to neither case below, so such flows report failure.
        boolean result = false;
        ArrayList<MediaManifest> children = new ArrayList<>();
        // Every text is parsed into its own manifest before anything else, and one unparsable text
        // aborts the call before this object is touched. With an empty array the chosen case
        // returns true and leaves this object unchanged.
        for(String text : texts) {
            MediaManifest m = new MediaManifest();
            if(m.parseSource(text)) {
                children.add(m);
            } else {
                return false;
            }
        }
        // Only ordinals 1 and 0 are handled: 1 keeps an http/https source, 0 keeps a source under
        // media/.
        switch (ContentTypes.ordinal(flow)) {
        case 1: {
            // The flag is shared across all manifests, so at most one source survives in total:
            // the first http/https source that has no platforms or lists GoogleCast. Every source
            // before it that fails the test is removed, and so is every source after it. Example:
            // sources [media/a, https b without platforms, https c] in the first manifest leave
            // only b, and the second manifest keeps none.
            boolean isStoreOnly = false;
            for(int i = 0, childnum = children.size(); i < childnum; i++) {
                JSONArray mediaSources = children.get(i).mediaSources;
                // A manifest without sources gets a detached empty array, so the loops below do
                // nothing and its root is unaffected.
                if (null == mediaSources) mediaSources = new JSONArray();
                int mediaSourcesLen = mediaSources.length();
                ArrayList<Integer> removeSources = new ArrayList<>();

                for (int j = 0; j < mediaSourcesLen; j++) {
                    if (!isStoreOnly) {
                        JSONObject child = mediaSources.optJSONObject(j);
                        // Lower-casing makes the scheme test case-insensitive. The value stored in
                        // the source object is not changed.
                        String mediaUrl = child.optString("media_url").toLowerCase();
                        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
                            JSONArray platforms = child.optJSONArray("platforms");
                            // A source that lists no platforms counts as usable everywhere and is
                            // kept.
                            if (null == platforms) {
                                isStoreOnly = true;
                                continue;
                            } else {
                                int platformsLen = platforms.length();
                                int k = 0;
                                for (; k < platformsLen; k++) {
                                    String platform = platforms.optString(k);
                                    if ("GoogleCast".equals(platform)) {
                                        break;
                                    }
                                }
                                // k stops short of platformsLen only when GoogleCast was found in
                                // the list.
                                if (k != platformsLen) {
                                    isStoreOnly = true;
                                    continue;
                                }
                            }
                        }
                    }
                    // Reached for every source other than the kept one, which includes all sources
                    // once the flag is set.
                    removeSources.add(j);
                }
                // Removing from the highest index down keeps the lower collected indices valid.
                // Removing indices 0 and 2 in ascending order would make the second call delete
                // what was originally index 3.
                for (int j = removeSources.size() - 1; j > -1; j--) {
                    Integer index = removeSources.get(j);
                    // This array is the one inside the child's root, so the removal is carried
                    // into the text that is re-parsed below.
                    mediaSources.remove(index);
                }

                // サムネイル/ポスターURLの処理
                JSONObject metadata = children.get(i).metadata;
                if (null != metadata) {
                    // In this flow a thumbnail or poster given as a relative images/ path is
                    // dropped, and any other value stays. A missing key reads as "" and is left
                    // alone.
                    String thumbUrl = metadata.optString("thumbnail_url");
                    if (thumbUrl.startsWith("images/")) {
                        metadata.remove("thumbnail_url");
                    }
                    String posterUrl = metadata.optString("poster_url");
                    if (posterUrl.startsWith("images/")) {
                        metadata.remove("poster_url");
                    }
                }
            }

            // The first surviving manifest replaces this object's content through parseSource, and
            // each later one is folded in with mergeFrom. The loop stops at the first failure and
            // returns it.
            result = true;
            for (int i = 0, childnum = children.size(); i < childnum; i++) {
                // Serializing the child's root rather than reusing its original text carries over
                // the pruning above and drops the keys parseSource does not recognize.
                String text = children.get(i).root.toString();
                if (0 == i) {
                    result = this.parseSource(text);
                } else {
                    result = this.mergeFrom(text);
                }
                if (!result) {
                    break;
                }
            }
        } break;
        case 0: {
            // Same shared-flag rule as the other flow: across all manifests, only the first source
            // whose media_url starts with media/ and that has no platforms or lists Android
            // survives. Here the prefix test is case-sensitive.
            boolean isLocalOnly = false;
            for(int i = 0, childnum = children.size(); i < childnum; i++) {
                JSONArray mediaSources = children.get(i).mediaSources;
                if (null == mediaSources) mediaSources = new JSONArray();
                int mediaSourcesLen = mediaSources.length();
                ArrayList<Integer> removeSources = new ArrayList<>();

                for (int j = 0; j < mediaSourcesLen; j++) {
                    if (!isLocalOnly) {
                        JSONObject child = mediaSources.optJSONObject(j);
                        String mediaUrl = child.optString("media_url");
                        if (mediaUrl.startsWith("media/")) {
                            JSONArray platforms = child.optJSONArray("platforms");
                            if (null == platforms) {
                                isLocalOnly = true;
                                continue;
                            } else {
                                int platformsLen = platforms.length();
                                int k = 0;
                                for (; k < platformsLen; k++) {
                                    String platform = platforms.optString(k);
                                    if ("Android".equals(platform)) {
                                        break;
                                    }
                                }
                                if (k != platformsLen) {
                                    isLocalOnly = true;
                                    continue;
                                }
                            }
                        }
                    }
                    removeSources.add(j);
                }
                for (int j = removeSources.size() - 1; j > -1; j--) {
                    Integer index = removeSources.get(j);
                    mediaSources.remove(index);
                }

                // サムネイル/ポスターURLの処理
                JSONObject metadata = children.get(i).metadata;
                if (null != metadata) {
                    String thumbUrl = metadata.optString("thumbnail_url");
                    // This flow keeps only images/ paths. Any other thumbnail or poster is
                    // removed, including a missing one, which reads as "".
                    if (!thumbUrl.startsWith("images/")) {
                        metadata.remove("thumbnail_url");
                    }
                    String posterUrl = metadata.optString("poster_url");
                    if (!posterUrl.startsWith("images/")) {
                        metadata.remove("poster_url");
                    }
                }
            }

            result = true;
            for (int i = 0, childnum = children.size(); i < childnum; i++) {
                String text = children.get(i).root.toString();
                if (0 == i) {
                    result = this.parseSource(text);
                } else {
                    result = this.mergeFrom(text);
                }
                if (!result) {
                    break;
                }
            }
        } break;
        }
        return result;
    }

    /**
     * Builds generatedParcel from the first Android-capable source, with its media_url rewritten
     * to a local media/ path. Exactly one true argument selects the compat layout; no argument,
     * false, or several arguments select the normal one. Returns false when root is null, no
     * source qualifies, the chosen source has no media_url, or JSON building fails.
     */
    public boolean generateParcel(boolean... compatLayout) {
        boolean compat = false;
        if (1 == compatLayout.length && compatLayout[0]) {
            compat = true;
        }

        // Derived fields are cleared first so that a failed run never leaves values from an
        // earlier call.
        generatedParcel = null;
        mediaId = null;
        revision = null;
        title = null;
        mediaType = null;
        mediaUrlParts = null;
        thumbnailParts = null;
        posterParts = null;

        JSONObject mediaSource = null;
        JSONArray mediaSources = null;

        // SUMMARY: media_sources
        if (null == root) {
            return false;
        }
        if (null != this.mediaSources) {
            // プラットフォーム等のチェック
            int len = this.mediaSources.length();
            // The first source with no platforms, or with Android among them, is chosen, and later
            // ones are not examined.
            for(int i = 0; i < len; i++) {
                JSONObject child = this.mediaSources.optJSONObject(i);
                JSONArray platforms = child.optJSONArray("platforms");
                if(null == platforms) {
                    mediaSource = child;
                    break;
                }
                int platformsLen = platforms.length();
                int j = 0;
                for (; j < platformsLen; j++) {
                    String platform = platforms.optString(j);
                    if ("Android".equals(platform)) {
                        break;
                    }
                }
                if (j != platformsLen) {
                    mediaSource = child;
                    break;
                }
            }

            // 必須情報のチェック
            if (null != mediaSource) {
                JSONObject identity = mediaSource.optJSONObject("identity");
                // An identity must carry both vendor_id and stock_id. If either is empty, the
                // chosen source is rejected and the search does not move on to another source. A
                // source without identity passes.
                if (null != identity) {
                    if (TextUtils.isEmpty(identity.optString("vendor_id"))
                        || TextUtils.isEmpty(identity.optString("stock_id"))) {
                        mediaSource = null;
                    }
                }
            }
        }

        // The do/while(false) lets each failure break out to the single null check that follows.
        do {
            if (null == mediaSource) {
                break;
            }

            JSONObject identity = mediaSource.optJSONObject("identity");
            if (null != identity) {
                // Example: vendor_id V1 and stock_id S9 give mediaId "V1_S9". revision stays null
                // unless the key exists.
                this.mediaId = identity.optString("vendor_id") + "_" + identity.optString("stock_id");
                this.revision = identity.has("revision") ? identity.optString("revision") : null;
            } else {
                // Without identity the id is a random UUID in upper case, so it differs on every
                // call.
                this.mediaId = UUID.randomUUID().toString().toUpperCase();
            }
            this.mediaType = mediaSource.optString("media_type");
            String value = mediaSource.optString("media_url");
            if (!TextUtils.isEmpty(value)) {
                this.mediaUrlParts = new String[2];
                this.mediaUrlParts[0] = value;
                Uri mediaUrl = Uri.parse(value);
                // Example: a media_url whose path ends in /v/movie.mp4 gives mediaUrlParts {that
                // URL, "movie.mp4"}. The new media_url is media/movie.mp4, or
                // media/../../../video/movie.mp4 in compat layout. Query and fragment are not
                // carried over.
                this.mediaUrlParts[1] = mediaUrl.getLastPathSegment();

                String url;
                if (compat) {
                    url = "media/../../../video/" + mediaUrlParts[1];
                } else {
                    url = "media/" + mediaUrlParts[1];
                }
                try {
                    // Copying through its text leaves the source object inside root and
                    // mediaSources unchanged; only the copy gets the rewritten media_url.
                    mediaSource = new JSONObject(mediaSource.toString());
                    mediaSource.remove("media_url");
                    mediaSource.put("media_url", url);
                } catch (JSONException e) {
                    e.printStackTrace();

                    this.mediaId = null;
                    this.revision = null;
                    this.mediaType = null;
                    this.mediaUrlParts = null;
                    break;
                }

                mediaSources = new JSONArray();
                mediaSources.put(mediaSource);
            } else {
                // With no media_url nothing is output: mediaSources stays null and the method
                // returns false below. mediaType keeps the value just read.
                this.revision = null;
                this.mediaId = null;
            }
        } while (false);

        if(null == mediaSources) {
            return false;
        }

        try {
            // Compat layout writes a notice key instead of $schema. Metadata comes from
            // buildMetadata and is left out when that returns null, because putOpt skips null
            // values.
            generatedParcel = new JSONObject();
            if (compat) {
                generatedParcel.put("_wsdcf_compat_attention", "do not modify this file because it was generated automatically, so all your changes will be lost the next time the file is generated.");
            } else {
                generatedParcel.put("$schema", "http://schema.example/media/parcel/180712/schema#embeddedCastle");
            }
            generatedParcel.putOpt("media_sources", mediaSources);
            generatedParcel.putOpt("metadata", buildMetadata());
        } catch (JSONException e) {
            e.printStackTrace();

            generatedParcel = null;
            return false;
        }

        return true;
    }

    /*!
     * \~japanese
     * \brief   タイトルを取り出し、サムネイル/ポスターのURLを images/ 配下に置き換えたメタデータを作る。
     *
     * \return  作成したメタデータ。対象が無いか失敗した場合は null。
     *
     */
    public final JSONObject buildMetadata() {
        // SUMMARY: metadata
        if (null == this.metadata) {
            return null;
        }
        // title is set from metadata here even when the method later returns null, and callers
        // read it through the title field.
        this.title = this.metadata.optString("title");
        Locale locale = Locale.getDefault();
        String languageCode = locale.getLanguage();
        // A non-empty entry under the default locale's language code overrides the plain title;
        // for example, the ja entry is used when the device language is ja. A missing or empty
        // entry falls back to title.
        JSONObject titleI18n = this.metadata.optJSONObject("title~i18n");
        if (null != titleI18n) {
            String item = titleI18n.optString(languageCode);
            if(!TextUtils.isEmpty(item)) {
                title = titleI18n.optString(languageCode);
            }
        }
        String thumbnailUrl = this.metadata.optString("thumbnail_url");
        String posterUrl = this.metadata.optString("poster_url");

        // With neither URL there is nothing to relocate, so no metadata object is produced,
        // although title has already been set.
        if (TextUtils.isEmpty(thumbnailUrl) && TextUtils.isEmpty(posterUrl)) {
            return null;
        }

        // Only thumbnail_url and poster_url reach the output; title and all other metadata keys
        // are not copied.
        JSONObject metadata = new JSONObject();

        if (!TextUtils.isEmpty(thumbnailUrl)) {
            this.thumbnailParts = new String[2];
            this.thumbnailParts[0] = thumbnailUrl;
            Uri url = Uri.parse(thumbnailUrl);
            this.thumbnailParts[1] = url.getLastPathSegment();
            // Example: a URL with path /img/t.png and fragment v2 becomes images/t.png#v2, and
            // thumbnailParts becomes {original, "t.png"}. The query is dropped and the fragment is
            // kept.
            thumbnailUrl = "images/" + url.getLastPathSegment() + (null == url.getFragment() ? "" : "#" + url.getFragment());
            try {
                metadata.put("thumbnail_url", thumbnailUrl);
            } catch (JSONException e) {
                e.printStackTrace();

                this.thumbnailParts = null;
                // A failure here returns null before the poster is handled, so posterParts stays
                // null.
                return null;
            }
        }

        if (!TextUtils.isEmpty(posterUrl)) {
            this.posterParts = new String[2];
            this.posterParts[0] = posterUrl;
            Uri url = Uri.parse(posterUrl);
            this.posterParts[1] = url.getLastPathSegment();
            posterUrl = "images/" + url.getLastPathSegment() + (null == url.getFragment() ? "" : "#" + url.getFragment());
            try {
                metadata.put("poster_url", posterUrl);
            } catch (JSONException e) {
                e.printStackTrace();

                this.posterParts = null;
                return null;
            }
        }

        return metadata;
    }

    /**
     * Returns root indented by two spaces, or "" when root is null or serialization fails.
     */
    public String toPrettyString() {
        if (null == root) {
            return "";
        }

        String ret = "";
        try {
            ret = root.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*!
     * \~english
     * \brief   reads the whole content of a file as a string.
     *
     * \param  [in]     path is the file path.
     *
     * \return  the content is returned, or null if it could not be read.
     *
     * \~japanese
     * \brief   ファイルの内容を文字列として読み込む。
     *
     * \param  [in]     path はファイルのパス。
     *
     * \return  読み込んだ内容を返す。読めなかった場合は null。
     *
     */
    public final String readFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream fileIO = new FileInputStream(file);
            // Reads as many bytes as available() reports in a single read call and decodes them
            // with the platform default charset. A missing file or any exception gives null.
            int size = fileIO.available();
            byte [] data = new byte [size];
            fileIO.read(data, 0, size);
            fileIO.close();

            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Round-trips through text so the object is parsed by the same rules as parseSource; obj must
     * not be null.
     */
    public boolean parseJsonObject(JSONObject obj) {
        return parseSource(obj.toString());
    }

    /**
     * Replaces root with a new object holding only the recognized keys from text, and points the
     * matching fields at those objects. Fields whose keys are absent from text keep their earlier
     * values. Null text, text that is not a JSON object, or a recognized value that cannot be read
     * as its expected type make it return false.
     */
    public boolean parseSource(String text) {
        if (null == text) {
            return false;
        }

        this.defaultUrls = new ArrayList<>();

        try {
            root = new JSONObject();

            //JSONは中括弧で囲まれているから大丈夫、JSONObjectの形式に変換する
            JSONObject mainObj = new JSONObject(text);

            // Manifestに書かれているキーの存在を元に各JSONに変換
            //(そのまま.put()するとjson組み立て用の空ノードができる)
            Iterator<String> keys = mainObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                switch (key) {
                    case "$schema": {
                        // The schema value is kept in schemaUrl but is not copied into root, so
                        // root never carries $schema from this method.
                        this.schemaUrl = mainObj.optString("$schema");
                        if (!"http://schema.example/media/parcel/180712/schema#embeddedCastle".equals(this.schemaUrl)
                            && "http://schema.example/media/parcel/180712/schema#generalCastle".equals(this.schemaUrl)
                            && "http://schema.example/media/parcel/180712/schema#renewedCastle".equals(this.schemaUrl)) {
                            this.schemaUrl = null;
                            return false;
                        }
                    } break;
                    case "media_url": {
                        // A top-level media_url is wrapped as a one-element media_sources list,
                        // but only while no list exists yet. The assignment inside the condition
                        // records mediaUrl even when a list already exists.
                        if (null == this.mediaSources && !TextUtils.isEmpty(this.mediaUrl = mainObj.optString(key))) {
                            JSONObject source = new JSONObject();
                            source.putOpt("media_url", this.mediaUrl);
                            this.mediaSources = new JSONArray();
                            this.mediaSources.put(source);
                            root.put("media_sources", this.mediaSources);
                        }
                    } break;
                    case "media_sources": {
                        // media_sources wins over a top-level media_url in either key order: if an
                        // earlier media_url built a list, that list is dropped first.
                        if(null != this.mediaSources && !TextUtils.isEmpty(this.mediaUrl)) {
                            this.root.remove(key);
                            this.mediaSources = null;
                            this.mediaUrl = "";
                        }
                        // Each structured key accepts either the JSON value itself or a string
                        // containing its JSON text. Example: a metadata value of
                        // "{\"title\":\"A\"}" is read like {"title":"A"}. Any other value throws
                        // JSONException and the parse returns false.
                        this.mediaSources = mainObj.optJSONArray(key);
                        if (this.mediaSources == null) {
                            String item = mainObj.optString(key);
                            this.mediaSources = new JSONArray(item);
                        }
                        // root receives the same object the field holds, which is what lets later
                        // edits through the field reach root.
                        root.putOpt(key, mediaSources);
                    } break;
                    case "metadata": {
                        metadata = mainObj.optJSONObject(key);
                        if (metadata == null) {
                            String item = mainObj.optString(key);
                            metadata = new JSONObject(item);
                        }
                        root.putOpt(key, metadata);
                    } break;
                    case "heartbeat": {
                        heartbeat = mainObj.optJSONObject(key);
                        if (heartbeat == null) {
                            String item = mainObj.optString(key);
                            heartbeat = new JSONObject(item);
                        }
                        root.put(key, heartbeat);
                    } break;
                    case "extra": {
                        extra = mainObj.optJSONObject(key);
                        if (extra == null) {
                            String item = mainObj.optString(key);
                            extra = new JSONObject(item);
                        }
                        root.put(key, extra);
                    } break;
                    case "default_urls": {
                        // Entries are read with optString, so non-string items become their text
                        // form. default_urls is not added to root.
                        JSONArray urls = mainObj.optJSONArray(key);
                        if(urls == null) {
                            urls = new JSONArray(mainObj.optString(key));
                        }
                        int ctrUrls = urls.length();
                        for (int idx=0; idx<ctrUrls; idx++) {
                            defaultUrls.add(urls.optString(idx));
                        }
                    } break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends mediaSource unless destination already has an entry with the same media_url, the
     * same platforms text and the same identity text. A missing platforms or identity compares as
     * "". The comparison is on serialized JSON, so element and key order matter. Every element of
     * destination must be a JSON object.
     */
    public final void addSourceIfAbsent(JSONArray destination, JSONObject mediaSource) {
        String sourceUrl = mediaSource.optString("media_url");
        JSONArray platforms = mediaSource.optJSONArray("platforms");
        String platformsStr = (null != platforms)? platforms.toString() : "";
        JSONObject identity = mediaSource.optJSONObject("identity");
        String identityStr = (null != identity)? identity.toString() : "";
        int i = 0;
        int len = destination.length();
        for(; i < len; i++) {
            JSONObject child = destination.optJSONObject(i);
            String url = child.optString("media_url");
            JSONArray pl = child.optJSONArray("platforms");
            String plStr = (null != pl)? pl.toString() : "";
            JSONObject id = child.optJSONObject("identity");
            String idStr = (null != id)? id.toString() : "";
            if(url.equals(sourceUrl) &&
                    plStr.equals(platformsStr) &&
                    idStr.equals(identityStr)) {
                break;
            }
        }
        // i reaches len only when no match was found, which includes an empty destination.
        if(i == len) {
            destination.put(mediaSource);
        }
    }

    /**
     * Folds another manifest into the current root; parseSource must have run first, otherwise it
     * returns false. Existing keys win for heartbeat, extra and metadata, while media_sources
     * entries are appended without any duplicate check.
     */
    public boolean mergeFrom(String text) {
        if(null == text) {
            return false;
        }
        if (null == this.root) {
            return false;
        }

        // The merged result carries no schema, so $schema and schemaUrl are cleared. defaultUrls
        // will hold only the merged text's list.
        this.root.remove("$schema");
        this.schemaUrl = null;
        this.defaultUrls = new ArrayList<>();

        try {
            JSONObject mainObj = new JSONObject(text);
            Iterator<String> keys = mainObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                switch (key) {
                    case "media_url": {
                        if (null == this.mediaSources && !TextUtils.isEmpty(this.mediaUrl = mainObj.optString(key))) {
                            JSONObject source = new JSONObject();
                            source.putOpt("media_url", this.mediaUrl);
                            this.mediaSources = new JSONArray();
                            this.mediaSources.put(source);
                            root.put("media_sources", this.mediaSources);
                        }
                    } break;
                    case "media_sources": {
                        // A list that was built from a top-level media_url is dropped before real
                        // entries are appended.
                        if(null != this.mediaSources && !TextUtils.isEmpty(this.mediaUrl)) {
                            this.root.remove(key);
                            this.mediaSources = null;
                            this.mediaUrl = "";
                        }
                        JSONArray children = mainObj.optJSONArray(key);
                        if (null != children) {
                            if (null == this.mediaSources) {
                                this.mediaSources = new JSONArray();
                            }
                            int ctrChildren = children.length();
                            for (int idx = 0; idx < ctrChildren; idx++) {
                                // Entries go after any existing ones, in order. Unlike
                                // parseSource, a media_sources value given as a string adds
                                // nothing here.
                                this.mediaSources.put(children.opt(idx));
                            }
                        }
                        // put with a null value removes the key, so root loses media_sources when
                        // no list exists.
                        root.put(key, mediaSources);
                    } break;
                    case "metadata": {
                        JSONObject children = mainObj.optJSONObject(key);
                        mergeMetadata(children);
                        // mergeMetadata may have created metadata fresh, so it is stored in root
                        // again here.
                        root.put(key, metadata);
                    } break;
                    case "heartbeat": {
                        JSONObject children = mainObj.optJSONObject(key);
                        if (null != children) {
                            if (null == this.heartbeat) {
                                this.heartbeat = new JSONObject();
                            }
                            Iterator<String> subkeys = children.keys();
                            while (subkeys.hasNext()) {
                                String subkey = subkeys.next();
                                // Subkeys already present keep their value, and only new ones are
                                // copied, so the first manifest wins on conflicts. Example:
                                // {"interval":30} merged with {"interval":60,"url":"u"} becomes
                                // {"interval":30,"url":"u"}.
                                if (this.heartbeat.opt(subkey) == null) {
                                    try {
                                        this.heartbeat.put(subkey, children.opt(subkey));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        root.put(key, heartbeat);
                    }break;
                    case "extra": {
                        JSONObject children = mainObj.optJSONObject(key);
                        if (null != children) {
                            if (null == this.extra) {
                                this.extra = new JSONObject();
                            }
                            Iterator<String> subkeys = children.keys();
                            while (subkeys.hasNext()) {
                                String subkey = subkeys.next();
                                // extra follows the same first-wins rule as heartbeat.
                                if (this.extra.opt(subkey) == null) {
                                    try {
                                        this.extra.put(subkey, children.opt(subkey));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        root.put(key, extra);
                    } break;
                    case "default_urls": {
                        JSONArray urls = mainObj.optJSONArray(key);
                        if(urls == null) {
                            urls = new JSONArray(mainObj.optString(key));
                        }
                        int ctrUrls = urls.length();
                        for (int idx=0; idx<ctrUrls; idx++) {
                            defaultUrls.add(urls.optString(idx));
                        }
                    } break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds the keys of children that metadata lacks, creating metadata when it is null. transform
     * is merged one level deeper, selector by selector, with existing selectors winning. Example:
     * existing {"a":1} and incoming {"a":2,"b":3} give {"a":1,"b":3}.
     */
    public final void mergeMetadata(JSONObject children) {
        if (null == children) {
            return;
        }

        if (null == metadata) {
            metadata = new JSONObject();
        }

        Iterator<String> subkeys = children.keys();
        while (subkeys.hasNext()) {
            String subkey = subkeys.next();
            switch (subkey) {
                case "transform": {
                    JSONObject transform = children.optJSONObject(subkey);
                    // A transform value that is not an object is skipped rather than copied.
                    if (null == transform) {
                        continue;
                    }
                    JSONObject myTransform = metadata.optJSONObject("transform");
                    if (null == myTransform) {
                        myTransform = new JSONObject();
                        try {
                            metadata.put("transform", myTransform);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Iterator<String> selectors = transform.keys();
                    while (selectors.hasNext()) {
                        String selectorKey = selectors.next();
                        if (myTransform.opt(selectorKey) == null) {
                            try {
                                myTransform.put(selectorKey, transform.opt(selectorKey));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } break;
                default: {
                    if (this.metadata.opt(subkey) == null) {
                        try {
                            this.metadata.put(subkey, children.opt(subkey));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } break;
            }
        }
    }

    /**
     * Builds a normalized source: media_url, media_type and identity come from info, while the
     * license fields and platforms come from mediaSource. putOpt leaves out any key whose source
     * key is missing. Both arguments must be non-null.
     */
    public final JSONObject buildSourceEntry(JSONObject mediaSource, JSONObject info) {
        JSONObject convertedEntry = new JSONObject();
        try {
            convertedEntry.putOpt("media_url", info.has("media_url") ? info.optString("media_url") : null);
            convertedEntry.putOpt("media_type", info.has("media_type") ? info.optString("media_type") : null);
            convertedEntry.putOpt("license_url", mediaSource.has("license_url") ? mediaSource.optString("license_url") : null);
            convertedEntry.putOpt("license_url_expires_at", mediaSource.has("license_url_expires_at") ? mediaSource.optString("license_url_expires_at") : null);
            convertedEntry.putOpt("license_retake_url", mediaSource.has("license_retake_url") ? mediaSource.optString("license_retake_url") : null);
            JSONArray platforms = mediaSource.optJSONArray("platforms");
            if (null != platforms) {
                String key;
                ArrayList<String> tmp = new ArrayList<>();
                int num = platforms.length();
                for (int a = 0; a < num; a++) {
                    key = platforms.optString(a);
                    if (!TextUtils.isEmpty(key)) {
                        tmp.add(key);
                    }
                }
                // Empty names are dropped and the rest sorted, so ["iOS", "", "Android"] becomes
                // ["Android", "iOS"]. Entries that differ only in platform order then serialize
                // alike for addSourceIfAbsent.
                Collections.sort(tmp);
                JSONArray ordered = new JSONArray();
                for(String item : tmp) {
                    ordered.put(item);
                }
                convertedEntry.put("platforms", ordered);
            }
            JSONObject identity = info.optJSONObject("identity");
            if (null != identity) {
                JSONObject organized = new JSONObject();
                // vendor_id and stock_id are always written, as "" when missing; revision is
                // written only when present.
                organized.put("vendor_id", identity.optString("vendor_id"));
                organized.put("stock_id", identity.optString("stock_id"));
                organized.putOpt("revision", identity.has("revision") ? identity.optString("revision") : null);
                convertedEntry.put("identity", organized);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return convertedEntry;
    }

    /**
     * Serializes obj with a two-space indent in the platform default charset and overwrites the
     * file at path. Returns false for null obj, a serialization error, or any write error.
     */
    public final boolean writeFile(JSONObject obj, String path) {
        if(null == obj) {
            return false;
        }

        byte [] bytes = null;
        try {
            String text = obj.toString(2);
            bytes = text.getBytes();
        } catch (JSONException e) {
            e.printStackTrace();

            return false;
        }

        try {
            FileOutputStream output = new FileOutputStream(path);
            output.write(bytes);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        return true;
    }

    /**
     * Writes the current media_sources and metadata, which reflect parsing and merging rather than
     * generateParcel's output. The file gets the generalCastle $schema, or the compat notice when
     * exactly one true argument is passed. Null fields are left out by putOpt, and the call fails
     * when root is null.
     */
    public boolean saveParcel(String path, boolean... compatLayout) {
        boolean result = false;

        do {
            if (null == this.root) {
                break;
            }
            JSONObject output;
            try {
                output = new JSONObject();
                if (1 == compatLayout.length && compatLayout[0]) {
                    output.put("_wsdcf_compat_attention", "do not modify this file because it was generated automatically, so all your changes will be lost the next time the file is generated.");
                } else {
                    output.put("$schema", "http://schema.example/media/parcel/180712/schema#generalCastle");
                }
                output.putOpt("media_sources", this.mediaSources);
                output.putOpt("metadata", metadata);
            } catch (JSONException e) {
                e.printStackTrace();

                break;
            }

            result = this.writeFile(output, path);
        } while(false);

        return result;
    }
}
