/*
 * Prepares one offline download so that a later download stage can fetch its files. For a new
 * download, execute runs a chain of boolean steps; each step reports its own failure through
 * reportMessage and returns false, so the chain stops at the first failure. The steps share state
 * through public fields: the parsed manifest and download type decide the universal name, storage
 * location and destination path, and those in turn name the library row, the temporary work
 * directory and the downloadinfo.json list of URLs, destinations and sizes. A resumed download
 * instead reloads these fields from its library row and its existing work directory. Both paths
 * end by clearing the destination, copying the work directory there and marking the row ready,
 * which also starts the next download.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import strings.PathBuilder;
import strings.PathJoiner;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.gigaadvance.mrdp.R;

import app.offline.OfflineUtils;
import app.offline.DownloadState;
import app.offline.DownloadStateManager;
import app.offline.DownloadUtils;
import app.offline.LibraryFiles;
import app.offline.OfflineDbHelper;
import app.offline.ParcelDocument;
import app.offline.ResourceStrings;
import app.player.MediaManifest;
import app.stream.RangeResourceLoader;
import dcfmeta.ContentSource;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.PathUtils;
import util.ContentTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * パス定義
 * "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D/<universal-name>" = 一時作業ディレクトリ
 * "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D/<universal-name>/media" = 一時作業ディレクトリ（manifest）
 * "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D/<universal-name>/images" = 一時作業ディレクトリ（サムネイル画像）
 * "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/<location><universal-name>/downloadinfo.json" = ダウンロードURL
 * "/N/offline/G" = 保存ディレクトリ
 * "/N/offline/G/media/<media-id>" = 保存ディレクトリ（manifest）
 * "/N/offline/G/pmparcel.json" = pmparcelファイル
 * "/N/offline/G/images/<thumbnail-id>" = サムネイル画像ファイル
 */
public class PrepareDownloadRunnable extends Runner {
    /** PlayerConfig（コンストラクタ引数） */
    public PlayerConfig source = null;
    /** Manifest（解析結果） */
    public MediaManifest manifest = null;
    /** WSDCFパッケージ */
    public WsdMetadataHelper.WsdMetadata wsdcfPackage = null;
    /** ダウンロード種別 */
    public int downloadType = 3;

    /** 一時作業ディレクトリPath */
    public String workDir = "";

    /** Manifestレスポンス */
    public JSONObject responseJson = null;

    /** ダウンロードファイル */
    public HashMap<DownloadUtils.FileEntry, Long> downloadSizes = null;

    /**
     * Writable database from the shared OfflineDbHelper; every read and write of the library table
     * in this class goes through it.
     */
    public final SQLiteDatabase database;

    /** ファイル名 */
    public String universalName = "";
    /** ディレクトリ名 */
    public String contentId = "";
    /** リビジョン */
    public String revision = "";
    /** ストレージNo */
    public String location = "";
    /** 保存先のベースPath */
    public String basePath = "";

    /** 保存先ディレクトリPath */
    public String contentPath = "";
    /** 合計データサイズ */
    public long totalSize = -1L;
    /** 上書き対象のコンテンツの合計サイズ */
    public long existingSize = 0L;
    /** 2GB制限の判断用FLAG */
    public boolean exceeds2Gb = false;
    /** 4GB制限の判断用FLAG */
    public boolean exceeds4Gb = false;
    /** コンテンツタイトル */
    public String title = "";

    /** 保留中ダウンロードの再開 */
    public boolean isResumeDownload = false;
    /** ライブラリ(ID) */
    public int libraryId = -1;
    /** 上書き対象のID */
    public int overwriteId = 0;

    public final Context context;

