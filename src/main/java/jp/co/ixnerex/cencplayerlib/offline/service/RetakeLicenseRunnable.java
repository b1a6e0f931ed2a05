/*
 * Renews offline license data for downloaded parcels against the media sources of a configured
 * manifest. execute checks the network, then loadParcel confirms the manifest has sources. Next,
 * renewLicenses walks each parcel directory, merges its castle files with matching manifest
 * sources into a renewed.json, puts that file first in the parcel's castle list and queues one row
 * per parcel in the retake table. updateLicenses then reads those rows, acquires a license for
 * each and writes the result to the license table. The retake table is the only state passed
 * between the two phases, so renewLicenses must run before updateLicenses within one execute call.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

import app.player.MediaManifest;

import app.offline.DownloadState;
import app.offline.DownloadStateManager;
import app.offline.DownloadUtils;
import app.offline.OfflineDbHelper;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtils;
import app.offline.ParcelDocument;
import app.offline.ResourceStrings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs through Runner.run, so each execution is counted in Runner.runningCount while execute is in
 * progress.
 */
public class RetakeLicenseRunnable extends Runner {

    /**
     * Built from the PlayerConfig in the constructor; its mediaSources are what on-disk castles
     * are matched against, and loadParcel requires at least one of them.
     */
    public MediaManifest manifest;
    public Context context;
    /**
     * Writable handle from the OfflineDbHelper singleton, used for both the retake work table and
     * the license table.
     */
    public SQLiteDatabase database;

    public RetakeLicenseRunnable(Context context, PlayerConfig config) {
        super();
        this.manifest = config.toManifest();
        this.context = context;
        this.database = OfflineDbHelper.getInstance(context).getWritableDatabase();
    }

    @Override
    public void execute() {
        // 0 means the network check passed; 1 and 2 record which failure message was broadcast,
        // and any non-zero value ends the run before anything is read from disk.
        int code = 0;
        String message = null;
        try {
            // Clears rows left from an earlier run so that updateLicenses only processes parcels
            // queued during this run.
            database.execSQL("delete from retake");
            //
            // Check network
            //
            int type = OfflineUtils.getNetworkType(context);
            // Network type 1 is treated as no connection at all.
            if (1 == type) {
                showMessage("message_error_no_network");
                code = 1;
            } else {
                // When mobile data is disallowed by the download settings, any network type other
                // than 3 is refused with the no-Wi-Fi message.
                if (!DownloadUtils.isMobileNetworkAllowed(context) &&
                        3 != type) {
                    showMessage("message_error_no_wifi");
                    code = 2;
                } else {
                    code = 0;
                }
            }
            if (0 != code) {
                return;
            }
            //
            // Load parcel json
            //
            if (!loadParcel()) {
                // loadParcel has already logged and broadcast its own error, so nothing more is
                // reported here.
                return;
            }
            //
            // Write renewed castles and collect the licenses to retake
            //
            renewLicenses();
            //
            // Acquire offline licenses and update the license table
            //
            updateLicenses();
            // All succeeded
            database.execSQL("delete from retake");
            // Reached only when both phases returned without throwing, just after the retake table
            // has been emptied again so a finished run leaves no queued rows.
            showMessage("message_retake_license_done");

        } catch (Exception e) {
            e.printStackTrace();
            // String concatenation turns a null localized message into the text null, so the
            // logged entry is never a null reference.
            message = "" + e.getLocalizedMessage();
            DownloadState.logs.add(message);
            showMessage("message_system_error");
        }
    }

    /**
     * Broadcasts a message key through DownloadStateManager; exactly one extra int is forwarded,
     * while zero extras, or two or more, send the key alone.
     */
    public final void showMessage(String message, int... others) {
        if (1 == others.length) {
            DownloadStateManager.instance.sendBroadcast(context, true, message, others[0]);
        } else {
            DownloadStateManager.instance.sendBroadcast(context, true, message);
        }
    }

