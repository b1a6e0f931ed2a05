/*
 * Loads a parcel directory's pmparcel.json, checks its schema and status, and can write it back.
 * From the "castles" file list it lazily reads two manifests: the license castle (type 1) and the
 * track castle (type 2). Each is cached in a field together with its single media source and its
 * metadata. A failure clears that group so the next call retries from disk. The getters call the
 * matching ensure method first, so load must succeed before any getter returns data.
 */
package app.offline;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.PathUtils;

/**
 * Not synchronized; all caching is done through plain public fields, so concurrent use needs
 * external locking.
 */
public class ParcelDocument {
	
	/**
	 * クリアされるまで読み込んだJSONデータを保持
	 */
	public JSONObject pmparcel = null, 
			licenseContent, licenseMediaSource, 
			trackMediaSource, trackContent;
	/**
	 * 読み込んだカースルのMANIFESTを格納
	 */
	public app.player.MediaManifest track_manifest, license_manifest;

	//  //pmparcel用///////////////////////
	public String path = null;
	public Date mtime = null;

	/**
	 * このオブジェクトにmanifestを読み込む
	 * @param path 自身の所属ディレクトリパス
	 * @return 読み込みに成功した場合true
	 */
	public boolean load(String path) {
		// path is set up front and reset to null on every failure, and the ensure methods treat a
		// null path as "not loaded".
		this.path = path;
		String pmparcelPath = PathUtils.concat(this.path, "/pmparcel.json");

		File pmparcelFile = new File(pmparcelPath);
		if (pmparcelFile.exists() == false) {
			this.path = null;
			return false;
		}

		this.mtime = new Date(pmparcelFile.lastModified());

		String manifest = "";

		try {
			FileInputStream fis = new FileInputStream(pmparcelFile);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes, 0, bytes.length);
			fis.close();
			// The bytes are decoded with the platform default charset, and the buffer size comes
			// from available() with a single read call.
			manifest = new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			this.path = null;
			return false;
		}

