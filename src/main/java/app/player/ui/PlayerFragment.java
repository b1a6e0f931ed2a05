/*
 * Hosts an ExoPlayer video screen. It inflates the layout, wires the rate control, the skip-button
 * icons and the controller-visibility listener, and reads the movie, start position and config
 * from saved state or the launching intent. It also registers a PlayerLifecycleObserver that calls
 * back through the PlayerHost methods. Playback setup starts with an update check that carries a
 * ResultCallback bound to this fragment. Release stores the player state, saves the log id,
 * flushes queued logs and stops the web APIs, while the shared PlaybackReporter singleton is taken
 * in onCreate and reset in onDestroy.
 */
package app.player.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.player.Movie;
import app.player.PlayerCallback;
import app.player.PlayerManager;
import app.update.UpdateLauncher;
import jp.co.ixnerex.cencplayer.webapi.WebAPIHelper;
import jp.co.ixnerex.cencplayerlib.player.core.PlaybackReporter;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerLifecycleObserver;
import jp.co.ixnerex.cencplayerlib.player.logger.SenderController;
import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;
import webapi.ApiStarter;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * PlayerFragment はプレイヤーのUI及びPlayerに依存する共通コードで構成されています。
 */
public class PlayerFragment extends Fragment implements
        PlayerControlView.VisibilityListener, PlayerLifecycleObserver.PlayerHost {

    /**
     * Set in onCreate to the process-wide PlaybackReporter.instance; releasePlayer and onDestroy
     * use it directly, so onCreate must have run before either.
     */
    public PlaybackReporter playbackReporter = null;

    /**
     * Holds the SimpleExoPlayer together with the duration and position kept after release;
     * methods here test it for null, and saveState is reached only after such a test.
     */
    public PlayerManager playerManager;

    /**
     * One cookie store is shared by every instance of this fragment and is installed as the
     * process default in onViewCreated.
     */
    public static final CookieManager cookieManager = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Comes from the saved bundle or the intent "position" extra (default 0), is refreshed by
     * saveState and written back by onSaveInstanceState.
     */
    public long position; //onSaveInstanceState用に用意
    public boolean needsRestore;
    /**
     * Overwritten from preferences in onViewCreated and each onResume, and by saveState with the
     * manager's current playing flag.
     */
    public boolean playWhenReady; //設定 再生準備ができたら自動的に再生する
    /**
     * Parsed from a string preference and applied to playerView in onResume.
     */
    public int resizeMode; //設定 アスペクト比の指定

    public Movie movie;
    public PlayerConfig appParams;

    //UlView
    public PlayerView playerView;
    public View loadingView;

    public ApiStarter webApi;

    /**
     * Becomes true only when onCreate or onViewCreated received a saved bundle.
     */
    public boolean restored = false;

    //rateControl
    public RateControl rateControl;

    public OverlayView overlayView;

    public PlayerCallback callback;

    public ImageButton rewindButton;
    public ImageButton fastForwardButton;

    /**
     * Prefers the live player's duration; when the player is null or reports C.TIME_UNSET it falls
     * back to manager.duration, which releasePlayer stores, and with no manager it returns 0.
     */
    @Override
    public long getDuration() {
        return playerManager == null ? 0
                : (playerManager.player != null && playerManager.player.getDuration() != C.TIME_UNSET
                        ? playerManager.player.getDuration() : playerManager.duration);
    }

    public void launchUpdateCheck() {
        FragmentActivity context = getActivity();
        // The callback keeps a reference to this fragment so the update-check result can reach it.
        ResultCallback launcherCallback = new ResultCallback(this, 0);

        // Serialises this launch with any other code synchronised on UpdateLauncher.class.
        synchronized (UpdateLauncher.class) {
            UpdateLauncher.launchUpdateCheck(context, launcherCallback, false);
        }
    }

    @Override
    public boolean canStartPlayback() {
        // With no host callback playback is allowed; otherwise the host accepts or rejects each
        // movie.
        return callback != null ? callback.onMovieSelected(movie) : true;
    }

    /**
     * Built at field initialisation so it exists before initWebApi passes it to setCompletion.
     */
    public ApiStarter.WebApiCallback webApiCallback = new WebApiHandler(this) {
    };

    /**
     * Starts the player set-up (update check, then provisioning, then DeferredTask) while no
     * player exists and the host accepts the movie.
     */
    @Override
    public void initializePlayer() {
        // The hasPlayer guard turns repeated lifecycle calls into no-ops while a player exists.
        if (!hasPlayer() && canStartPlayback()) {
            launchUpdateCheck();
        }
    }

    @Override
    public boolean hasPlayer() {
        // Turns false after releasePlayer even though the manager object remains, because release
        // nulls only manager.player.
        return playerManager != null && playerManager.player != null;
    }

    /** The web API callback; WebAPIHelper reaches the fragment through it. */
    public static class WebApiHandler implements ApiStarter.WebApiCallback {
        public final PlayerFragment fragment;

        public WebApiHandler(PlayerFragment fragment) {
            this.fragment = fragment;
        }
    }

    @Override
    public void releasePlayer() {
        if (playerManager != null) {
            // State is read before the player is released, since saveState asks the live manager
            // for position and play state.
            saveState();
            if (callback != null) {
                callback.onStop();
            }
            PlayerManager manager = playerManager;
            SimpleExoPlayer exoPlayer = manager.player;
            if (exoPlayer != null) {
                // The listener is detached first so the player sends no more events to it during
                // teardown.
                exoPlayer.removeListener(manager.settings.listener);
                // Duration and position are copied onto the manager so getDuration and a later
                // restart still have values once the player is gone.
                manager.duration = manager.player.getDuration();
                manager.position = manager.player.getCurrentPosition();
                manager.player.release();
                // Clearing the reference lets initializePlayer build a fresh player next time.
                manager.player = null;
            }
        }
        // The log flush below runs even when no manager was ever created.
        PlaybackReporter reporter = playbackReporter;
        if (reporter.logger != null) {
            // ログIDを保存してから溜まったログを送信する
            String logId = String.valueOf(reporter.logId);
            Context context = reporter.context;
            // Stored in preferences named after the app package, opened with mode 0 (private).
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
            editor.putString("log_id", logId);
            editor.apply();
            SenderController sender = reporter.logger;
            // The database receives only the status lines and is closed in finally even if
            // writeLog or startSender throws.
            SQLiteDatabase database = SenderController.LogDatabase.openDatabase(sender.context);
            try {
                if (sender.settings.getValue("URL", null, String.class) == null) {
                    sender.logWriter.writeLog(database, "PostAll", "error(URL == null)");
                } else {
                    sender.logWriter.writeLog(database, "PostAll", "inImmediately=%s", "yes");
                    // Maps the sender's result to a status line: 0 is Pending, 3 Uploading, 2
                    // StartAsync, and any other value is logged with its number, e.g. 5 gives
                    // "unknown(5)".
                    int result = sender.startSender(true);
                    if (result == 0) {
                        sender.logWriter.writeLog(database, "PostAll", "Pending");
                    } else if (result == 3) {
                        sender.logWriter.writeLog(database, "PostAll", "Uploading");
                    } else if (result == 2) {
                        sender.logWriter.writeLog(database, "PostAll", "StartAsync");
                    } else {
                        sender.logWriter.writeLog(database, "PostAll", "unknown(%d)", result);
                    }
                }
            } finally {
                database.close();
            }
            // The sender is stopped right after the immediate send request.
            reporter.logger.stopSender();
        }
        // Null when initWebApi failed or has not run.
        if (webApi != null) {
            webApi.stopAPIs();
        }
    }

    public void initWebApi() {
        // WebAPIライブラリを使う場合
        // WebAPIライブラリのnewInstance()を使って、APIスタータークラスのインスタンスを取得する。
        try {
            // Cleared first so that any failure leaves webApi null.
            webApi = null;
                // asSubclass checks at run time that WebAPIHelper is an ApiStarter before
                // newInstance calls its no-argument constructor.
                webApi = WebAPIHelper.class.asSubclass(ApiStarter.class).newInstance();

            // WebAPIライブラリの初期化
            webApi.initParam(this.getContext(), appParams);

            // ライブラリ側からのコールバックを受け取るリスナーを設定する。
            webApi.setCompletion(webApiCallback);
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            //導入した対応ライブラリパッケージ名とWebAPIHelperのimport形式が間違っている可能性があります。
            e.printStackTrace();
            // A null webApi makes releasePlayer skip stopAPIs.
            webApi = null;
        }
    }

    /**
     * Requires a non-null playerManager; the movie is taken from the manager's settings so the
     * saved movie is the one that played.
     */
    public final void saveState() {
        position = playerManager.getPosition();
        movie = playerManager.settings.movie;
        playWhenReady = playerManager.isPlaying();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the same three keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            movie = savedInstanceState
                    .getParcelable("movie");
            position = savedInstanceState
                    .getLong("position");

            appParams = (PlayerConfig) savedInstanceState
                    .getSerializable("app_params");
            restored = true;
        }

        //playerSDK動作ログの送信クラスの初期化を行う。
        if (PlaybackReporter.instance == null) {
            // Created lazily from the first activity and then reused by later fragments.
            PlaybackReporter.instance = new PlaybackReporter(getActivity());
        }

        //PlaybackReporterのリスナーを登録する
        PlaybackReporter reporter = PlaybackReporter.instance;
        playbackReporter = reporter;
        // Makes this fragment the reporter's player listener until onDestroy clears it.
        reporter.player = new PlayerListenerBridge(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlaybackReporter reporter = playbackReporter;
        // A failed stop() breaks out and skips queueNotify, but the cleanup after the block still
        // runs.
        finish:
        {
            // 状態を進められない場合は送信しない
            try {
                reporter.state = reporter.state.stop();
            } catch (IllegalStateException e) {
                break finish;
            }
            try {
                reporter.queueNotify();
            } catch (JSONException e) {
                // A JSON failure is only printed and does not stop the cleanup.
                e.printStackTrace();
            }
        }
        // The reporter outlives the fragment, so it is reset to PREPARING with no listener,
        // logger, settings or logs for the next fragment.
        SenderController sender = reporter.logger;
        if (sender != null) {
            sender.stopSender();
            reporter.logger = null;
        }
        reporter.player = null;
        reporter.stateChangedLogs = new JSONArray();
        reporter.settings = null;
        reporter.state = PlaybackReporter.PlaybackState.PREPARING;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The identity check avoids replacing the default handler when it is already installed.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        rateControl = new RateControl(view.findViewById(R.id.player_rate_control));

        loadingView = view.findViewById(R.id.progressLoading);

        playerView = view.findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.requestFocus();

        overlayView = view.findViewById(R.id.player_overlay);

        fastForwardButton = view.findViewById(R.id.exo_ffwd);
        // The icon is picked by name from an integer resource, e.g. a value of 10 looks up
        // "ic_arrow_fast_forward_10"; getIdentifier returns 0 when no such drawable exists.
        int fastForwardDrawableId = getResources()
                .getIdentifier("ic_arrow_fast_forward_" + getResources().getInteger(R.integer.value_fast_forward_range), "drawable", getContext().getPackageName());
        fastForwardButton.setImageDrawable(getResources().getDrawable(fastForwardDrawableId, null));

        rewindButton = view.findViewById(R.id.exo_rew);
        // Same naming scheme as fast forward, keyed by the rewind range.
        int rewindDrawableId = getResources()
                .getIdentifier("ic_arrow_quick_rewind_" + getResources().getInteger(R.integer.value_quick_rewind_range), "drawable", getContext().getPackageName());
        rewindButton.setImageDrawable(getResources().getDrawable(rewindDrawableId, null));


        // Saved state wins over intent extras, so a recreated fragment resumes the saved position
        // rather than the one it was launched with.
        if (savedInstanceState != null) {
            movie = savedInstanceState
                    .getParcelable("movie");
            position = savedInstanceState
                    .getLong("position");
            appParams = (PlayerConfig) savedInstanceState.getSerializable("app_params");
            restored = true;
        } else {
            Intent args = getActivity().getIntent();
            movie = (Movie) args
                    .getParcelableExtra("movie");
            position = args.getLongExtra("position", 0L);
            appParams = (PlayerConfig) args
                    .getSerializableExtra("app_params");
        }
        // Runs after the arguments are read, so the preference value replaces playWhenReady.
        loadPreferences();

        //ライフサイクルPlayerHost
        getLifecycle().addObserver(new PlayerLifecycleObserver(this));

        //プレイレート表示用。設定で切り替える。
        rateControl.rateView.setVisibility(getResources()
                .getBoolean(R.bool.PLAYER_PLAYBACK_RATE_CONTROL_VISIBLE) ? View.VISIBLE : View.GONE);

        // Called last because it needs appParams, which is set above.
        initWebApi();
    }

    // コントローラーの表示が切り替わったとき
    @Override
    public void onVisibilityChange(int visibility) {
        // The rate view follows the controller only when the resource flag enables it, matching
        // its initial visibility in onViewCreated.
        if (getResources().getBoolean(R.bool.PLAYER_PLAYBACK_RATE_CONTROL_VISIBLE)) {
            rateControl.rateView.setVisibility(visibility);
        }
        if (callback != null) {
            callback.onControllerVisibilityChanged(visibility); //コントローラーの表示に合わせてcallbackに送る

        }
    }

    public void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        playWhenReady = sharedPreferences.getBoolean(
                getString(R.string.pref_key_playback_when_ready),
                getResources().getBoolean(R.bool.setting_auto_play_when_ready_default)
        );
        // The mode is stored as a string; a non-numeric value makes parseInt throw
        // NumberFormatException.
        resizeMode = Integer.parseInt(sharedPreferences.getString(
                getString(R.string.pref_key_resize_mode),
                getString(R.string.setting_resize_mode_default)
        ));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement PlayerCallback, callback stays null and each callback
        // call in this class is skipped.
        if (context instanceof PlayerCallback) {
            callback = (PlayerCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.player_fragment, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            canStartPlayback();
        } else {
            String message;
            if (callback != null) {
                // Denial is reported only when a host callback is attached.
                message = getString(R.string.storage_permission_denied);
                callback.onMessage(message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // playerView is null until onViewCreated; reloading here picks up settings changed while
        // the screen was paused.
        if (playerView != null) {
            loadPreferences();
            playerView.setResizeMode(resizeMode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { //システム使用
        // These keys must match those read in onCreate and onViewCreated.
        outState.putSerializable("app_params", appParams);
        outState.putParcelable("movie", movie);
        outState.putLong("position", position);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the enclosing fragment's resources and player, so it is built in onViewCreated once
     * the fragment is attached.
     */
    public class RateControl {

        public int speedIndex = 0;
        /**
         * Field initialisers run before the constructor body, so speeds is filled before
         * findSpeedIndex uses it.
         */
        public Float[] speeds = loadSpeeds(R.array.playback_speed_values, false);

        public float speed;
        public View rateView;
        public TextView indicator;

        public RateControl(View view) {
            speed = Float.parseFloat(getString(R.string.playback_speed_default));
            // Gives -1 when the default speed is not in the list.
            speedIndex = findSpeedIndex(speeds, speed);

            rateView = view;
            // Any exception while wiring the buttons hides the whole rate control view.
            try {
                (rateView.findViewById(R.id.rate_up))
                        .setOnClickListener(new OffsetClickListener(this, 1));
                (rateView.findViewById(R.id.rate_down))
                        .setOnClickListener(new OffsetClickListener(this, -1));

                View speedButton = view.findViewById(R.id.rate_indicator);
                // The selector list is reversed, so the dialog shows its entries in the opposite
                // order to the resource array.
                Float[] selectorSpeeds = loadSpeeds(R.array.playback_speed_selector_values, true);
                ArrayList<String> speedLabels = new ArrayList<>();

                for (Float speed : selectorSpeeds) {
                    speedLabels.add(getString(R.string.playback_speed_text, speed));
                }

                speedButton.setOnClickListener(new SpeedDialogListener(
                        this,
                        speedLabels,
                        selectorSpeeds
                ));

                indicator = view.findViewById(R.id.rate_indicator);
                updateIndicator();
            } catch (Exception e) {
                view.setVisibility(View.GONE);
            }

        }

        PlayerFragment getOwner() {
            return PlayerFragment.this;
        }

        /**
         * Does nothing without a manager; the speed change is applied only inside 0.5 to 8.0,
         * while the mute rule applies to any value.
         */
        public final void setSpeed(float newSpeed) {
            if (playerManager == null) {
                return;
            }

            SimpleExoPlayer player = playerManager.player;
            if (player != null) {
                // 0.5倍から8.0倍までの範囲のみ変更する
                if (0.5f <= newSpeed && newSpeed <= 8.0f) {
                    player.setPlaybackParameters(
                            new PlaybackParameters(newSpeed, 1.0f));
                }
            }

            player = playerManager.player;
            // 2倍速を超える場合は消音する
            if (player != null) {
                if (newSpeed > 2) {
                    player.setVolume (0);
                } else {
                    // Speeds of 2 or below restore full volume after an earlier mute.
                    player.setVolume (1);
                }
            }
            updateIndicator();
        }

        /**
         * Values are boxed, so indexOf compares with Float.equals and needs an exact match; e.g.
         * 1.0f is found, while a value absent from the array gives -1.
         */
        public final int findSpeedIndex(Float[] target, float value) {
            List<Float> speedList = Arrays.asList(target);
            return speedList.indexOf(value);
        }

        /**
         * An entry that is not a float is read as 1, and the TypedArray is recycled after reading;
         * e.g. [0.5, 1, 2] with isReverse gives [2, 1, 0.5].
         */
        public final Float[] loadSpeeds(int id, boolean isReverse) {
            TypedArray numbers = getResources().obtainTypedArray(id);
            ArrayList<Float> list = new ArrayList<>();
            for (int i = 0; i < numbers.length(); i++) {
                list.add(numbers.getFloat(i, 1));
            }
            numbers.recycle();

            if (isReverse) {
                Collections.reverse(list);
            }
            return list.toArray(new Float[] {});
        }

        public void updateIndicator() {
            // Shows one decimal place with rounding half up, e.g. 1.25 becomes "1.3".
            indicator.setText(String.format(Locale.JAPAN, "%.1f", speed));
        }
    }

}