    /**
     * Returns true only when the configured manifest's pretty-printed JSON parses again into a
     * fresh MediaManifest and the configured manifest holds at least one media source. Otherwise
     * it logs the API error text and broadcasts a system error. The fresh instance serves only as
     * the parse check.
     */
    public final boolean loadParcel() {
        MediaManifest manifest = new MediaManifest();
        if (manifest.parseSource(this.manifest.toPrettyString())) {
            JSONArray mediaSources = this.manifest.mediaSources;
            if (null != mediaSources && 0 != mediaSources.length()) {
                return true;
            }
        }
        StringBuilder builder = new StringBuilder("");
        String message = ResourceStrings.appendString(context, R.string.offline_error_api_error, builder);
        DownloadState.logs.add(message);
        showMessage("message_system_error");
        return false;
    }

    /**
     * Scans every parcel directory and queues one retake row for each parcel whose castles all
     * exist, whose merge yields at least one source and whose files are written. A failing step
     * skips just that parcel with continue, except that a JSONException from the probe step
     * propagates to execute.
     */
    public final void renewLicenses() throws JSONException {
        boolean b = OfflineUtils.isStorageAvailable(context);
        // Offline directory index 0 is always scanned; index 1 is added only when
        // isStorageAvailable returns true, so the loop runs once or twice.
        for (int i = 0; i <= (b ? 1 : 0); i++) {
            String directory = OfflineContentUtils.getOfflineDirectory(context, i);
            File parent = new File(directory);
            if (!parent.isDirectory()) {
                continue;
            }
            for (File file : parent.listFiles()) {
                // Only subdirectories are parcels; each must load as a ParcelDocument with a
                // stable schema or it is skipped.
                if (!file.isDirectory()) {
                    continue;
                }
                // Load parcel.json
                String path = new StringBuilder(directory).append("/").append(file.getName()).toString();
                ParcelDocument document = new ParcelDocument();
                if (!document.load(path) || !document.isStableSchema()) {
                    continue;
                }
                // Castle files of the parcel; every one of them must exist.
                JSONArray castles = document.pmparcel.optJSONArray("castles");
                // Stays null, which skips the parcel, when castles is absent, when a name is empty
                // or when a named file is missing; both break forms below leave it null.
                String[] strings = null;
                OUTER:
                if (null != castles) {
                    strings = new String[castles.length()];
                    for (int k = 0; k < strings.length; k++) {
                        String name = castles.optString(k);
                        if (!TextUtils.isEmpty(name)) {
                            strings[k] = path + "/" + name;
                            File file1 = new File(strings[k]);
                            if (!file1.exists()) {
                                strings = null;
                                // Leaves the whole labeled if, not only the inner loop.
                                break OUTER;
                            }
                        } else {
                            strings = null;
                            break;
                        }
                    }
                }
                if (null == strings) {
                    continue;
                }
                //
                // Merge the castles with the media sources of the current manifest.
                //
                String[] renews = new String[strings.length];
                for (int k = 0; k < renews.length; k++) {
                    renews[k] = manifest.readFile(strings[k]);
                }
                MediaManifest renew = null;
                // Any break RENEW leaves renew null, and the parcel is then skipped.
                RENEW:
                if (null != manifest.root) {
                    MediaManifest temp = new MediaManifest();
                    JSONArray renewedSources = null;
                    for (int k = 0; k < renews.length; k++) {
                        String json = renews[k];
                        MediaManifest castle = new MediaManifest();
                        castle.parseSource(json);
                        // Only the first castle whose schema is the renewed-castle URL supplies
                        // renewedSources; later renewed castles are still merged but not copied.
                        if ("http://schema.ixnerex.co.jp/media/parcel/180712/schema#renewedCastle".equals(castle.schemaUrl)
                                && null == renewedSources) {
                            renewedSources = castle.mediaSources;
                        }
                        // The first castle initialises temp by parsing and each later castle is
                        // merged into it; a failure at either step abandons this parcel.
                        if (null == temp.root ? !temp.parseSource(json) : !temp.mergeFrom(json)) {
                            break RENEW;
                        }
                    }
                    JSONArray castleSources = temp.mediaSources;
                    JSONArray contents = manifest.mediaSources;
                    JSONArray array = null;
                    int count = castleSources.length();
                    // Pairs every castle source with every manifest source of the same identity,
                    // so one castle source can yield several merged entries; addSourceIfAbsent
                    // keeps repeated entries out of array.
                    for (int k1 = 0; k1 < count; k1++) {
                        try {
                            JSONObject content = castleSources.getJSONObject(k1);
                            JSONObject identity = content.optJSONObject("identity");
                            if (null == identity) {
                                continue;
                            }
                            // The identity key joins vendor_id and stock_id with an underscore,
                            // for example vendor v1 and stock s9 give v1_s9; a missing field
                            // contributes an empty string.
                            String ccid = identity.optString("vendor_id") + "_" + identity.optString("stock_id");
                            String revision = identity.optString("revision");
                            int count1 = contents.length();
                            for (int k2 = 0; k2 < count1; k2++) {
                                JSONObject src = contents.getJSONObject(k2);
                                JSONObject identity1 = src.optJSONObject("identity");
                                if (null == identity1) {
                                    continue;
                                }
                                String ccid1 = identity1.optString("vendor_id") + "_" + identity1.optString("stock_id");
                                // A manifest source with no revision key matches any castle
                                // revision; one that has a revision must equal the castle's
                                // exactly, so revision 2 matches only castle revision 2.
                                String revision1 = identity1.has("revision") ?
                                        identity1.optString("revision") : null;
                                if (ccid1.equals(ccid) &&
                                        (null == revision1 || revision1.equals(revision))) {
                                    // A null merged entry is dropped without failing the parcel.
                                    JSONObject merged = manifest.buildSourceEntry(src, content);
                                    if (null != merged) {
                                        if (null == array) {
                                            array = new JSONArray();
                                        }
                                        manifest.addSourceIfAbsent(array, merged);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed entry discards everything gathered so far, so a parcel
                            // is never renewed from partial matches.
                            array = null;
                            break;
                        }
                    }
                    // No matches at all, or a JSON error above, skips this parcel.
                    if (null == array) {
                        break RENEW;
                    }
                    // Keep the sources of an already renewed castle.
                    if (null != renewedSources) {
                        int count2 = renewedSources.length();
                        for (int k3 = 0; k3 < count2; k3++) {
                            JSONObject source = renewedSources.optJSONObject(k3);
                            // Copies only the listed fields, so other keys of the renewed source
                            // are not carried over; putOpt leaves out any field whose value is
                            // absent.
                            JSONObject copy = new JSONObject();
                            try {
                                copy.putOpt("media_url", source.opt("media_url"));
                                copy.putOpt("media_type", source.opt("media_type"));
                                copy.putOpt("license_url", source.opt("license_url"));
                                copy.putOpt("license_url_expires_at", source.opt("license_url_expires_at"));
                                copy.putOpt("license_retake_url", source.opt("license_retake_url"));
                                JSONArray platforms = source.optJSONArray("platforms");
                                if (null != platforms) {
                                    ArrayList<String> platformList = new ArrayList<>();
                                    int count3 = platforms.length();
                                    for (int m = 0; m < count3; m++) {
                                        String platform = platforms.optString(m);
                                        if (!TextUtils.isEmpty(platform)) {
                                            platformList.add(platform);
                                        }
                                    }
                                    // Empty platform names are dropped and the rest sorted, for
                                    // example ios, empty, android becomes android, ios.
                                    Collections.sort(platformList);
                                    JSONArray array1 = new JSONArray();
                                    for (String item : platformList) {
                                        array1.put(item);
                                    }
                                    copy.put("platforms", array1);
                                }
                                JSONObject identity = source.optJSONObject("identity");
                                if (null != identity) {
                                    JSONObject identityCopy = new JSONObject();
                                    identityCopy.putOpt("vendor_id", identity.opt("vendor_id"));
                                    identityCopy.putOpt("stock_id", identity.opt("stock_id"));
                                    identityCopy.putOpt("revision", identity.opt("revision"));
                                    copy.put("identity", identityCopy);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A failure while copying abandons the whole parcel, not just this
                                // one source.
                                break RENEW;
                            }
                            manifest.addSourceIfAbsent(array, copy);
                        }
                    }
                    // The renewed manifest carries only the schema URL and the merged
                    // media_sources array.
                    renew = new MediaManifest();
                    renew.root = new JSONObject();
                    try {
                        renew.schemaUrl = "http://schema.ixnerex.co.jp/media/parcel/180712/schema#renewedCastle";
                        renew.root.put("$schema", "http://schema.ixnerex.co.jp/media/parcel/180712/schema#renewedCastle");
                        renew.mediaSources = array;
                        renew.root.put("media_sources", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        renew = null;
                    }
                }
                if (null == renew) {
                    continue;
                }
                // Save renewed.json
                String RENEWED_PARCEL_FILE = "renewed.json";
                // The renewed file is written inside the parcel directory, next to the parcel's
                // castle files.
                String renewedPath = path + "/" + RENEWED_PARCEL_FILE;
                boolean saved = false;
                SAVE:
                if (null != renew.root) {
                    JSONObject root;
                    try {
                        root = new JSONObject();
                        root.put("$schema", "http://schema.ixnerex.co.jp/media/parcel/180712/schema#renewedCastle");
                        root.putOpt("media_sources", renew.mediaSources);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break SAVE;
                    }
                    // saved stays false on a JSON error or a failed write, and the parcel is then
                    // skipped before its castle list is touched.
                    saved = renew.writeFile(root, renewedPath);
                }
                if (!saved) {
                    continue;
                }
                //
                // Overwrite castle definition into parcel.json
                //
                boolean updated = false;
                // Rebuilds the castle list from the parcel document; an empty name, missing file,
                // unparsable file or castle without a schema breaks out before the document is
                // modified, leaving updated false.
                TYPE_PARCEL_CASTLES:
                {
                    JSONArray castles1 = document.pmparcel.optJSONArray("castles");
                    if (null == castles1 || 0 == castles1.length()) {
                        break TYPE_PARCEL_CASTLES;
                    }
                    JSONArray array = new JSONArray();
                    String[] castles2 = new String[castles1.length()];
                    for (int k = 0; k < castles2.length; k++) {
                        String name = castles1.optString(k);
                        if (TextUtils.isEmpty(name)) {
                            break TYPE_PARCEL_CASTLES;
                        }
                        castles2[k] = document.path + "/" + name;
                        if (!new File(castles2[k]).exists()) {
                            break TYPE_PARCEL_CASTLES;
                        }
                        MediaManifest manifest1 = new MediaManifest();
                        String json1 = manifest1.readFile(castles2[k]);
                        if (null == json1 || !manifest1.parseSource(json1)) {
                            break TYPE_PARCEL_CASTLES;
                        }
                        String scheme = manifest1.schemaUrl;
                        if (TextUtils.isEmpty(scheme)) {
                            break TYPE_PARCEL_CASTLES;
                        }
                        // renewed.json goes first unless the first castle is already a renewed one.
                        if (0 == k && !scheme.equals("http://schema.ixnerex.co.jp/media/parcel/180712/schema#renewedCastle")) {
                            array.put(RENEWED_PARCEL_FILE);
                        }
                        array.put(name);
                    }
                    try {
                        // The old castles key is removed before the new array is put.
                        document.pmparcel.remove("castles");
                        document.pmparcel.put("castles", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break TYPE_PARCEL_CASTLES;
                    }
                    // updated is true only if the document is saved back to its own path.
                    updated = document.save(document.path);
                }
                if (!updated) {
                    continue;
                }
                //
                // Probe parcel
                //
                MediaManifest manifest1 = new MediaManifest();
                // The probe filters the renewed manifest's sources with argument 1 and uses only
                // the first source that remains.
                if (manifest1.filterSources(new String[]{renew.toPrettyString()}, 1) &&
                        null != manifest1.mediaSources &&
                        0 != manifest1.mediaSources.length()) {
                    String url = manifest1.mediaSources.getJSONObject(0).optString("media_url");
                    // license_url
                    String retakeUrl = manifest1.mediaSources.getJSONObject(0).optString("license_url");
                    // identity
                    JSONObject identity = manifest1.mediaSources.getJSONObject(0).optJSONObject("identity");
                    if (null != identity) {
                        String vendor = identity.optString("vendor_id");
                        String stockId = identity.optString("stock_id");
                        String ccid = vendor + "_" + stockId;
                        String revision = identity.optString("revision");
                        boolean found = false;
                        // The parcel is queued only if the configured manifest has a source with
                        // the same license_url, the same vendor_stock key and a compatible
                        // revision, using the same revision rule as the merge above.
                        for (int k = 0; k < this.manifest.mediaSources.length(); k++) {
                            String value1 = this.manifest.mediaSources.getJSONObject(k).optString("license_url");
                            JSONObject identity1 = this.manifest.mediaSources.getJSONObject(k).optJSONObject("identity");
                            if (null != identity1) {
                                String value2 = identity1.optString("vendor_id");
                                String value3 = identity1.optString("stock_id");
                                String value4 = value2 + "_" + value3;
                                String revision2 = identity1.has("revision")
                                        ? identity1.optString("revision") : null;
                                if (value1.equals(retakeUrl) &&
                                        value4.equals(ccid) &&
                                        (null == revision2 || revision2.equals(revision))) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) {
                            // media_url_path joins the parcel directory and the probed source's
                            // media_url, for example parcel directory d/p and media_url m.mpd give
                            // d/p/m.mpd.
                            database.execSQL("replace into retake(universal_name, revision, license_url, media_url_path) values(?, ?, ?, ?)", new String[]{ccid, revision, retakeUrl, path + "/" + url});
                        }
                    }
                }
            }
        }
    }

    /**
     * Processes each row queued by renewLicenses and requests a license using the row's media path
     * and license URL. When acquisition returns null, a license row is still written, carrying
     * only the update date.
     */
    public final void updateLicenses() {
        Cursor cursor = database.rawQuery("select universal_name, revision, license_url, media_url_path from retake", new String[0]);
        while (cursor.moveToNext()) {
            String universalName = cursor.getString(0);
            String revision = cursor.getString(1);
            String licenseUrl = cursor.getString(2);
            String mediaUrlPath = cursor.getString(3);
            // The returned Base64 value is stored as keyset_id and is also passed on to query the
            // remaining time.
            String deviceIdBase64 = OfflineLicenseUtils.acquireLicenseBase64(context, mediaUrlPath, licenseUrl);
            if (null == deviceIdBase64) {
                // No license acquired: only the update date is recorded.
                database.execSQL("replace into license(universal_name, revision, update_date) values(?, ?, ?);",
                        new String[]{universalName, revision, OfflineUtils.formatDateTime(new Date())});
                continue;
            } else {
                // The pair's first value is written to remaining_time and its second to
                // purchase_time.
                Pair<Long, Long> pair = OfflineLicenseUtils.getLicenseRemainingSec(context, licenseUrl, deviceIdBase64);

                //日時、残り時間、最大購入時間をＤＢ保存。
                Date now = new Date();
                // licensed_date and update_date are both formatted from the single now value, so
                // the two columns agree for this row.
                database.execSQL("replace into license(universal_name, revision, keyset_id, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?, ?);",
                        new String[]{
                                universalName,
                                revision,
                                deviceIdBase64,
                                OfflineUtils.formatDateTime(now),
                                String.valueOf(pair.first),
                                String.valueOf(pair.second),
                                OfflineUtils.formatDateTime(now)});
            }
        }
        cursor.close();
    }

}
