/*
 * Shows the details of one downloaded library item, chosen by the extra_item_id intent extra, and
 * lets the user play, delete or move it between storage locations. startBackgroundWork runs from
 * onStart or onResume, depending on SDK level. It starts InitializeService, registers a broadcast
 * receiver, schedules a deferred task and calls bindViews. bindViews fills the views from the
 * item's library row and parcel document, then calls updateDetailViews for the description and
 * license status. Playback starts directly, or first acquires a license through a LicenseLoader
 * whose result starts playback or shows an error. Moves run in MoveContentService, and
 * DownloadState.movingMap tells restoreDialog whether to show the moving or the canceling dialog
 * after the screen is rebuilt or resumed.
 */
package jp.co.ixnerex.cencplayerlib.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.util.Util;

import androidx.fragment.app.DialogFragment;
import app.offline.OfflineDialogFragment;
import factory.DialogFactory;
import androidx.appcompat.app.AppCompatActivity;
import app.offline.DownloadState;
import app.offline.DownloadUtils;
import app.offline.LibraryFiles;
import app.offline.LicenseLoader;
import app.offline.OfflineDbHelper;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtils;
import app.offline.ParcelDocument;
import util.DeferredRefreshTask;
import app.offline.support.BroadcastDispatcher;
import app.offline.support.DeferredTask;
import app.player.ui.DispatchingClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.MoveContentService;

/**
 * 詳細画面
 */
@SuppressWarnings("FieldCanBeLocal")
public class DetailActivity extends AppCompatActivity implements OfflineDialogFragment.Callback {

    /**
     * Broadcast keys passed to OfflineMessageReceiver.register in startBackgroundWork; the
     * receiver is unregistered again in onPause or onStop, depending on SDK level.
     */
    public static final ArrayList<String> messageKeys = new ArrayList<>(Arrays.asList("message_content_move_canceled",
            "message_content_move_done", "message_system_error"));

    // DB参照用
    public SQLiteDatabase database = null;
    /**
     * Shows the dialogs of this screen; the 2 GB warning in onOptionsItemSelected is the one
     * dialog built by hand from this factory's fields.
     */
    public DialogFactory dialogFactory;
    /**
     * Read once in onCreate; the move menu item is shown only when this and isLibraryFragment are
     * both true.
     */
    public boolean isSdCardAvailable = false;
    /**
     * When true and the item is at location 0, a non-zero file size class shows a warning dialog
     * before the move starts.
     */
    public boolean isMoveSupported = false;
    /**
     * Comes from the extra_is_library_fragment extra; when false, onPrepareOptionsMenu hides both
     * the delete and the move items.
     */
    public boolean isLibraryFragment = false;
    /**
     * Stays 3 until bindViews resolves it; playContent shows an unsupported-media toast for any
     * value other than 1 or 2.
     */
    public int mediaType = 3;
    /**
     * Canonical path of the parcel's media URL, resolved against contentDirectory in bindViews.
     */
    public String filePath = "";
    /**
     * Loaded only when mediaType is 2; it supplies the title, thumbnail, vendor and description
     * when the parcel leaves them empty.
     */
    public WsdMetadataHelper.WsdMetadata contentInfo = null;
    /**
     * Set only for mediaType 2. When true, the video file name is checked at the destination and
     * passed to the move service as the old file name.
     */
    public boolean hasFileName = false;

    /**
     * Dialog last shown by this activity; it is saved and restored under DETAIL_DIALOG_FRAGMENT,
     * and cancelPendingDialog reads its callbackId.
     */
    public OfflineDialogFragment currentDialog;
    // インテントから受け取る変数
    public int itemId = -1;
    // DBから読み出す変数
    public String universalName = "";
    /**
     * Together with universalName, identifies the license queried for remaining playback time and
     * durations.
     */
    public String revision = "";
    public String relativePath = "";
    /**
     * 0 is labelled as built-in storage and anything else as SD card; a move targets location 1
     * when this is 0, and location 0 otherwise.
     */
    public int location = 0;
    /**
     * Shown with OfflineUtils.formatSize(totalSize, 2) and passed to the move service as
     * extra_total_size.
     */
    public long totalSize = 0;
    // JSONファイル再読み出しにより更新する変数
    public String title = "";
    /**
     * Passed to the move service as extra_large_icon_path.
     */
    public String imagePath = "";
    /**
     * Offline directory of the current location joined with relativePath; the parcel is loaded
     * from it, and its size is compared with free space before a move.
     */
    public String contentDirectory = "";
    /**
     * License retake URL from the parcel; when non-empty and the license is unusable, playContent
     * opens it instead of showing a dialog.
     */
    public String browseUrl = "";
    /**
     * Posts the refresh task; onPause or onStop clear every callback on it with
     * removeCallbacksAndMessages(null).
     */
    public Handler handler = new Handler();
    /**
     * Created lazily on the first startBackgroundWork and reused on later calls.
     */
    public Runnable refreshTask;
    public ImageView controlIcon = null;
    /**
     * Its text is changed only by the not-acquired and acquisition-failure license branches; the
     * other branches leave it as it was.
     */
    public TextView statusHeader = null;
    public TextView statusText = null;
    // コンテンツ移動サービス情報応答用
    public OfflineMessageReceiver messageReceiver = null;

