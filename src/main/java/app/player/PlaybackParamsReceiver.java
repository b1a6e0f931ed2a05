/*
 * Receives local broadcasts for one action and hands the PlayerConfig in the app_params extra to
 * the download fragment reached through the listener. The constructor registers the receiver with
 * LocalBroadcastManager, so it receives from the moment it is built. Each request is applied at
 * once through handleRequest when the fragment is resumed and its listener, if any, is visible to
 * the user. Otherwise the request is parked in pendingRequest.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.offline.DownloadMessageHandler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDownloadFragment;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

/**
 * ファイルDL画面起動データを受け取る。
 */
public class PlaybackParamsReceiver extends BroadcastReceiver {
    /**
     * Has no methods, yet onReceive casts the listener to DownloadMessageHandler, so any other
     * implementation fails there with ClassCastException.
     */
    public static interface Listener {
    }

    public Listener listener; //!< このデータの受け手
    public LocalBroadcastManager broadcaster; //!< ローカルレシーバIF

    @Override
    public void onReceive(Context context, Intent intent) {
        OfflineDownloadFragment controller = ((DownloadMessageHandler)listener).controller;
        if (intent.hasExtra("app_params")) {
            PlayerConfig params = (PlayerConfig) intent.getSerializableExtra("app_params");
            // When the fragment is not added, the request is discarded rather than kept.
            if (controller.isAdded()) {
                // Not ready either while the first-time storage selector (HomeActivity.isVisibleToUser)
                // is open: its answer (request code 2000) replays the held request.
                boolean ready = controller.isResumed()
                        && (null == controller.listener || controller.listener.isVisibleToUser());
                // セッションが準備できていなければ後で適用するために保持する
                if (!ready) {
                    controller.pendingRequest = params;
                } else {
                    controller.handleRequest(params);
                }
            }
        }
    }

    /**
     * コンストラクタ。
     * @param context   アプリケーションコンテキスト。
     * @param listener  このデータの受け手。
     */
    public PlaybackParamsReceiver(Context context, Listener listener, String action) {
        this.listener = listener;

        // ローカルレシーバ登録
        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
        broadcaster.registerReceiver(this, new IntentFilter(action));
    }
}
