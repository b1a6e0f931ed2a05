/*
 * Tracks a media player's playback state through a guarded state machine and turns each accepted
 * state change into a timestamped snapshot that is queued as a heartbeat notification in a SQLite
 * table. applySettings must run first: when the heartbeat settings carry a non-empty URL, it
 * creates the SenderController, stores the sender settings and registers this object as its
 * listener. Until then logger stays null, so queueNotify returns at once and appendLog keeps no
 * entries. The transition methods append a snapshot to stateChangedLogs, and queueNotify bundles
 * the start parameters, a fresh snapshot and those logs into one row, then empties the log array.
 */
package jp.co.ixnerex.cencplayerlib.player.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import jp.co.ixnerex.cencplayerlib.player.logger.SenderController;
import jp.co.ixnerex.cencplayerlib.player.logger.SenderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player.PlayerManager;
import app.player.ui.PlayerListenerBridge;

/**
 * 再生状態と再生ログを管理し、ハートビート送信用の通知をデータベースに積むクラス。
 */
public class PlaybackReporter implements SenderController.SenderListener {

    /**
     * Static slot for a shared reporter; nothing in this class assigns it.
     */
    public static PlaybackReporter instance;


    /**
     * 再生状態。許可されていない遷移メソッドを呼ぶと IllegalStateException を投げる。
     * UNSET はラベルを持たない。
     */
    public enum PlaybackState {

        /**
         * The only move allowed from the initial state is prepare, which leads to PREPARING.
         */
        UNSET {
            @Override
            public PlaybackState prepare() {return PREPARING;}
        },

        PREPARING {
            @Override
            public PlaybackState markPrepared() {return PREPARED;}

            @Override
            public String label() {return "preparing";}
        },

        PREPARED {
            @Override
            public PlaybackState stop() {return EXIT;}

            @Override
            public PlaybackState pause() {return PAUSED;}

            @Override
            public PlaybackState play() {return PLAYING;}

            @Override
            public PlaybackState seek() {return SEEKING;}

            @Override
            public String label() {return "prepared";}
        },

        /**
         * PLAYING does not override play(), so a repeated go() while playing throws, is swallowed,
         * and adds no log entry.
         */
        PLAYING {
            @Override
            public PlaybackState stop() {return EXIT;}

            @Override
            public PlaybackState pause() {return PAUSED;}

            @Override
            public PlaybackState seek() {return SEEKING;}

            @Override
            public String label() {return "playing";}
        },

        PAUSED {
            @Override
            public PlaybackState stop() {return EXIT;}

            @Override
            public PlaybackState play() {return PLAYING;}

            @Override
            public PlaybackState seek() {return SEEKING;}

            @Override
            public String label() {return "paused";}
        },

        /**
         * EXIT overrides only label(), so every transition from it throws and the reporter methods
         * ignore them, which makes it terminal.
         */
        EXIT {
            @Override
            public String label() {return "exit";}
        },

        /**
         * SEEKING does not override seek(), so consecutive seek events collapse into one log
         * entry.
         */
        SEEKING {
            @Override
            public PlaybackState stop() {return EXIT;}

            @Override
            public PlaybackState pause() {return PAUSED;}

            @Override
            public PlaybackState play() {return PLAYING;}

            @Override
            public String label() {return "seeking";}
        };


        /**
         * These defaults reject every move, and each constant overrides only the moves it allows;
         * for example PREPARING.play() lands here and throws.
         */
        public PlaybackState prepare() {throw new IllegalStateException();}
        public PlaybackState markPrepared() {throw new IllegalStateException();}
        public PlaybackState play() {throw new IllegalStateException();}
        public PlaybackState pause() {throw new IllegalStateException();}
        public PlaybackState stop() {throw new IllegalStateException();}
        public PlaybackState seek() {throw new IllegalStateException();}
        public String label() {throw new IllegalArgumentException();}

    }


    /**
     * Empty type, but buildCurrentInfo casts player to PlayerListenerBridge, so any assigned
     * bridge must be that class or a ClassCastException follows.
     */
    public interface PlayerBridge {

    }


    // ========================================================
    //
    // プロパティ
    //
    // ========================================================

    /** true の場合、設定適用時に未送信の通知をデータベースから削除する */
    public boolean clearPendingOnSettings = true;