    /**
     * 詳細画面イベント処理
     * @param savedInstanceState 状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_detail_activity);
        Intent intent = getIntent();
        // itemId stays -1 when the extra is absent, and that value is still used in the database
        // queries.
        if (intent.hasExtra("extra_item_id")) {
            itemId = intent.getIntExtra("extra_item_id", -1);
        }
        // Storage availability is read only here, so it is not refreshed when the activity
        // resumes.
        isSdCardAvailable = OfflineUtils.isStorageAvailable(this);
        isMoveSupported = OfflineUtils.isSdCardStorage(this);
        if (intent.hasExtra("extra_is_library_fragment")) {
            isLibraryFragment = intent.getBooleanExtra("extra_is_library_fragment", false);
        }
        // Shared writable database kept for the activity's life and queried by bindViews.
        database = OfflineDbHelper.getInstance(this).getWritableDatabase();
        // Created with a null target fragment, so dialog results reach this activity through the
        // Callback interface.
        dialogFactory = new DialogFactory(this, getSupportFragmentManager(), null);
    }

    /**
     * 画面状態更新時イベント処理
     * @param bundle 状態
     */
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Reattaches a saved dialog fragment only when no dialog is tracked yet, so a dialog shown
        // earlier in this instance is kept.
        if (null != bundle) {
            if (null == currentDialog) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                String key = "DETAIL_DIALOG_FRAGMENT";
                OfflineDialogFragment fragment = null;
                String who = bundle.getString(key);
                // putFragment stores a string under the key, so a missing string means no dialog
                // was saved and getFragment is skipped.
                if (null != who) {
                    fragment = (OfflineDialogFragment)fragmentManager.getFragment(bundle, key);
                }
                currentDialog = fragment;
            }
        }
        // Runs after the fragment is restored, so a move still in progress shows its dialog again.
        restoreDialog();
    }

    /**
     * 画面状態保存時イベント処理
     * @param bundle 状態
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Dialogs with callback 115 or 116 are dismissed before the state is saved, so they are
        // not restored by the fragment manager. restoreDialog rebuilds them from
        // DownloadState.movingMap instead.
        cancelPendingDialog();
        super.onSaveInstanceState(bundle);
        // putFragment works only with a fragment attached to this FragmentManager, hence the
        // isAdded check.
        if (null != currentDialog && currentDialog.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String key = "DETAIL_DIALOG_FRAGMENT";
            OfflineDialogFragment value = currentDialog;
            fragmentManager.putFragment(bundle, key, value);
        }
    }

    /**
     * 画面休止時イベント処理
     */
    @Override
    public void onPause() {
        super.onPause();
        // On API 23 and lower, work starts in onResume and stops here. Above 23 the same pair runs
        // in onStart and onStop, so each start has a matching stop.
        if (Util.SDK_INT <= 23) {
            // Drops the pending refresh task so it does not run while the screen is in the
            // background.
            handler.removeCallbacksAndMessages(null);
            if (null != messageReceiver) {
                messageReceiver.localBroadcastManager.unregisterReceiver(messageReceiver);
            }
        }
    }

    /**
     * 画面再開時イベント処理
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23) {
            startBackgroundWork();
        }
        // Runs on every resume at any SDK level, so move dialogs reappear after returning to the
        // screen.
        restoreDialog();
    }

    /**
     * 画面開始時イベント処理
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            startBackgroundWork();
        }
        // The license loader starts only after LicenseLoader.initialized is set; startLoader uses
        // restartLoader, which replaces any loader already running with id 1.
        if (LicenseLoader.initialized) {
            startLoader();
        }
    }

    /**
     * 画面停止時イベント処理
     */
    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            handler.removeCallbacksAndMessages(null);
            if (null != messageReceiver) {
                messageReceiver.localBroadcastManager.unregisterReceiver(messageReceiver);
            }
        }
    }

    /**
     * オプションメニュー作成時イベント処理
     * @param menu オプションメニュー
     * @return 完了可否
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_detail_options, menu);
        return true;
    }

    /**
     * オプションメニューアイテム準備時イベント処理
     * @param menu オプションメニュー
     * @return 完了可否
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_detail_play);
        // Hides Play when the remaining playback time is exactly 0; other sentinel values leave it
        // visible so playContent can handle them.
        if (null != menuItem && 0 == OfflineLicenseUtils.getRemainingPlaybackTime(this, universalName, revision)) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.action_detail_delete);
        // Delete is offered only when the screen was opened from the library fragment.
        if (null != menuItem && !isLibraryFragment) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.action_detail_move_to);
        if (null != menuItem) {
            if (isSdCardAvailable && isLibraryFragment) {
                // The title names the other storage: location 0 offers the SD card, and any other
                // location offers built-in storage.
                menuItem.setTitle(0 == location ? R.string.offline_menu_detail_move_to_sd_card : R.string.offline_menu_detail_move_to_builtin_storage);
            } else {
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    /**
     * オプションメニュー選択時イベント処理
     * @param menuItem オプションメニュー
     * @return 完了可否
     */
    @SuppressWarnings({"unused", "deprecation", "PointlessBooleanExpression"})
    @SuppressLint("UsableSpace")
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The action bar's up button closes the screen.
        if (android.R.id.home == id) {
            finish();
        } else if (R.id.action_detail_play == id) {
            playContent();
        } else if (R.id.action_detail_delete == id) {
            currentDialog = dialogFactory.showDeleteDialog();
        } else if (R.id.action_detail_move_to == id) {
            // Destination storage is the other location; if the content's relative path already
            // exists there, the move stops with a destination-exists dialog.
            String storagePathDest = OfflineContentUtils.getStoragePath(this, 0 == location ? 1 : 0);
            if (new File(storagePathDest + "/offline/" + relativePath).exists()) {
                currentDialog = dialogFactory.showDestinationExistsDialog();
                return super.onOptionsItemSelected(menuItem);
            }

            // A relative video file also lives in a separate video directory, so that name is
            // checked at the destination too.
            String videoFileName = hasFileName ? new File(filePath).getName() : null;
            if (null != videoFileName) {
                String videoDirectoryDest = OfflineContentUtils.getVideoDirectory(this, 0 == location ? 1 : 0);
                if (new File(videoDirectoryDest + "/" + videoFileName).exists()) {
                    currentDialog = dialogFactory.showDestinationExistsDialog();
                    return super.onOptionsItemSelected(menuItem);
                }
            }

            // 移動先の空き容量から保留中のダウンロード量を差し引いて確認
            long pendingBytes = OfflineContentUtils.getPendingDownloadSize(this, String.valueOf(0 == location ? 1 : 0));
            // Example: 10 GB usable, 3 GB pending and an 8 GB content directory give 7 GB, which
            // is under 8 GB, so the insufficient-storage dialog is shown.
            if (new File(storagePathDest).getUsableSpace() - pendingBytes < OfflineUtils.directorySize(contentDirectory)) {
                currentDialog = dialogFactory.showInsufficientStorageDialog();
            } else {
                int sizeClass = OfflineContentUtils.getFileSizeClass(contentDirectory, hasFileName ? filePath : null);
                // Only a move away from location 0 on supporting storage is warned about; size
                // class 0 and moves back to location 0 start at once.
                if (0 == location && isMoveSupported && (0 != sizeClass)) {
                    if (2 == sizeClass) { // 2GB制限
                        DialogFactory factory = dialogFactory;
                        Context context = factory.context;
                        OfflineDialogFragment current = factory.dialog;
                        FragmentManager fragmentManager = factory.fragmentManager;
                        Fragment targetFragment = factory.targetFragment;
                        // Builds the dialog from the factory's current dialog, context, manager
                        // and target, as the factory methods would.
                        OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
                        // Callback 114 makes onDialogPositive start the move when the user
                        // continues.
                        builder.callbackId = 114;
                        builder.title = context.getString(R.string.offline_dialog_sd_warning_title);
                        builder.icon = R.drawable.ic_action_warning;
                        // The warning message is formatted with the warning URL string as its
                        // argument.
                        builder.message = String.format(context.getString(R.string.offline_dialog_2gb_limit_move),
                                context.getString(R.string.offline_dialog_sd_warning_url));
                        builder.positiveText = context.getString(R.string.offline_dialog_continue);
                        builder.negativeText = context.getString(R.string.offline_dialog_cancel);
                        builder.targetFragment = targetFragment;
                        OfflineDialogFragment dialog = builder.show(fragmentManager);
                        // Stored in the factory as well, so the factory and currentDialog both
                        // refer to this dialog.
                        factory.dialog = dialog;
                        currentDialog = dialog;
                    } else {
                        currentDialog = dialogFactory.showSdCardWarningDialog();
                    }
                } else {
                    startMoveService();
                }
            }
        }
        // Every branch, including the early returns above, ends with the superclass result.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * UI初期化(Viewバインド)
     */
    public void bindViews() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.offline_menu_detail);
        }

        controlIcon = findViewById(R.id.item_control);
        statusHeader = findViewById(R.id.item_status_header);
        statusText = findViewById(R.id.item_status);
        ImageView thumbnailView = findViewById(R.id.item_thumbnail);
        TextView titleView = findViewById(R.id.item_title);
        TextView subtitleView = findViewById(R.id.item_subtitle);
        TextView contentVendorView = findViewById(R.id.item_content_vendor);
        TextView dateView = findViewById(R.id.item_date);
        TextView sizeView = findViewById(R.id.item_size);
        TextView locationView = findViewById(R.id.item_location);
        TextView directoryView = findViewById(R.id.item_directory);
        View fileNameLayout = findViewById(R.id.view_file_name);
        TextView fileNameView = findViewById(R.id.item_file_name);
        View posterLayout = findViewById(R.id.view_poster);
        ImageView posterView = findViewById(R.id.item_poster);

        // Reads the fields that identify the item and where it is stored; an empty result leaves
        // every view unbound.
        Cursor cursor = database.rawQuery("select universal_name, revision, path, location, total_size, downloaded_date from library where _id=?;",
                new String[] { String.valueOf(itemId) });
        if (cursor.moveToFirst()) {
            universalName = cursor.getString(0);
            revision = cursor.getString(1);
            relativePath = cursor.getString(2);
            location = cursor.getInt(3);
            totalSize = cursor.getLong(4);
            String downloadedDate = cursor.getString(5);
            // The cursor is closed before the parcel work, and closed in the else branch too.
            cursor.close();
            contentDirectory = OfflineContentUtils.getOfflineDirectory(this, location) + "/" + relativePath;
            ParcelDocument parcel = new ParcelDocument();
            // If the parcel document fails to load, updateDetailViews is not called and only the
            // action bar is set up.
            if (parcel.load(contentDirectory)) {
                String relativeFilePath = parcel.getMediaUrl();
                // Example: contentDirectory "/x/offline/a" with media URL "v/m.mp4" gives the
                // canonical path of "/x/offline/a/v/m.mp4".
                filePath = OfflineUtils.canonicalPath(String.format("%s/%s", contentDirectory, relativeFilePath));
                mediaType = OfflineUtils.resolveMediaType(this, filePath, parcel.getMediaType());
                if (2 == mediaType) {
                    contentInfo = WsdMetadataHelper.loadMetadata(this, itemId);
                    // hasFileName keeps its old value for any media type other than 2.
                    hasFileName = parcel.isRelativeVideoPath();
                }
                browseUrl = parcel.getLicenseRetakeUrl();
                title = parcel.getContentString("title");
                // Falls back to the metadata's description label, then to an empty string if both
                // are null.
                if (TextUtils.isEmpty(title) && null != contentInfo) {
                    title = contentInfo.getDescriptionLabel();
                }
                title = (title != null) ? title : "";
                String thumbnailPath = parcel.getContentString("thumbnail_url");
                if (TextUtils.isEmpty(thumbnailPath)) {
                    if (null != contentInfo) {
                        String[] icon = contentInfo.getIconUriAndId();
                        if (null != icon) {
                            // The thumbnail path is built as "images/" plus the second element of
                            // the icon pair.
                            thumbnailPath = "images/" + icon[1];
                        }
                    }
                }

                int thumbnailSize;
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Example: a 1080x1920 screen gives 1080 in portrait; 1920x1080 in landscape gives
                // 1920 / 2 = 960.
                if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                    thumbnailSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                } else {
                    thumbnailSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2;
                }

                // サムネイル表示
                Bitmap bitmap = OfflineContentUtils.decodeThumbnail(this, thumbnailSize, thumbnailSize, contentDirectory, thumbnailPath, R.string.offline_no_image);
                thumbnailView.setImageBitmap(bitmap);
                // Recorded for the move service even when thumbnailPath is empty or null.
                imagePath = contentDirectory + "/" + thumbnailPath;
                controlIcon.setOnClickListener(new DispatchingClickListener(this));
                titleView.setText(title);
                String subtitle = parcel.getContentString("subtitle");
                if (TextUtils.isEmpty(subtitle)) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setText(subtitle);
                }
                String vendor = parcel.getContentString("content_vendor");
                if (TextUtils.isEmpty(vendor)) {
                    if (null != contentInfo) {
                        vendor = contentInfo.contentVendor;
                    }
                }
                if (TextUtils.isEmpty(vendor)) {
                    contentVendorView.setVisibility(View.GONE);
                } else {
                    contentVendorView.setText(vendor);
                }
                if (!TextUtils.isEmpty(downloadedDate)) {
                    // Shows only the first 19 characters of the stored download date.
                    dateView.setText(downloadedDate.substring(0, 19));
                }
                sizeView.setText(OfflineUtils.formatSize(totalSize, 2));
                locationView.setText(getString(0 == location ? R.string.offline_menu_builtin_storage_msg : R.string.offline_menu_sd_card));
                // For a relative video path, the directory row shows the video's parent folder and
                // the file name row is shown; otherwise the content directory is shown and the
                // file name row is hidden.
                if (!parcel.isRelativeVideoPath()) {
                    directoryView.setText(contentDirectory);
                    fileNameLayout.setVisibility(View.GONE);
                } else {
                    File videoFile = new File(filePath);
                    String directory = videoFile.getParent();
                    directoryView.setText(directory);
                    String videoFileName = videoFile.getName();
                    fileNameView.setText(videoFileName);
                }
                String posterPath = parcel.getContentString("poster_url");
                if (TextUtils.isEmpty(posterPath)) {
                    posterLayout.setVisibility(View.GONE);
                } else {
                    // The poster always uses the smaller screen dimension, whatever the
                    // orientation.
                    thumbnailSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    bitmap = OfflineContentUtils.decodeThumbnail(this, thumbnailSize, thumbnailSize, contentDirectory, posterPath, R.string.offline_no_image);
                    posterView.setImageBitmap(bitmap);
                }
                // Fills the description and status rows once the static fields above are set.
                updateDetailViews();
            }
        } else {
            cursor.close();
        }
    }

    /**
     * ライセンスロード開始
     */
    public final void startLoader() {
        // onCreateLoader reads the item id back from arg_id.
        Bundle bundle = new Bundle();
        bundle.putInt("arg_id", itemId);
        LoaderManager.getInstance(this).restartLoader(1, bundle, loaderCallbacks);
    }

    /**
     * 時刻合わせ設定(自動/手動)判定
     * @return 完了可否
     */
    public final boolean isDateValid() {
        // Shows the date-setting dialog as a side effect, so callers only need to return on false.
        if (OfflineUtils.isDateTimeSettingRequired(this)) {
            currentDialog = dialogFactory.showDateSettingDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * 再生開始
     */
    public final void playContent() {
        // 時刻チェック
        if (!isDateValid()) {
            return;
        }
        // mediaType 2 skips every license check and falls through to playback.
        if (2 != mediaType) {
            if (1 != mediaType) {
                Toast.makeText(getApplicationContext(), getString(R.string.offline_error_media_type_is_not_supported), Toast.LENGTH_LONG).show();
                return;
            } else {
                long remaining = OfflineLicenseUtils.getRemainingPlaybackTime(this, universalName, revision);
                // The literal equals Long.MIN_VALUE + 1, a value distinct from the Long.MIN_VALUE
                // handled below.
                if (0 == remaining || -9223372036854775807L == remaining) {
                    if (!TextUtils.isEmpty(browseUrl)) {
                        // Browse画面へ遷移する
                        Uri uri = Uri.parse(getApplication().getPackageName() + ":browse:" + browseUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // 0 gives the expired dialog; the other sentinel gives the unavailable dialog.
                    currentDialog = (0 == remaining) ? dialogFactory.showLicenseExpiredDialog(itemId) : dialogFactory.showLicenseUnavailableDialog(itemId);
                    return; // 再生不可
                }
                if (Long.MIN_VALUE == remaining) {
                    int networkType = OfflineUtils.getNetworkType(this);
                    // A network type of 1 blocks acquisition with a network error dialog.
                    if (1 == networkType) {
                        currentDialog = dialogFactory.showNetworkErrorDialog();
                        return;
                    }
                    // Network type 3 is allowed even when mobile networks are not.
                    if (!DownloadUtils.isMobileNetworkAllowed(this) && 3 != networkType) {
                        currentDialog = dialogFactory.showMobileNetworkDialog();
                        return;
                    }
                    // The date is checked again before acquisition.
                    if (!isDateValid()) {
                        return;
                    }
                    // Playback continues in loaderCallbacks.onLoadFinished once the license loader
                    // completes.
                    startLoader();
                    currentDialog = dialogFactory.showLicenseAcquiringDialog();
                    return;
                }
            }
        }
        // Reached for mediaType 2, or for mediaType 1 with a remaining time that matches none of
        // the checks above.
        OfflineContentUtils.startPlayback(this, itemId);
    }

    /**
     * コンテンツ更新
     */
    public void updateDetailViews() {
        ParcelDocument document = new ParcelDocument();
        // Reloads the document on every call, and the screen finishes if it can no longer be read.
        if (!document.load(contentDirectory)) {
            finish();
            return;
        }
        // The description and status rows are refreshed only while DownloadState.initialized is set.
        // The document load check above still finishes the screen when it fails.
        if (DownloadState.initialized) {
            View descriptionLabel = findViewById(R.id.view_description);
            View contentDescriptionLayout = findViewById(R.id.view_content_description);
            TextView contentDescriptionView = findViewById(R.id.item_content_description);
            View runningTimeLayout = findViewById(R.id.view_running_time);
            TextView runningTimeView = findViewById(R.id.item_running_time);
            View releaseDateLayout = findViewById(R.id.view_release_date);
            TextView releaseDateView = findViewById(R.id.item_release_date);

            // メタデータからコンテンツ説明を抽出
            String contentDescription = document.getContentString("content_description");
            // The description comes from the parcel first, then from the metadata.
            if (TextUtils.isEmpty(contentDescription) && null != contentInfo) {
                contentDescription = contentInfo.contentDescription;
            }

            long duration = 0;
            // Runs a separate query through the helper instead of the database field.
            Cursor cursor = OfflineDbHelper.getInstance(this).getWritableDatabase().rawQuery("select duration from library where _id=?;",
                    new String[] { String.valueOf(itemId) });
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                duration = cursor.getLong(0);
                cursor.close();
            }
            // Converts milliseconds to seconds; for example 5,400,000 gives 5400. Durations under
            // 1000 ms become 0.
            long durationSeconds = duration / 1000;
            // Uses the license content's running_time only when the database duration is 0.
            Long castleRunningTime = document.ensureLicenseContent() ? (null != document.licenseContent ? (long)document.licenseContent.optDouble("running_time") : null) : null;
            if (0 == durationSeconds) {
                durationSeconds = (null != castleRunningTime) ? castleRunningTime : 0;
            }
            Long runningTime = durationSeconds;
            String runningTimeLabel = null;
            if (0 < runningTime) {
                // Example: 5400 seconds gives 5400 / 60 = 90 minutes and 5400 % 60 = 0 seconds.
                runningTimeLabel = String.format(getString(R.string.offline_detail_running_time_value), runningTime / 60, runningTime % 60);
            }
            String releaseDateValue = document.getContentString("release_date");
            long timestamp = OfflineUtils.parseDateToMillis(releaseDateValue);
            // A parse result of Long.MIN_VALUE or Long.MAX_VALUE means the release date is not
            // shown.
            if (Long.MIN_VALUE == timestamp || Long.MAX_VALUE == timestamp) {
                releaseDateValue = null;
            }
            // When description, running time and release date are all empty, the whole section,
            // heading included, is hidden.
            if (TextUtils.isEmpty(contentDescription) && TextUtils.isEmpty(runningTimeLabel) && TextUtils.isEmpty(releaseDateValue)) {
                descriptionLabel.setVisibility(View.GONE);
                contentDescriptionLayout.setVisibility(View.GONE);
                runningTimeLayout.setVisibility(View.GONE);
                releaseDateLayout.setVisibility(View.GONE);
            } else {
                descriptionLabel.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contentDescription)) {
                    contentDescriptionLayout.setVisibility(View.GONE);
                } else {
                    contentDescriptionLayout.setVisibility(View.VISIBLE);
                    contentDescriptionView.setText(OfflineUtils.toHtml(contentDescription));
                    contentDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                if (TextUtils.isEmpty(runningTimeLabel)) {
                    runningTimeLayout.setVisibility(View.GONE);
                } else {
                    runningTimeLayout.setVisibility(View.VISIBLE);
                    runningTimeView.setText(runningTimeLabel);
                }
                if (TextUtils.isEmpty(releaseDateValue)) {
                    releaseDateLayout.setVisibility(View.GONE);
                } else {
                    releaseDateLayout.setVisibility(View.VISIBLE);
                    // Keeps the first 10 characters of the formatted release date.
                    String releaseDate = OfflineUtils.formatDateTime(new Date(timestamp)).substring(0, 10);
                    releaseDateView.setText(releaseDate);
                }
            }
            String status;
            boolean hasError = false;
            if (2 == mediaType) {
                status = WsdMetadataHelper.getLicenseStatusText(this, filePath);
            } else if (1 == mediaType) {
                // first is the remaining play time and second the expiration; the branches below
                // compare them with 0, Long.MIN_VALUE and Long.MAX_VALUE.
                Pair<Long, Long> remaining = OfflineLicenseUtils.queryLicenseDurations(this, universalName, revision);
                long playRemaining = remaining.first;
                long expiration = remaining.second;
                // The sentinel checks must come before the numeric comparisons, because
                // Long.MIN_VALUE would otherwise take the negative-expiration branch.
                if (0 == playRemaining || 0 == expiration) {
                    status = getString(R.string.offline_status_expired);
                    hasError = true;
                } else if (Long.MIN_VALUE == playRemaining && Long.MIN_VALUE == expiration) {
                    status = getString(R.string.offline_status_not_acquired);
                    statusHeader.setText(getString(R.string.offline_detail_license));
                } else if (Long.MIN_VALUE == playRemaining && Long.MAX_VALUE == expiration) {
                    status = getString(R.string.offline_status_acquisition_failure);
                    statusHeader.setText(getString(R.string.offline_detail_license));
                    hasError = true;
                } else if (Long.MAX_VALUE == playRemaining && Long.MAX_VALUE == expiration) {
                    status = getString(R.string.offline_status_never_expire);
                } else if (Long.MAX_VALUE == playRemaining || Long.MAX_VALUE == expiration) {
                    if (Long.MAX_VALUE != playRemaining) {
                        status = OfflineUtils.formatDateTime(new Date(new Date().getTime() + playRemaining * 1000)).substring(0, 19);
                    } else {
                        status = OfflineUtils.formatRemaining(this, expiration);
                    }
                } else if (expiration < 0) {
                    status = OfflineUtils.formatDateTime(new Date(new Date().getTime() + playRemaining * 1000)).substring(0, 19)
                            + "\n"
                            + OfflineUtils.formatRemaining(this, expiration * -1);
                } else if (playRemaining <= expiration) {
                    status = OfflineUtils.formatDateTime(new Date(new Date().getTime() + playRemaining * 1000)).substring(0, 19);
                } else {
                    status = OfflineUtils.formatRemaining(this, expiration);
                }
            } else {
                status = "";
            }
            statusText.setText(status);
            // The error icon marks expired or failed licenses; every other status gets the play
            // icon.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), hasError ? R.drawable.ic_action_error_l : R.drawable.ic_action_play_over_video_l);
            controlIcon.setImageBitmap(bitmap);
        }
    }

    /**
     * ライセンスローダーリスナー
     */
    public final LoaderManager.LoaderCallbacks<Integer> loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle bundle) {
            // The item id comes from the bundle built in startLoader.
            return new LicenseLoader(DetailActivity.this, bundle.getInt("arg_id"));
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // -1 means failure; any other value is passed to startPlayback as the item id.
            int value = (Integer) data;
            // The loader is destroyed so its finished result is not delivered again when the
            // activity reattaches to it.
            LoaderManager.getInstance(DetailActivity.this).destroyLoader(loader.getId());
            // Queues a refresh on the UI thread before either result is handled.
            runOnUiThread(new DeferredRefreshTask(DetailActivity.this, 0));
            if (-1 == value) {
                // The last log is read before the logs are cleared, so the error dialog shows that
                // message.
                String lastLog = DownloadState.getLastLog();
                DownloadState.clearLogs();
                currentDialog = dialogFactory.showErrorDialog(lastLog);
            } else {
                OfflineContentUtils.startPlayback(DetailActivity.this, value);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {}
    };

    /**
     * バックグラウンド再開
     */
    public final void startBackgroundWork() {
        // Order here: service start and receiver registration come first, then the refresh post,
        // then the view binding.
        OfflineUtils.saveUserAgent(this);
        InitializeService.start(this, InitializeService.START_MODE.ACTION_NORMAL);
        messageReceiver = OfflineMessageReceiver.register(this, messageKeys, new BroadcastDispatcher(this));
        // Posts the single refresh task one second later; the stop handlers cancel it.
        handler.postDelayed(null == refreshTask ? refreshTask = new DeferredTask(this) : refreshTask, 1000);
        // Re-reads the item's row and parcel on each start, so a completed move's new location is
        // shown.
        bindViews();
    }

    /**
     * コンテンツ移動サービス開始
     */
    public final void startMoveService() {
        // The move service is only started while DownloadState.initialized is set. Otherwise this call
        // does nothing, and no dialog is shown.
        if (DownloadState.initialized) {
            // 移動サービスを起動する
            String oldWsdFileName = hasFileName ? new File(filePath).getName() : null;
            Context context = getApplicationContext();
            Intent intent = new Intent(context, MoveContentService.class);
            // itemId is sent as both the notification id and the content id.
            intent.putExtra("extra_notification_id", itemId);
            intent.putExtra("extra_content_title", title);
            intent.putExtra("extra_large_icon_path", imagePath);
            intent.putExtra("extra_content_id", itemId);
            intent.putExtra("extra_current_location", location);
            intent.putExtra("extra_path", relativePath);
            intent.putExtra("extra_total_size", totalSize);
            intent.putExtra("extra_compat_old_wsdc_file_name", oldWsdFileName);
            // API 26 and higher start the service as a foreground service.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // The moving dialog opens right after the service is started.
            currentDialog = dialogFactory.showMovingDialog(itemId);
        }
    }

    /**
     * コンテンツ詳細ダイアログ通知
     * @param fragment フラグメント
     */
    @Override
    public void onDialogPositive(DialogFragment fragment) {
        int callbackId = ((OfflineDialogFragment) fragment).callbackId;
        // Callbacks 109, 110 and 111 discard the item and close the screen. Callback 106
        // only closes it. Callback 113 opens the system date settings in a new task.
        if (109 == callbackId || 110 == callbackId || 111 == callbackId) {
            LibraryFiles.discardItem(getApplicationContext(), itemId);
            finish();
        } else if (114 == callbackId) {
            startMoveService();
        } else {
            if (106 == callbackId) {
                finish();
            } else if (113 == callbackId) {
                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * コンテンツ詳細ダイアログキャンセル通知
     * @param fragment フラグメント
     */
    @Override
    public void onDialogCancel(DialogFragment fragment) {
        int callbackId = ((OfflineDialogFragment) fragment).callbackId;
        // Only callback 115 reacts to cancel; an item missing from movingMap shows no dialog.
        if (115 == callbackId) {
            if (null != DownloadState.movingMap.get(itemId)) {
                // Only items already in movingMap are flipped to true. restoreDialog then shows
                // the canceling dialog instead of the moving dialog after recreation.
                DownloadState.movingMap.put(itemId, true);
                currentDialog = dialogFactory.showMoveCancelingDialog();
            }
        }
    }

    /**
     * ダイアログ前処理
     */
    public final void cancelPendingDialog() {
        // Only dialogs with callback 115 or 116 are dismissed here, and they are dismissed through
        // dialogFactory.
        if (null != currentDialog) {
            int callbackId = currentDialog.callbackId;
            if (115 == callbackId || 116 == callbackId) {
                dialogFactory.dismissDialog();
            }
        }
    }

    /**
     * ダイアログ復元
     */
    public final void restoreDialog() {
        // Any existing 115 or 116 dialog is dismissed first, so restoring does not stack a second
        // copy.
        cancelPendingDialog();
        if (null != DownloadState.movingMap.get(itemId)) {
            Boolean canceling = DownloadState.movingMap.get(itemId);
            if (null == canceling) {
                return;
            }
            // true shows the canceling dialog and false shows the moving dialog, matching the
            // value onDialogCancel stores.
            currentDialog = canceling ? dialogFactory.showMoveCancelingDialog() : dialogFactory.showMovingDialog(itemId);
        }
    }

}