		try {
			this.pmparcel = new JSONObject(manifest);

			// Only keys that are present are validated. A file without $schema, status or castles
			// still loads, while {"status":"draft"} fails. Missing castles is caught later when
			// loadCastle finds no array.
			Iterator i = this.pmparcel.keys();
			while (i.hasNext()) {
				String key = (String) i.next();

				switch (key) {
					case "$schema":
						if (!"http://schema.ixnerex.co.jp/media/parcel/180712/schema#".equals(this.pmparcel.getString(key))) {
							this.path = null;
							return false;
						}
						break;
					case "status":
						if (!"stable".equals(this.pmparcel.getString(key)) && !"in_progress".equals(this.pmparcel.getString(key))) {
							this.path = null;
							return false;
						}
						break;
					case "castles":
						// getJSONArray throws JSONException when the value is not an array, which
						// the catch below turns into false.
						if (this.pmparcel.getJSONArray(key) == null) {
							this.path = null;
							return false;
						}
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			this.path = null;
			return false;
		}

		return true;
	}

	/**
	 * manifestのデータを保存
	 * @return 作成に成功した場合true
	 */
	public boolean save(String path) {
		// Writes only the parsed JSON, indented by two spaces, to the given directory; the path
		// field and cached manifests are neither needed nor updated.
		if (this.pmparcel == null) return false;

		String pmparcelPath = PathUtils.concat(path, "/pmparcel.json");

		byte[] bytes;
		try {
			bytes = this.pmparcel.toString(2).getBytes();
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		try {
			FileOutputStream fos = new FileOutputStream(pmparcelPath);
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * カースルを読み込み
	 * @param type  1: ライセンス, 2: トラック
	 * @return 読み込んだ MANIFEST。失敗時 null。
	 */
	public app.player.MediaManifest loadCastle(int type) {
		// Each castle entry is resolved relative to the parcel directory, e.g. path "/d" and entry
		// "a.json" give "/d/a.json". All files are read, and filterSources keeps what matches
		// type; false from it yields null.
		if (this.path == null) return null;

		JSONArray castles = this.pmparcel.optJSONArray("castles");

		if (castles == null || castles.length() == 0) {
			return null;
		}

		String[] castlePaths = new String[castles.length()];

		for (int i = 0, j = castles.length(); i < j; i++) {
			castlePaths[i] = this.path + "/" + castles.optString(i);
		}

		app.player.MediaManifest mediaManifest = new app.player.MediaManifest();

		String[] trackManifests = new String[castlePaths.length];

		for (int i = 0; i < trackManifests.length; i++) {
			trackManifests[i] = mediaManifest.readFile(castlePaths[i]);
		}

		if (!mediaManifest.filterSources(trackManifests, type)) {
			return null;
		}

		return mediaManifest;
	}

	/**
	 * Accepts only a track manifest with exactly one media source. Zero, two or a non-object entry
	 * clears the whole track cache and returns false.
	 */
	public final boolean ensureMainSection() {
		if (!ensureTrkManifest()) return false;

		if (this.trackMediaSource != null) {
			return true;
		}

		JSONArray tracks = this.track_manifest.mediaSources;

		if (tracks == null || 1 != tracks.length()) {
			clearTrkManifest();
			return false;
		}

		this.trackMediaSource = tracks.optJSONObject(0);

		if (this.trackMediaSource ==  null) {
			clearTrkManifest();
			return false;
		}

		return true;
	}

	/**
	 * Can return true with trackContent still null when the manifest has no metadata, so callers
	 * must check the field themselves.
	 */
	public final boolean ensureTrackContent() {
		if (!ensureTrkManifest()) return false;

		if (this.trackContent != null) {
			return true;
		}

		this.trackContent = this.track_manifest.metadata;

		return true;
	}

	public final boolean ensureLicense() {
		if (!ensureLicManifest()) return false;

		if (this.licenseMediaSource != null) {
			return true;
		}

		JSONArray licenses = this.license_manifest.mediaSources;

		if (licenses == null || 1 != licenses.length()) {
			clearLicManifest();
			return false;
		}

		this.licenseMediaSource = licenses.optJSONObject(0);

		if (this.licenseMediaSource ==  null) {
			clearLicManifest();
			return false;
		}

		return true;
	}

	public final boolean ensureLicenseContent() {
		if (!ensureLicManifest()) return false;

		if (this.licenseContent != null) {
			return true;
		}

		this.licenseContent = this.license_manifest.metadata;

		return true;
	}

	public final void clearTrkManifest() {
		this.track_manifest = null;
		this.trackMediaSource = null;
		this.trackContent = null;
	}

	public final void clearLicManifest() {
		this.license_manifest = null;
		this.licenseMediaSource = null;
		this.licenseContent = null;
	}

	/**
	 * Returns the cached manifest when present; otherwise it reloads castle type 2 and clears the
	 * group on failure so a later call can retry.
	 */
	public final boolean ensureTrkManifest() {
		if (this.pmparcel == null || this.path == null) {
			clearTrkManifest();
			return false;
		}

		if (this.track_manifest != null) {
			return true;
		}

		this.track_manifest = loadCastle(2);

		if (this.track_manifest == null) {
			clearTrkManifest();
			return false;
		}

		return true;
	}

	public final boolean ensureLicManifest() {
		if (this.pmparcel == null || this.path == null) {
			clearLicManifest();
			return false;
		}

		if (this.license_manifest != null) {
			return true;
		}

		this.license_manifest = loadCastle(1);

		if (this.license_manifest == null) {
			clearLicManifest();
			return false;
		}

		return true;
	}

	/**
	 * 「メディア本体」コンテンツのメタデータ文字列を取得。
	 * contentName as "key~i18n"
	 * @param contentName メタデータのキー
	 * @return 選択していた言語の文字列。取得できなかった場合 null。
	 */
	public String getMetaString(String contentName) {
		// Missing keys give "" rather than null, because optString returns an empty string.
		if (!ensureTrackContent()) return null;

		if (this.trackContent == null) return null;
		String content = this.trackContent.optString(contentName);

		switch (contentName) {
			case "subtitle":
			case "content_description":
			case "title":
			case "content_vendor": {
				// Uses the two-letter language code, e.g. "ja", as the key inside "title~i18n". An
				// empty or missing localized value keeps the plain one.
				String locale = Locale.getDefault().getLanguage();
				JSONObject content_i18n = this.trackContent.optJSONObject(contentName + "~i18n");

				if (content_i18n != null && !TextUtils.isEmpty(content_i18n.optString(locale))) {
					content = content_i18n.optString(locale);
				}

				break;
			}
			case "thumbnail_url":
			case "poster_url":
				content = OfflineUtils.splitUrl(content)[0];

				if (content == null) {
					content = "";
				}

				break;
		}

		return content;
	}

	/**
	 * 「メディア本体」identityセクションのデータ文字列を取得。
	 * @param contentName 文字列のキー
	 * @return 取得した文字列。取得できなかった場合 null。
	 */
	public String getTrackIdentity(String contentName) {
		if (!hasIdentity()) return null;

		// The identity object is read from the license castle's media source; hasIdentity has
		// already loaded it and checked the object exists.
		return this.licenseMediaSource.optJSONObject("identity").optString(contentName);
	}

	/**
	 * ライセンス取得Urlを取得
	 * @return 「メディア本体」コンテンツのライセンス取得Url
	 */
	public String getLicenseUrl() {
		if (!ensureLicense()) return null;

		return this.licenseMediaSource.optString("license_url");
	}

	/**
	 * ライセンス取得Urlの可用期限を取得
	 * @return 「メディア本体」コンテンツのライセンス取得Url可用期限
	 */
	public Long getLicenseUrlExpiry() {
		if (!ensureLicense()) return null;

		String dateString = null;

		if (this.licenseMediaSource.has("license_url_expires_at")) {
			dateString = this.licenseMediaSource.optString("license_url_expires_at");
		}

		// dateString stays null when the key is absent, and that null is handed to
		// parseDateToMillis.
		return OfflineUtils.parseDateToMillis(dateString);
	}

	/**
	 * 「メディア本体」コンテンツのメディアURLを取得
	 **/
	public String getMediaUrl() {
		if (!ensureLicense()) return null;
		String mediaUrl = this.licenseMediaSource.optString("media_url");

		return TextUtils.isEmpty(mediaUrl) ? "" : mediaUrl;
	}


	/**
	 * メディアのタイプを取得
	 */
	public String getMediaType() {
		if (!ensureLicense()) return null;
		return this.licenseMediaSource.optString("media_type");
	}

	/**
	 * identityセクションがあるかを返す
	 */
	public boolean hasIdentity() {
		if (!ensureLicense()) return false;
		return this.licenseMediaSource.optJSONObject("identity") != null;
	}

	/**
	 * ライセンスカースルのメタデータ文字列を取得。
	 * contentName as "key~i18n"
	 * @param contentName メタデータのキー
	 * @return 選択していた言語の文字列。取得できなかった場合 null。
	 */
	public String getContentString(String contentName) {
		if (!ensureLicenseContent()) return null;

		if (licenseContent == null) return null;
		String content = licenseContent.optString(contentName);

		switch (contentName) {
			case "subtitle":
			case "content_description":
			case "title":
			case "content_vendor": {
				String locale = Locale.getDefault().getLanguage();
				JSONObject content_i18n = licenseContent.optJSONObject(contentName + "~i18n");

				if (content_i18n != null && !TextUtils.isEmpty(content_i18n.optString(locale))) {
					content = content_i18n.optString(locale);
				}

				break;
			}
			case "thumbnail_url":
			case "poster_url":
				content = OfflineUtils.splitUrl(content)[0];

				if (content == null) {
					content = "";
				}

				break;
		}

		return content;
	}

	/**
	 * ライセンス再取得Urlを取得
	 * @return 「メディア本体」コンテンツのライセンス再取得Url
	 */
	public String getLicenseRetakeUrl() {
		if (!ensureLicense()) return null;

		return this.licenseMediaSource.optString("license_retake_url");
	}

	/**
	 * 「メディア本体」適合性判定
	 */
	public boolean isStableSchema() {
		try {
			// Stricter than load: both keys must exist, and the status must be "stable", so
			// "in_progress" parcels return false here.
			return "http://schema.ixnerex.co.jp/media/parcel/180712/schema#".equals(
					this.pmparcel.getString("$schema"))
					&& "stable".equals(this.pmparcel.getString("status"));
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 相対パスの動画が含まれているか
	 * @return 含まれている場合true
	 */
	public boolean isRelativeVideoPath() {
		try {
			// getMediaUrl returns null when the license cannot be loaded; the resulting exception
			// is caught and reported as false.
			return getMediaUrl().contains("../../../video/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