    /**
     * Zero means the counter has not been loaded yet; appendLog then reads it from the "log_id"
     * shared preference before its first increment.
     */
    public int logId = 0;

    /**
     * queueNotify reads these fields without a null check; it gets that far only once logger is
     * set, and applySettings sets logger only when settings is non-null with a heartbeat URL.
     */
    public PlayerConfig.HeartbeatConfig settings = null;
    /**
     * Null means heartbeat reporting is off. Queuing and log collection both check this field.
     */
    public SenderController logger = null;
    /**
     * Collects snapshot entries between queued notifications; queueNotify replaces it with an
     * empty array after a successful insert.
     */
    public JSONArray stateChangedLogs = new JSONArray();

    public float playbackRate = 1;
    public PlaybackState state = PlaybackState.UNSET;


    // ========================================================
    //
    // メンバ変数
    //
    // ========================================================

    public Context context;
    public PlaybackReporter.PlayerBridge player;


    // ========================================================
    //
    // 一般処理
    //
    // ========================================================

    public PlaybackReporter(Context context) {
        this.context = context;
    }


    /**
     * Returns immediately when reporting is off; otherwise it writes one notify row and may start
     * the sender.
     */
    public final void queueNotify() throws JSONException {
        if(logger == null) return;

        JSONObject currentInfo = buildCurrentInfo();

        JSONObject startParam = new JSONObject()
                .put("start_position", (double) settings.startPosition)
                .put("heartbeat_url", settings.heartbeatUrl)
                .put("heartbeat_interval", settings.heartbeatInterval)
                .put("flush_pool_count", settings.flushPoolCount)
                .put("session_code", settings.sessionCode);

        JSONObject stateChanged = new JSONObject();
        stateChanged
                .put("start_param", startParam != null ? startParam : "")
                .put("current_info", currentInfo)
                .put("state_changed_logs", stateChangedLogs != null ? stateChangedLogs : new JSONArray());

        String json = stateChanged.toString();

        {
            SenderController sender = logger;
            SQLiteDatabase db = SenderController.LogDatabase.openDatabase(sender.context);
            try {
                db.execSQL("insert into t_notify (date,notify) values (?,?);",
                        new String[]{SenderController.LogDatabase.formatDate(new Date()), json});
                // After logging the insert, the next statement keeps only the newest MaxPoolCount
                // rows by date; with the default of 100 and 101 rows, the oldest row is deleted.
                sender.logWriter.writeLog(db, "AddNotify", "%s", json);
                // 最大件数を超えた古い通知を削除
                db.execSQL("delete from t_notify where not (id in (select id from t_notify order by date desc limit ?))",
                        new Object[]{Integer.valueOf(sender.settings.getNumber("MaxPoolCount", Integer.valueOf(100)).intValue())});
                SenderService service = sender.service;
                // The pool is only counted when no sender task thread is running. With
                // FlushPoolCount 50, the 50th pending row triggers startSender(true).
                if (!(service != null && service.taskThread != null)) {
                    Cursor cursor = db.rawQuery("select count(*) from t_notify", new String[0]);
                    try {
                        if (cursor.moveToFirst() && cursor.getInt(0) >= sender.settings.getNumber("FlushPoolCount", 50).intValue()) {
                            sender.startSender(true);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } finally {
                // Closing in finally releases the database even when an insert or delete throws;
                // in that case the reset below is skipped, so the logs stay for the next call.
                db.close();
            }
        }

        // Clearing after the insert means each log entry goes out in exactly one notification.
        stateChangedLogs = new JSONArray();
    }


    /**
     * Times are converted from milliseconds to seconds; for example, a position of 90500 becomes
     * 90.5. Position and duration fall back to 0 when no player or player manager is attached. A
     * JSON failure is printed and the partial object is returned.
     */
    public final JSONObject buildCurrentInfo() {
        JSONObject currentInfo = new JSONObject();
        try {
            String datetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
            long position = 0L;
            currentInfo
                    .put("duration", (player != null ? ((PlayerListenerBridge) player).owner.getDuration() : 0L) / 1000.0)
                    .put("datetime", datetime);
            if (player != null) {
                PlayerManager playerManager = ((PlayerListenerBridge) player).owner.playerManager;
                if (playerManager != null) {
                    position = playerManager.getPosition();
                }
            }
            currentInfo
                    .put("position", position / 1000.0)
                    .put("rate", playbackRate)
                    .put("state", state.label());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currentInfo;
    }


    public final void appendLog(JSONObject json) {
        try {
            // An empty preference yields 0. A non-numeric value throws NumberFormatException,
            // which this catch does not handle.
            if(logId == 0) {
                String idString = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("log_id", "");
                logId = Objects.equals(idString, "") ? 0 : Integer.parseInt(idString);
            }
            // Pre-increment: if the stored value is "41", the first entry gets id 42. The counter
            // advances even when the entry is dropped below.
            json.put("id", ++logId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(logger != null) {
            stateChangedLogs.put(json);
        }
    }


    /** Player is buffering: UNSET becomes PREPARING. */
    public final void buffer() {
        try {
            changeState(state.prepare());
        } catch (IllegalStateException e) {
            // not allowed from this state
        }
    }

    /** Player is ready: PREPARING becomes PREPARED. */
    public final void ready() {
        try {
            changeState(state.markPrepared());
        } catch (IllegalStateException e) {
            // not allowed from this state
        }
    }

    /**
     * Accepted from PREPARED, PAUSED or SEEKING; any other state is ignored without a log entry.
     */
    public final void go() {
        try {
            changeState(state.play());
        } catch (IllegalStateException e) {
            // not allowed from this state
        }
    }

    /**
     * Accepted from PREPARED, PLAYING or SEEKING.
     */
    public final void pause() {
        try {
            changeState(state.pause());
        } catch (IllegalStateException e) {
            // not allowed from this state
        }
    }

    /**
     * Accepted from PREPARED, PLAYING or PAUSED.
     */
    public final void seek() {
        try {
            changeState(state.seek());
        } catch (IllegalStateException e) {
            // not allowed from this state
        }
    }

    /** Playback speed factor, e.g. 1.5. */
    public final void setRate(float rate) {
        // No log entry is written here; the new rate only appears in the next snapshot.
        playbackRate = rate;
    }

    /**
     * Records an allowed state change in state_changed_logs; the logs go out with the next
     * queued notification.
     */
    private void changeState(PlaybackState next) {
        // The state is assigned before the snapshot so that the entry carries the new state's
        // label.
        state = next;
        appendLog(buildCurrentInfo());
    }



    /**
     * When settings are missing or have an empty URL, nothing changes, and any existing logger is
     * left as it was.
     */
    public final void applySettings() throws JSONException {
        boolean enabled = settings != null && TextUtils.isEmpty(settings.heartbeatUrl) == false;

        if (enabled) {
            logger = new SenderController(context);

            // The interval is given in seconds and stored in milliseconds; for example, 30 becomes
            // 30000.
            JSONObject customized = new JSONObject()
                    .put("DefaultIntervalMilliseconds", settings.heartbeatInterval.intValue() * 1000)
                    .put("FlushPoolCount", settings.flushPoolCount)
                    .put("URL", settings.heartbeatUrl)
                    .put("MaxSendCountPerPost", 1)
                    .put("logDays", 1)
                    .put("Account", "user")
                    .put("Password", "password")
                    .put("logToDB", false)
                    .put("logToOS", true)
                    .put("TimeoutSeconds", 1);

            String settingsJson = customized.toString();

            {
                SenderController sender = logger;
                SQLiteDatabase db = SenderController.LogDatabase.openDatabase(sender.context);
                try {
                    // Deleting before the insert leaves m_settings with a single row holding the
                    // current configuration.
                    db.execSQL("delete from m_settings;");
                    db.execSQL("insert into m_settings (settings) values (?);", new String[]{settingsJson});
                    // Applies the same JSON in memory that was just stored, so the sender and the
                    // table agree.
                    sender.applySettings(settingsJson);
                    sender.logWriter.writeLog(db, "SetSettings", "%s", settingsJson);
                } finally {
                    db.close();
                }
            }

            SenderController sender = logger;
            // Registers this reporter to receive the sender's callbacks.
            sender.listener = this;

            // Drops notifications queued under the previous configuration so they are not sent
            // with the new settings.
            if (clearPendingOnSettings) {
                SQLiteDatabase db = SenderController.LogDatabase.openDatabase(sender.context);
                try {
                    db.execSQL("delete from t_notify;");
                    sender.logWriter.writeLog(db, "ClearNotify", "");
                } finally {
                    db.close();
                }
            }
        }
    }


}