    /**
     * コンストラクタ（新規ダウンロード）
     * @param launchInfo 起動情報
     */
    public PrepareDownloadRunnable(Context context, PlayerConfig launchInfo) {
        // The launch information is the only input of a new download; resolveManifest turns it
        // into the manifest field.
        this.source = launchInfo;
        // Entries are added with size -1 by prepareMediaDirectory or parseRelocations, and
        // fetchContentSizes replaces them with real sizes; the resume constructor leaves this map
        // null, and the resume branch of execute never reads it.
        this.downloadSizes = new HashMap<>();

        this.context = context;
        this.database = OfflineDbHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * コンストラクタ（保留中ダウンロード再開）
     * @param libraryId ライブラリ(ID)
     */
    public PrepareDownloadRunnable(Context context, int libraryId) {
        // Because an existing row id is set here, reportMessage updates that row from the first
        // message on; a new download keeps -1 until insertLibraryRow.
        this.libraryId = libraryId;

        this.context = context;
        this.database = OfflineDbHelper.getInstance(context).getWritableDatabase();
        // Makes execute skip every network, manifest and size step and call loadExistingEntry
        // instead.
        this.isResumeDownload = true;
    }

    /**
     * Every step after the network check reports its own failure before returning false, so the
     * early returns here send no further message; an exception thrown anywhere is logged and
     * reported as message_system_error.
     */
    @Override
    public void execute() {
        try {
            if (!isResumeDownload) {
                // ネットワーク接続状態を調べる
                int networkType = OfflineUtils.getNetworkType(context);
                boolean allowDownload;
                // Network type 1 stops with a no-network message; otherwise type 3, or any type
                // when mobile downloads are allowed, lets the download go on, and anything else
                // asks for Wi-Fi.
                if (1 == networkType) {
                    reportMessage("message_error_no_network");
                    allowDownload = false;
                } else if (DownloadUtils.isMobileNetworkAllowed(context) || 3 == networkType) {
                    allowDownload = true;
                } else {
                    reportMessage("message_error_no_wifi");
                    allowDownload = false;
                }
                if (!allowDownload) {
                    return;
                }

                // マニフェスト解析
                if (!resolveManifest()) {
                    return;
                }

                // メディアタイプ判別
                if (!checkMediaType()) {
                    return;
                }

                // 保存先を判断する
                if (!resolveContentLocation()) {
                    return;
                }

                // 移動中のコンテンツがないことを確認する
                if (!checkNotMoving()) {
                    return;
                }

                // 同一コンテンツがダウンロード中かをチェックする
                Cursor cursor = database.rawQuery("select _id from library where status<=2 and universal_name=? and location=?;", new String[]{universalName, location});
                boolean notDownloading = true;
                if (cursor.moveToFirst()) {
                    reportMessage("message_now_downloading");
                    notDownloading = false;
                }
                cursor.close();
                if (!notDownloading) {
                    return;
                }

                // 上書きできるコンテンツがあるかを確認する
                if (!confirmOverwrite()) {
                    return;
                }

                // ライブラリテーブルに行を追加する
                if (!insertLibraryRow()) {
                    return;
                }

                // 一時作業ディレクトリを作成する
                if (!prepareTempDirectory()) {
                    return;
                }

                // general.jsonとembedded.jsonを書き出す
                if (!writeCastleFiles()) {
                    return;
                }

                // アイコンを取得し保存する（失敗しても処理を継続する）
                downloadImages();

                // サムネイルを取得し保存する（失敗しても処理を継続する）
                downloadThumbnail();

                // pmparcel.jsonを書き出す
                if (!writePmParcel()) {
                    return;
                }

                // 以下は、コンテンツ種別による分岐
                switch (downloadType) {
                    // Type 1 fetches the transformed manifest, turns its relocations into file
                    // entries and saves its body under media; the fetch must come first because
                    // both later steps read responseJson.
                    case 1:
                        if (!fetchTransformedManifest()) {
                            return;
                        }
                        if (!parseRelocations()) {
                            return;
                        }
                        if (!writeManifestBody()) {
                            return;
                        }
                        break;
                    // Type 2 downloads a single file, the media URL itself, so only that entry and
                    // the media directory are prepared.
                    case 2:
                        if (!prepareMediaDirectory()) {
                            return;
                        }
                        break;
                }

                // ダウンロードするファイルのサイズを取得する
                if (!fetchContentSizes()) {
                    return;
                }

                // ダウンロードするファイル情報を書き出す
                if (!writeDownloadInfo()) {
                    return;
                }

                // ストレージの空き容量をチェックする
                long requiredSize = OfflineContentUtils.getPendingDownloadSize(context, location);
                boolean storageSpaceAvailable = true;
                File volume = new File(basePath);
                // Space freed by the content being overwritten counts as available, and the size
                // of other pending downloads counts as taken. For example, 10 GB usable plus 2 GB
                // overwritten minus 5 GB pending leaves 7 GB, so an 8 GB total fails here.
                if ((volume.getUsableSpace() + existingSize - requiredSize) < totalSize) {
                    reportMessage("message_error_out_of_disk_space");
                    storageSpaceAvailable = false;
                }

                if (!storageSpaceAvailable) {
                    return;
                }

                // ストレージの2GB、4GBをチェックする
                if (!checkSizeLimits()) {
                    return;
                }
            } else {
                // 保留中のダウンロードを再開する準備
                // 必要な情報をデータベースから取得する
                if (!loadExistingEntry()) {
                    return;
                }
            }
            // 新規でも再開でも以下の処理を行う

            // 保存先ディレクトリを削除
            if (!cleanContentDirectory()) {
                return;
            }

            // 作業用ディレクトリを移動する
            if (!moveDownloadDirectory()) {
                return;
            }

            // Reached only when every step has passed; reportMessage sets the row to status 1 with
            // totalSize, removes it from preparingIds and starts the next download.
            reportMessage("message_prepare_download_done");
        } catch (Exception e) {
            e.printStackTrace();
            // Concatenating "" turns a null localized message into the text "null", so the log
            // always receives a string.
            DownloadState.logs.add(e.getLocalizedMessage() + "");
            reportMessage("message_system_error");
        }
    }

    /**
     * メッセージを通知し、ライブラリのステータスを更新する
     * @param message メッセージの種類
     * @param ids 通知に添付するID
     */
    public final void reportMessage(String message, int... ids) {

        // A null message skips both the broadcast and the row update, leaving only the
        // preparingIds cleanup below.
        if (message != null) {
            // An id is forwarded only when exactly one is given; with zero or several ids the
            // broadcast carries an empty array.
            if (1 == ids.length) {
                DownloadStateManager.instance.sendBroadcast(context, true, message, new int[]{ids[0]});
            } else {
                DownloadStateManager.instance.sendBroadcast(context, true, message, new int[0]);
            }
        }
        // ライブラリに行がまだ挿入されていないケースではreturnする
        if (-1 == libraryId) {
            return;
        }

        // データベースの行のステータスを切り替え
        if (message != null) {
            String query;
            // These default parameters store a fresh random UUID as the row's path in every
            // failure query; the success and 2 GB cases replace them with totalSize and the id.
            String[] params = new String[]{ UUID.randomUUID().toString(), String.valueOf(this.libraryId)};

            switch(message){
                case "message_error_out_of_disk_space":
                    // Each failure sets status 4 and copies create_date into downloaded_date, with
                    // cause 11 for disk space, 13 for the 4 GB limit, 10 for a system error and
                    // 999 for any message without its own case.
                    query = "update library set path=?, status=4, cause=11, downloaded_date=create_date where _id=?;";
                    break;
                case "message_error_4gb_limit":
                    query = "update library set path=?, status=4, cause=13, downloaded_date=create_date where _id=?;";
                    break;
                case "message_system_error":
                    query = "update library set path=?, status=4, cause=10, downloaded_date=create_date where _id=?;";
                    break;
                case "message_prepare_download_done":
                    // Success keeps the row's path and records the measured total size with status
                    // 1.
                    query = "update library set status=1, total_size=? where _id=?;";
                    params = new String[]{ String.valueOf(this.totalSize), String.valueOf(this.libraryId)};
                    break;
                case "message_pending_2gb_limit":
                    // The 2 GB case records the size and cause 12 but leaves the status as it was
                    // inserted, so the row is parked rather than failed.
                    query = "update library set total_size=?, cause=12 where _id=?;";
                    params = new String[]{ String.valueOf(this.totalSize), String.valueOf(this.libraryId)};
                    break;
                default:
                    query = "update library set path=?, status=4, cause=999, downloaded_date=create_date where _id=?;";
                    break;
            }
            database.execSQL(query, params);
        }

        // 2GB制限で保留する場合以外は進行中ダウンロードから外す
        if (message == null || !message.equals("message_pending_2gb_limit")) {
            // Boxing the id makes this the remove(Object) overload, which removes by value and not
            // by position.
            DownloadState.preparingIds.remove(Integer.valueOf(libraryId));

            if (message != null && message.equals("message_prepare_download_done")) {
                // Only a completed preparation hands control to the service to begin the next
                // queued download.
                DownloadService.startNextDownload(context.getApplicationContext());
            }
        }

    }

    /**
     * パース済みマニフェストを取得する
     */
    public final boolean resolveManifest() {
        // Style code 2, or launch code 6 when the offline_allow_wsdcf_download_scheme resource is
        // true, builds a manifest with one source from the URI and the license URL; any other
        // launch converts the config directly.
        if (2 == source.styleCode()
            || (context.getResources().getBoolean(R.bool.offline_allow_wsdcf_download_scheme)
                && 6 == source.getLaunchCode())) {

            // Null when the URI is absent or renders as an empty string; putOpt then leaves the
            // media_url key out.
            String url = (!TextUtils.isEmpty(source.uri != null ? source.uri.toString() : null) && source.uri != null)
                         ? source.uri.toString()
                         : null;

            // Holds the license URL, or null when it is empty, so license_url is omitted in that
            // case.
            String title = TextUtils.isEmpty(source.getLicenseUrl())
                    ? null
                    : source.getLicenseUrl();

            String type = null;
            if (6 == source.getLaunchCode()) {
                // Only launch code 6 marks the source with the wsdcf media type; other launches
                // leave media_type out.
                type = "application/x.ixnerex.wsdcf";
            }

            manifest = new MediaManifest();

            try {
                JSONObject mediaSource = new JSONObject();
                mediaSource.putOpt("media_url", url);
                mediaSource.putOpt("license_url", title);
                mediaSource.putOpt("media_type", type);
                JSONArray mediaSources = new JSONArray();
                mediaSources.put(mediaSource);
                JSONObject root= new JSONObject();
                root.putOpt("media_sources", mediaSources);

                // A JSON error is only printed; generateParcel below still runs on whatever the
                // manifest holds and decides success.
                manifest.parseJsonObject(root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            manifest = source.toManifest();
        }

        // A failed generateParcel is the only failure this method reports, logged as an API error.
        if (!manifest.generateParcel()) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_api_error, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * DBのコンテンツを確認し、必要であれば既存のコンテンツを上書きします
     * @return true: 新規ダウンロードまたは上書き OK
     */
    public final boolean confirmOverwrite() {
        boolean pass = true;

        // Only type 1 takes the revision from the manifest; type 2 keeps an empty revision, so its
        // same-revision check matches rows stored with an empty revision.
        if (1 == downloadType) {
            this.revision = manifest.revision != null ? manifest.revision : "";
        }

        // The title comes first from the manifest, then for type 2 with no title yet from the
        // WSDCF description label; otherwise it stays empty.
        if (!TextUtils.isEmpty(this.manifest.title)) {
            this.title = this.manifest.title;
        }
        else if ((2 == downloadType) && TextUtils.isEmpty(this.title)
                && this.wsdcfPackage != null) {
            this.title = this.wsdcfPackage.getDescriptionLabel();
        }

        // 同一リビジョンのコンテンツがある場合は再生を確認する
        Cursor cursor = database.rawQuery("select _id from library where status=3 and universal_name=? and revision=? and location=?;", new String[]{universalName, revision, location});
        if (cursor.moveToFirst()) {
            // A status 3 row with the same revision is offered for play under its id, and
            // preparation stops without inserting a row.
            reportMessage("message_confirm_play", cursor.getInt(0));
            pass = false;
        }
        cursor.close();
        if (!pass) {
            return false;
        }

        // 上書きできる他のリビジョンのコンテンツがあるかを確認します
        cursor = database.rawQuery("select _id, path, total_size from library where status=3 and universal_name=? and location=?;", new String[]{universalName, location});
        ArrayList<CursorData> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            CursorData row = new CursorData();
            row.rowId = cursor.getInt(0);
            row.path = cursor.getString(1);
            if (TextUtils.isEmpty(row.path)) {
                // A candidate with an empty path gets a random UUID as its directory name, so
                // choosing it still yields a usable content path.
                row.path = UUID.randomUUID().toString();
            }
            row.size = cursor.getLong(2);
            rows.add(row);
        }
        cursor.close();
        int size = rows.size();
        // With no candidates this is a plain new download and the dialog is skipped.
        if (size <= 0) {
            return pass;
        }

        int[] ids = new int[size];
        for (int i = 0; i < size; ++i) {
            ids[i] = rows.get(i).rowId;
        }

        // 既存のコンテンツに上書きするかを確認する
        synchronized (DownloadStateManager.instance) {
            Intent intent = new Intent("offline_broadcast_message");
            intent.putExtra("message_broadcast", "message_confirm_overwrite_or_play");
            intent.putExtra("param_broadcast_ids", ids);
            intent.putExtra("param_broadcast_title", title);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // ダイアログが終了するまで待つ
        DownloadState.overwriteChoice = 1;
        while (1 == DownloadState.overwriteChoice) {
            OfflineUtils.sleepQuietly(100L);
        }

        // 2: 上書きが選択された
        if (2 == DownloadState.overwriteChoice) {
            // The chosen id is looked up among the candidates. On a match, the new download takes
            // that row's id, directory name, destination path and size. If nothing matches, the
            // values set by resolveContentLocation remain and overwriteId stays 0.
            for (CursorData row : rows) {
                if (row.rowId == DownloadState.overwriteTargetId) {
                    overwriteId = row.rowId;
                    contentId = row.path;
                    contentPath = basePath + "/offline/" + contentId;
                    existingSize = row.size;
                    break;
                }
            }
            // Resetting the shared choice to 0 and the target to -1 readies them for the next
            // prompt.
            OfflineUtils.cancelNotification(context, DownloadState.overwriteTargetId);
            DownloadState.overwriteChoice = 0;
            DownloadState.overwriteTargetId = -1;
        } else {
            // Any other choice ends the run; for a new download libraryId is still -1 here, so
            // this call neither broadcasts nor touches the database.
            reportMessage(null);

            pass = false;
        }
        return pass;
    }

    /**
     * ダウンロード種別を判断する
     */
    public final boolean checkMediaType() {
        // mediaUrlParts[0] holds the media URL and [1] its file name, as the later steps use them.
        String resolvedMediaUrl = manifest.mediaUrlParts[0];
        if (TextUtils.isEmpty(resolvedMediaUrl)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_get_media_url, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        // The type is decided from the URL and the manifest's media type; later branches treat 1
        // as a transformed manifest and 2 as a single WSDCF file.
        downloadType = OfflineUtils.resolveMediaType(context, resolvedMediaUrl, manifest.mediaType);

        // 3: 非対応、2: WSDCF（設定で許可されている場合のみ対応）
        if (3 == downloadType
            || (2 == downloadType
                && !context.getResources().getBoolean(R.bool.offline_support_wsdcf))) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_media_type_is_not_supported, sb);

            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * pmparcel.jsonを生成する
     */
    public final boolean writePmParcel() {
        // The parcel lists the two castle files written earlier by writeCastleFiles, embedded.json
        // first.
        JSONArray castles = new JSONArray();
        castles.put("embedded.json");
        castles.put("general.json");

        JSONObject parcelDocument = new JSONObject();
        boolean result = true;
        try {
            parcelDocument.put("$schema", "http://schema.ixnerex.co.jp/media/parcel/180712/schema#");
            parcelDocument.put("castles", castles);
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        if (result) {
            String path = PathUtils.concat(workDir, "/pmparcel.json");
            byte[] bytes = null;
            try {
                // Written with an indent of two spaces; getBytes uses the platform default
                // charset.
                bytes = parcelDocument.toString(2).getBytes();
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
            if (result) {
                try {
                    // Closing in finally closes the stream even if the write fails; an exception
                    // from either call sets result to false.
                    FileOutputStream stream = new FileOutputStream(path);
                    try {
                        stream.write(bytes);
                    } finally {
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        // All three failure points share this one error report.
        if (!result) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_create_pmparcel, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * /mediaディレクトリを作成し、保存するファイルを準備する
     */
    public final boolean prepareMediaDirectory() {
        DownloadUtils.FileEntry entry = new DownloadUtils.FileEntry();
        // Size -1 is a placeholder until fetchContentSizes; destPath is relative to workDir, so a
        // file name "movie.mp4" gives "media/movie.mp4".
        entry.sourceUrl = manifest.mediaUrlParts[0];
        entry.destPath = PathBuilder.create("media/").append(manifest.mediaUrlParts[1]).toString();
        downloadSizes.put(entry, -1L);

        // The media directory is created under workDir so that later steps have a place for the
        // file.
        if (!OfflineUtils.ensureDirectory(workDir + "/media/")) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_create_media_directory, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * ダウンロードするファイルのサイズを取得する
     */
    public final boolean fetchContentSizes() {
        // The result stays -1 unless every entry gets a size, which is how failure is detected
        // below.
        totalSize = -1L;

        // Sizes are collected in a separate map, so downloadSizes keeps its placeholders if the
        // loop stops partway.
        HashMap<DownloadUtils.FileEntry, Long> sizes = new HashMap<>();

        outerLoop:
        for (Map.Entry<DownloadUtils.FileEntry, Long> urlEntry : downloadSizes.entrySet()) {
            DownloadUtils.FileEntry entry = urlEntry.getKey();
            String url = entry.sourceUrl;
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                // HEAD fetches only the headers, enough to read Content-Length without the body.
                connection.setRequestMethod("HEAD");
                connection.setRequestProperty("User-Agent", OfflineUtils.getUserAgent(context));
                connection.connect();
                int headerIndex = 0;
                // Headers are scanned by index; getHeaderField returns null past the last one, so
                // an entry without Content-Length is skipped and never reaches sizes.
                while (true) {
                    String contentLength = connection.getHeaderField(headerIndex);
                    if (contentLength == null) {
                        connection.disconnect();
                        continue outerLoop;
                    }
                    if ("Content-Length".equalsIgnoreCase(connection.getHeaderFieldKey(headerIndex))) {
                        sizes.put(entry, Long.parseLong(contentLength.toLowerCase()));
                        connection.disconnect();
                        continue outerLoop;
                    }
                    headerIndex++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a bad URL, a connection error or a non-numeric length,
                // discards all sizes collected so far and stops, which forces the -1 failure
                // below.
                sizes.clear();
                break outerLoop;
            }
        }
        // downloadSizes is replaced only when every entry got a size. An empty downloadSizes also
        // passes here, with totalSize 0, because both maps then have size zero.
        if (downloadSizes.size() == sizes.size()) {
            downloadSizes.clear();
            downloadSizes.putAll(sizes);
            totalSize = 0L;
            for (Map.Entry<DownloadUtils.FileEntry, Long> sizeEntry : sizes.entrySet()) {
                long size = sizeEntry.getValue();
                // The limits apply to each file, not to the total. Files of 1,500,000,000 and
                // 1,000,000,000 bytes sum to 2,500,000,000 with exceeds2Gb still false, while one
                // 3,000,000,000-byte file sets exceeds2Gb but not exceeds4Gb.
                if (Integer.MAX_VALUE < size) {
                    exceeds2Gb = true;
                }
                if (4294967295L < size) {
                    exceeds4Gb = true;
                }
                totalSize += size;
            }
        }

        if (-1L == totalSize) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_get_download_size,
                    sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * サムネイルをダウンロードする
     */
    public final boolean downloadThumbnail() {
        // posterParts holds the URL at [0] and the file name at [1]; the outcomes of directory
        // creation and download are ignored and true is always returned, so execute goes on
        // without a thumbnail.
        if (manifest.posterParts != null) {
            OfflineUtils.ensureDirectory(workDir + "/images/");
            String destPath = workDir + "/images/" + manifest.posterParts[1];
            DownloadUtils.downloadFile(context, manifest.posterParts[0], destPath);
        }
        return true;
    }

    /**
     * アイコンをダウンロードして保存する
     */
    public final boolean downloadImages() {
        // The icon comes from the manifest, or else from the WSD metadata saved for this libraryId
        // by insertLibraryRow for type 2; as with the thumbnail, a failed download is ignored.
        String[] icon = manifest.thumbnailParts;
        if (icon == null) {
            WsdMetadataHelper.WsdMetadata metadata = WsdMetadataHelper.loadMetadata(context, libraryId);
            if (metadata != null) {
                icon = metadata.getIconUriAndId();
            }
        }
        if (icon != null) {
            OfflineUtils.ensureDirectory(workDir + "/images/");
            String destPath = workDir + "/images/" + icon[1];
            DownloadUtils.downloadFile(context, icon[0], destPath);
        }
        return true;
    }

    /**
     * テーブル「library」に行を追加する
     */
    public final boolean insertLibraryRow() {
       // Stores the current time as create_date and the overwriteId chosen in confirmOverwrite;
       // columns not listed take their defaults.
       database.execSQL("insert into library(universal_name, revision, path, location, title, overwrite_id, create_date) values(?, ?, ?, ?, ?, ?, ?);",
               new String[]{ universalName, revision, contentId, location, title, String.valueOf(overwriteId), OfflineUtils.formatDateTime(new Date()) });

        // last_insert_rowid on the same connection returns the id of the row just inserted.
        Cursor cursor = database.rawQuery("select last_insert_rowid();", new String[0]);
        if (cursor.moveToFirst()) {
            libraryId = cursor.getInt(0);
        }
        cursor.close();

        // libraryId stays -1 only if the query returns no row.
        if (-1 == libraryId) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_save_database, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        // For type 2 the package metadata is saved under the new id; if that fails the row is
        // deleted, so no WSDCF row is left without metadata.
        if ((2 == downloadType) && !WsdMetadataHelper.insertMetadata(context, libraryId, wsdcfPackage)) {
            database.execSQL("delete from library where _id=?;", new String[]{String.valueOf(libraryId)});
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_save_database, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        // 進行中ダウンロードに追加
        DownloadState.preparingIds.add(libraryId);
        // Listeners are told to show the download page now that the row exists.
        DownloadStateManager.instance.sendBroadcast(context, true, "message_to_download_page", new int[0]);
        return true;
    }

    /**
     * 作業用ディレクトリを移動する
     */
    public final boolean moveDownloadDirectory() {
        // Copying and then deleting means the work directory is removed only after a complete copy
        // has succeeded.
        boolean status = false;
        File sourceDirectory;
        String sourcePath = workDir;
        String targetPath = contentPath;
        if (!sourcePath.equals(targetPath)) {
            sourceDirectory = new File(sourcePath);
            if (sourceDirectory.isDirectory() && OfflineUtils.ensureDirectory(targetPath)
                    && OfflineUtils.copyDirectory(sourceDirectory, targetPath)) {
                status = OfflineUtils.deleteQuietly(sourcePath);
            }
        }

        // Identical source and target paths also count as failure, because status is never set for
        // them.
        if (!status) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_move_download_directory, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * Manifest変換APIからマニフェストを取得する
     */
    public final boolean fetchTransformedManifest() {
        // The media URL is checked here as in checkMediaType because this step reads it again
        // before encoding.
        String url = manifest.mediaUrlParts[0];
        if (TextUtils.isEmpty(url)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_get_media_url, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        if (!TextUtils.isEmpty(url)) {
            // スペースまたはマルチバイト文字が含まれている場合のみエンコードする
            boolean hasSpace = -1 != url.indexOf(' ');
            boolean hasMultibyte = false;
            if (!hasSpace) {
                try {
                    // The length differs from the UTF-8 byte count only when some character needs
                    // more than one byte, so any non-ASCII character sets the flag.
                    if (!TextUtils.isEmpty(url) && url.length() != url.getBytes(StandardCharsets.UTF_8).length) {
                        hasMultibyte = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (hasSpace || hasMultibyte) {
                // After percent-encoding, &, =, :, / and ? are restored, so the scheme, path and
                // query structure survive and only other characters stay encoded.
                url = OfflineUtils.urlEncode(url).replace("%26", "&").replace("%3D", "=").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?");
            }
        }

        // The whole URL is encoded again as the s parameter of the transforming API configured in
        // resources.
        String apiUrl= context.getString(R.string.offline_manifest_transforming_api)
                + "?s="
                + OfflineUtils.urlEncode(url);

        JSONObject manifestJson;
        try {
            URL newUrl = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) newUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", OfflineUtils.getUserAgent(context));
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            try {
                // Reads the full body in 8192-byte chunks; it is decoded as UTF-8 afterward.
                while(-1 != (read =inputStream.read(buffer, 0, 8192))) {
                    bodyStream.write(buffer, 0, read);
                }
            } finally {
                inputStream.close();
            }
            String body = bodyStream.toString("UTF-8");
            bodyStream.close();

            manifestJson = new JSONObject(body);
        } catch (Exception e) {
            // A failure in connecting, reading or parsing leaves responseJson null and is reported
            // below.
            e.printStackTrace();
            manifestJson = null;
        }
        responseJson = manifestJson;

        if (responseJson == null) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        boolean status = false;
        // A valid response must have all four keys, and request.src must equal the URL that was
        // sent, after the encoding above; on failure responseJson still holds the response.
        if (responseJson.has("meta") && responseJson.has("request")
                && responseJson.has("relocations") && responseJson.has("content")) {
            JSONObject request = responseJson.optJSONObject("request");

            // "request"の"src"が要求したURLと一致すること
            if (request != null) {
                if (url.equals(request.optString("src"))) {
                    status = true;
                }
            }
        }

        if (!status) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * 2つのキャッスルファイルを書き出す
     * 1. general.json
     * 2. embedded.json
     */
    public final boolean writeCastleFiles() {
        // general.json is written by the manifest's own saveParcel.
        String destPath = PathJoiner.join(new StringBuilder(), workDir, "/general.json");
        if (!manifest.saveParcel(destPath)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_create_general_castle, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        String embeddedPath = PathJoiner.join(new StringBuilder(), workDir, "/embedded.json");
        // embedded.json holds manifest.generatedParcel; a null parcel counts as failure. Both
        // names match those listed by writePmParcel.
        JSONObject embeddedCastle = manifest.generatedParcel;
        if (embeddedCastle == null || !manifest.writeFile(embeddedCastle, embeddedPath)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_create_embedded_castle, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * ダウンロードするファイル情報を記録する
     * 1. ディレクトリの作成を確認、なければ作る
     * 2. ファイルのURLとパスとサイズをdownloadinfo.jsonファイルにJSONで書き出す
     */
    public final boolean writeDownloadInfo() {
        // Location and universal name are joined without a separator, so location "1" and name
        // "abc" give a directory ending in "1abc" under the cache.
        String downloadInfoPath = context.getCacheDir().getPath()
                + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/"
                + location
                + universalName;

        HashMap<DownloadUtils.FileEntry, Long> sizes = downloadSizes;
        boolean status = true;
        File directory = new File(downloadInfoPath);
        // mkdirs runs only when the directory is missing; an existing directory passes.
        if (!directory.exists() && !directory.mkdirs()) {
            status = false;
        }

        if (status) {
            String filePath = PathUtils.concat(downloadInfoPath, "/downloadinfo.json");
            JSONArray downloadInfos = new JSONArray();
            String data = null;
            try {
                // One object per entry, with src_url, dst_path relative to the work directory (and
                // so to the content directory after the move) and the size from fetchContentSizes.
                for (Map.Entry<DownloadUtils.FileEntry, Long> entry : sizes.entrySet()) {
                    DownloadUtils.FileEntry key = entry.getKey();
                    JSONObject info = new JSONObject();
                    info.put("src_url", key.sourceUrl);
                    info.put("dst_path", key.destPath);
                    info.put("size", entry.getValue());
                    downloadInfos.put(info);
                }
                data = downloadInfos.toString(2);
            } catch (JSONException e) {
                status = false;
                e.printStackTrace();
            }

            if (status) {
                byte[] byteData = data.getBytes();
                try {
                    FileOutputStream output = new FileOutputStream(filePath);
                    output.write(byteData);
                    output.close();
                } catch (Exception e) {
                    status = false;
                    e.printStackTrace();
                }
            }
        }

        if (!status) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_save_download_info, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * Manifest変換APIから返ったマニフェストを「/media/<File Name>」に保存する
     */
    public final boolean writeManifestBody() {
        // content.body is the manifest text; a missing object or an empty body counts as an API
        // failure.
        JSONObject content = responseJson.optJSONObject("content");
        if (content == null) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        String manifestBody = content.optString("body");
        if (TextUtils.isEmpty(manifestBody)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        if (!OfflineUtils.ensureDirectory(workDir + "/media/")) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_create_media_directory, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        // The saved file takes the name of the media URL's file part.
        String fileName = this.manifest.mediaUrlParts[1];
        if (TextUtils.isEmpty(fileName)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_get_media_url, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        try {
            // Keeps the file inside workDir/media; a name such as "../x" resolves outside and is
            // rejected as a save failure.
            if (!isInsideDirectory(new File(workDir, "media"), fileName)) {
                throw new IOException("invalid media file name");
            }
            FileOutputStream stream = new FileOutputStream(workDir + "/media/" + fileName);
            // getBytes uses the platform default charset.
            stream.write(manifestBody.getBytes());
            stream.close();
        } catch (Exception e) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_save_manifest, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * 保存先パスを決定する
     */
    public final boolean resolveContentLocation() {
        // Ordinal 0 uses the manifest's mediaId as both directory name and universal name; ordinal
        // 1 loads the WSDCF package and uses its cache key; any other ordinal leaves both
        // unchanged.
        switch (ContentTypes.ordinal(downloadType)) {
            case 0:
                contentId = manifest.mediaId;
                universalName = contentId;
                break;
            case 1:
                // WSDCFパッケージからURNを取得する
                Uri uriOfWsdcf = Uri.parse(manifest.mediaUrlParts[0]);
                ContentSource contentSource = null;
                boolean loaded;
                try {
                    RangeResourceLoader resourceLoader = new RangeResourceLoader();
                    // Any exception while loading the package counts as not loaded, giving a null
                    // wsdcfPackage.
                    contentSource = resourceLoader.load(context, uriOfWsdcf);
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    loaded = false;
                }
                // wsdcfPackage is kept for confirmOverwrite's title fallback and
                // insertLibraryRow's metadata.
                wsdcfPackage = loaded ? WsdMetadataHelper.fromParsed(contentSource) : null;

                if (wsdcfPackage == null) {
                    StringBuilder sb = PathBuilder.create("");
                    String message = ResourceStrings.appendString(context, R.string.offline_error_get_wsdcf_package_urn, sb);
                    DownloadState.logs.add(message);
                    reportMessage("message_system_error");
                    return false;
                }
                contentId = wsdcfPackage.getCacheKey();
                universalName = contentId;
                break;
        }

        // 外部ストレージが利用できない場合は内部ストレージにする
        location = String.valueOf(OfflineUtils.getStorageDestination(context));
        // Location is kept as text because it is compared and passed to queries as a string; "1"
        // falls back to "0" when that storage is unavailable.
        if (location.equals("1")
                && !OfflineUtils.isStorageAvailable(context)) {
            location = "0";
        }

        // contentPath is basePath/offline/contentId, the same form confirmOverwrite builds for an
        // overwritten row.
        basePath = OfflineContentUtils.getStoragePath(context, Integer.parseInt(location));
        contentPath = basePath + "/offline/" + contentId;
        return true;
    }

    public final boolean checkSizeLimits() {
        // Checks apply only to location "1" on an SD card. Over 4 GB fails the row; otherwise over
        // 2 GB parks it with cause 12 and passes libraryId so the broadcast carries it. Either way
        // preparation stops before the move, leaving the work directory where loadExistingEntry
        // looks for it.
        boolean pass = true;

        // ストレージの2GB、4GBをチェックする
        if (location.equals("1")
                && OfflineUtils.isSdCardStorage(context)) {
            if (exceeds4Gb) {
                reportMessage("message_error_4gb_limit");
                pass = false;
            } else if (exceeds2Gb) {
                reportMessage("message_pending_2gb_limit", libraryId);
                pass = false;
            }
        }
        return pass;
    }

    /**
     * 移動中のコンテンツがないことを確認する
     */
    public final boolean checkNotMoving() {
        // Rows with status 3 or 4 and the same universal name, at any location, are checked; any
        // id found in movingMap blocks the download.
        Cursor cursor = database.rawQuery("select _id from library where status in(3, 4) and universal_name=?;", new String[]{universalName});
        while (cursor.moveToNext()) {
            if (DownloadState.movingMap.get(cursor.getInt(0)) != null) {
                reportMessage("message_now_moving");
                // The cursor is closed before the early return as well as after the loop.
                cursor.close();
                return false;
            }
        }
        cursor.close();
        return true;
    }

    /**
     * 作業用ディレクトリを準備する
     * @return 成功した場合はtrue
     */
    public final boolean prepareTempDirectory() {
        // The temporary root is created under the cache directory; universalName, set by
        // resolveContentLocation, must already be known for the next step.
        workDir = context.getCacheDir().getPath()
                + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D";
        if (!OfflineUtils.ensureDirectory(workDir)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_create_temp_directory, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        workDir += '/' + universalName;
        // Leftovers from an earlier preparation under the same universal name are deleted, so the
        // new run starts from an empty directory.
        if (!OfflineUtils.deleteQuietly(workDir)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_delete_temp_directory, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        if (!OfflineUtils.ensureDirectory(workDir)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_create_temp_directory, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        return true;
    }

    /**
     * 保存先ディレクトリを削除し、上書き対象があれば処理する
     */
    public final boolean cleanContentDirectory() {
        // Runs on both paths; the destination is deleted before the copy, so an overwrite replaces
        // the old content as a whole.
        if (!OfflineUtils.deleteQuietly(contentPath)) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_delete_content_directory, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        // overwriteId 0 means nothing is overwritten; otherwise the replaced row is handed to
        // LibraryFiles.markDeleted.
        if (0 != overwriteId) {
            LibraryFiles.markDeleted(context, overwriteId);
        }
        return true;
    }

    /**
     * 保留中ダウンロードの再開情報を取得する
     */
    public final boolean loadExistingEntry() {
        // Everything needed to resume comes from the row named by the constructor's libraryId.
        String query = "select universal_name, path, location, total_size, overwrite_id from library where _id=?";
        String[] params = new String[]{String.valueOf(libraryId)};
        Cursor cursor = database.rawQuery(query, params);
        String storedName = null;
        String path = null;
        int storageNo = 0;
        boolean status = false;
        if (cursor.moveToFirst()) {
            status = true;
            storedName = cursor.getString(0);
            path = cursor.getString(1);
            storageNo = cursor.getInt(2);
            totalSize = cursor.getLong(3);
            overwriteId = cursor.getInt(4);
        }
        cursor.close();
        // A missing row is reported as a parameter error.
        if (!status) {
            StringBuilder sb = new StringBuilder().append("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_parameter_error, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }
        // The work directory is rebuilt from the stored universal name and must still exist from
        // the earlier preparation.
        workDir = context.getCacheDir().getPath()
                + "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D/"
                + storedName;
        status = new File(workDir).exists();
        if (!status) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_parameter_error, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        // The parcel in the work directory supplies the title; the fallbacks are the WSD metadata
        // label, then "".
        ParcelDocument parcelDocument = new ParcelDocument();
        status = parcelDocument.load(workDir);
        if (!status) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_parameter_error, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        title = parcelDocument.getContentString("title");
        if (TextUtils.isEmpty(title)) {
            WsdMetadataHelper.WsdMetadata metadata = WsdMetadataHelper.loadMetadata(context, libraryId);
            if (metadata != null) {
                title = metadata.getDescriptionLabel();
            }
        }
        if (title == null) {
            title = "";
        }

        // The content path comes from the stored storage number and path; location and basePath
        // stay empty on the resume path.
        contentPath = OfflineContentUtils.getOfflineDirectory(context, storageNo) + "/" + path;
        return true;
    }

    /**
     * Manifest変換APIの"relocations"をパースする
     */
    public final boolean parseRelocations() {
        // The relocations array must be present and non-empty, and every item must be an object.
        JSONArray relocations = responseJson.optJSONArray("relocations");
        if (relocations == null) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        int count = relocations.length();
        if (0 == count) {
            StringBuilder sb = PathBuilder.create("");
            String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
            DownloadState.logs.add(message);
            reportMessage("message_system_error");
            return false;
        }

        for (int i = 0; i < count; ++i) {
            JSONObject item = relocations.optJSONObject(i);
            if (item == null) {
                StringBuilder sb = PathBuilder.create("");
                String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
                DownloadState.logs.add(message);
                reportMessage("message_system_error");
                return false;
            }

            DownloadUtils.FileEntry entry = new DownloadUtils.FileEntry();
            try {
                // dest is checked before src is read; a missing key throws and counts as an API
                // failure.
                String dest = item.getString("dest");
                if (!isInsideDirectory(new File(workDir, "media"), dest)) {
                    throw new IOException("invalid relocation destination");
                }
                entry.sourceUrl = item.getString("src");
                // destPath is relative to workDir, like the entry made in prepareMediaDirectory.
                entry.destPath = "media/" + dest;
            } catch (Exception e) {
                StringBuilder sb = PathBuilder.create("");
                String message = ResourceStrings.appendString(context, R.string.offline_error_manifest_transforming_api, sb);
                DownloadState.logs.add(message);
                reportMessage("message_system_error");
                return false;
            }

            // Size -1 is a placeholder until fetchContentSizes fills in real sizes.
            downloadSizes.put(entry, -1L);
        }
        return true;
    }

    /**
     * Both paths are canonicalized, so ".." segments and symbolic links are resolved before the
     * prefix test.
     */
    private static boolean isInsideDirectory(File baseDirectory, String relativePath) throws IOException {
        // The trailing separator stops a sibling such as "media2" from passing the prefix test;
        // "." or an empty name resolves to the base itself and is rejected.
        String base = baseDirectory.getCanonicalPath() + File.separator;
        String target = new File(baseDirectory, relativePath).getCanonicalPath();
        return target.startsWith(base);
    }

    /**
     * One overwrite candidate found by confirmOverwrite: its row id, directory name and total
     * size; the private constructor means only the enclosing class creates instances.
     */
    public static class CursorData {
        public String path;
        public int rowId;
        public long size;

        private CursorData() {}
    }
}
