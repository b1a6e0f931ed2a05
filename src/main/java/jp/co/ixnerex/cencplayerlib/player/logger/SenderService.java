/*
 * Runs as a started and bound Android service that posts queued JSON payloads from the t_notify
 * table over HTTP. startTask creates a HandlerThread and posts a DelayedStartTask after a delay
 * derived from lastRunTime and lastPostFailed; stopTask quits that thread. postPendingNotify marks
 * the oldest rows, keeps one parseable payload and hands it to postJson, which sends it with Basic
 * authentication and, on status 200, deletes the marked rows through handleResponse. Settings and
 * the log writer come from SenderController, and lifecycle steps and send results are written to
 * t_log through log or writeLog.
 */
package jp.co.ixnerex.cencplayerlib.player.logger;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;

import org.json.JSONObject;

import jp.co.ixnerex.cencplayerlib.player.logger.SenderController.LogDatabase;
import jp.co.ixnerex.cencplayerlib.player.logger.SenderController.LogWriter;
import jp.co.ixnerex.cencplayerlib.player.logger.SenderController.SettingsStore;
import sender.DelayedStartTask;

public class SenderService extends Service
{
    public class LocalBinder extends Binder
    {
        public SenderService getService( )
        {
            return SenderService.this;
        }
    }

    public LogWriter logWriter = new LogWriter();
    public HandlerThread taskThread;
    public SettingsStore settings = new SettingsStore();
    /**
     * Set on any failed post and cleared only when a response below 300 is handled; it chooses the
     * retry interval in getRemainingDelay.
     */
    public boolean lastPostFailed = false;
    /**
     * Starts at creation time, so the first start without restart waits about one full interval;
     * postPendingNotify and postJson both refresh it.
     */
    public Date lastRunTime = new Date();
    public final IBinder binder = new LocalBinder();
    /**
     * Starts at SENDLIMIT_MAX and is set to 0 by SenderController's stop receiver.
     */
    public int sendLimit = SENDLIMIT_MAX;

    private static final int SENDLIMIT_MAX = 100;

    @Override
    public void onCreate( )
    {
        // 生成
        log( "SenderService", "create" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // サービス起動時
        log( "SenderService", "onStartCommand" );
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        // クライアントからのバインド時
        log( "SenderService", "onBind" );
        // The binder only hands back this instance, so the cast in SenderController works for
        // clients in the same process.
        return binder;
    }

    @Override
    public void onRebind( Intent intent )
    {
        // クライアントからの再バインド時
        log( "SenderService", "onRebind" );
    }

    @Override
    public boolean onUnbind( Intent intent )
    {
        // クライアントからのアンバインド時
        log( "SenderService", "onUnbind" );
        // true を返すと次回のバインド時に onRebind が呼び出される。
        return true;
    }

    @Override
    public void onDestroy( )
    {
        // 終了時
        log( "SenderService", "onDestroy" );
        // Quitting the thread here drops any delayed task still queued on it.
        stopTask();

        // 終了
        stopSelf();
    }

    /**
     * With restart the old thread is quit first and the delay is 0, so the result is 2; without
     * restart and with a thread already running it returns 3 and posts nothing. Example: default
     * interval 100 ms and last run 30 ms ago give a 70 ms delay and result 0.
     */
    public int startTask( boolean restart )
    {
        int result = 0;

        // 再スタートの場合は一度止めてやる
        if ( true == restart )
        {
            stopTask();
        }

        // スレッド生成
        if ( null == taskThread )
        {
            // 一定時間待つ
            long interval = 0;
            if ( false == restart )
            {
                interval = getRemainingDelay();
            }

            // すでに待ち時間が過ぎているなら、即送信
            if ( interval <= 0 )
            {
                result = 2;
            }
            else
            {
                // 最終実行時間からのインターバルをあける
                result = 0;
            }

            // ハンドラとスレッドを初期化
            taskThread = new HandlerThread("taskThread");
            // A fresh thread per start; its looper runs the delayed task, and the quit in stopTask
            // discards whatever is still queued.
            taskThread.start();
            Handler taskHandler = new Handler(taskThread.getLooper());
            taskHandler.postDelayed(new DelayedStartTask(this, taskHandler), interval );
            log( "SenderService", "start task" );
        }
        else
        {
            // 起動時間がない（送信タスク動いているので）
            result = 3;
        }

        return result;
    }

    public void stopTask( )
    {
        // タスク削除
        if ( taskThread != null )
        {
            // A second call finds taskThread null and does nothing.
            taskThread.quit();
            taskThread = null;
            log( "SenderService", "stop task" );
        }
    }

    public void markSendingNotify( SQLiteDatabase db )
    {
        // 送信マーククエリ
        int maxSendCount = settings.getNumber( "MaxSendCountPerPost", SENDLIMIT_MAX ).intValue();
        // Marks up to MaxSendCountPerPost (default 100) rows, oldest by date text first; rows
        // already marked in an earlier pass stay marked.
        db.execSQL( "update t_notify set sending=1 where id in (select id from t_notify order by date limit ?);", new String[] { Integer.toString( maxSendCount ) }  );
        logWriter.writeLog( db, "markSendingNotify", "" );
    }

    /**
     * Returns 1 after a successful post, -1 when the URL setting is missing or the post fails, and
     * 0 when no marked row holds parseable JSON. The database is opened and closed within this
     * call.
     */
    public int postPendingNotify( )
    {
        // 送信時間記録
        int result = 0;
        SQLiteDatabase db = LogDatabase.openDatabase( getApplicationContext() );

        try
        {
            lastRunTime = new Date();

            // 送信状態を変更
            markSendingNotify( db );

            // 送信項目を取得
            JSONObject sendNotify = readPendingNotify( db );
            if ( 0 < sendNotify.length() )
            {
                String content = sendNotify.toString();

                // 送信URLの最終チェック
                String url = settings.getValue( "URL", null, String.class );
                // URL has no default, so a missing or non-string value stops the send and leaves
                // the marked rows for a later run.
                if ( null == url )
                {
                    logWriter.writeLog( db, "postNotify", "error(URL == null)" );
                    result = -1;
                }
                else
                {
                    try
                    {
                        boolean postSuccess = postJson( db, url, content );
                        if ( true == postSuccess )
                        {
                            // 完了
                            logWriter.writeLog( db, "postNotify", "succeeded" );
                            result = 1;
                        }
                        else
                        {
                            // 失敗
                            logWriter.writeLog( db, "postNotify", "post failed" );
                            result = -1;
                        }
                    }
                    catch( Throwable e )
                    {
                        // Rethrown unchanged; the finally block still closes the database.
                        throw e;
                    }
                }
            }
            else
            {
                logWriter.writeLog( db, "postNotify", "no data" );
            }
        }
        finally
        {
            db.close();
        }
        return result;
    }

    /**
     * Returns true only for HTTP 200; any other status becomes an exception so that, like
     * connection errors, it is logged, sets lastPostFailed and returns false.
     */
    public boolean postJson( SQLiteDatabase db, String url, String json )
    {
        boolean postSuccess = false;
        HttpURLConnection connection = null;
        try
        {
            // TimeoutSeconds defaults to 5, giving 5000 ms for both connect and read.
            int timeoutSeconds = settings.getNumber( "TimeoutSeconds", 5 ).intValue();
            String account = settings.getValue( "Account", null, String.class );
            String password = settings.getValue( "Password", null, String.class );
            // Account and Password are joined as account:password and Base64-encoded without line
            // breaks, as the Basic scheme expects.
            String authValue = account + ":" + password;
            connection = (HttpURLConnection)new URL( url ).openConnection();

            // 接続準備
            String authHeader = "Basic " + Base64.encodeToString( authValue.getBytes(), Base64.NO_WRAP );
            connection.setRequestProperty( "Authorization", authHeader );
            connection.setConnectTimeout( timeoutSeconds * 1000 );
            connection.setReadTimeout( timeoutSeconds * 1000 );
            connection.setDoOutput( true );
            connection.setRequestMethod( "POST" );
            // Redirects are not followed, so a 3xx status ends up as a failure.
            connection.setInstanceFollowRedirects( false );
            connection.setRequestProperty( "Content-Type", "application/json" );
            connection.connect();

            // 接続してから書き出し
            OutputStream outStream = null;
            try
            {
                // An IOException while writing the body is only printed; the response code is
                // still read below.
                outStream = connection.getOutputStream();
                byte[] data = json.getBytes( StandardCharsets.UTF_8 );
                outStream.write( data );
                outStream.flush();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            finally
            {
                if ( null != outStream )
                {
                    outStream.close();
                }
            }

            // レスポンスコードを取得
            int response = connection.getResponseCode();
            if ( 200 == response )
            {
                // 完了処理
                handleResponse( db, "postRequest", response );
                postSuccess = true;
            }
            else
            {
                // 期待したレスポンスを返さない場合例外発生
                throw new Exception( MessageFormat.format( "HttpResponse{0}", response ) );
            }
        }
        catch( Exception e )
        {
            logWriter.writeLog( db, "postRequest", "error:%s", e.toString() );
            lastPostFailed = true;
        }
        finally
        {
            if ( null != connection )
            {
                connection.disconnect();
            }
        }
        // Updated on success and failure alike, so the next delay counts from this attempt.
        lastRunTime = new Date();
        return postSuccess;
    }

    /**
     * Responses below 300 delete every row still marked sending=1 and clear lastPostFailed; 300
     * and above only set lastPostFailed. From postJson it is called only with 200.
     */
    public void handleResponse( SQLiteDatabase db, String action, int response )
    {
        // レスポンスで処理の完了までやる （呼び出し元への回答ではない）
        logWriter.writeLog( db, action, "status:%d", response );
        if ( response >= 300 )
        {
            // 再送信待ちにする
            lastPostFailed = true;
        }
        else
        {
            // 送信マークされた項目を削除
            db.execSQL( "delete from t_notify where sending=1;" );
            logWriter.writeLog( db, "clearSendingNotify", "" );
            lastPostFailed = false;
        }
    }

    /**
     * Returns the interval minus the elapsed time, negative once the interval has passed. Example:
     * after a failure with RetryIntervalMilliseconds 1000 and 1500 ms elapsed it returns -500,
     * which startTask treats as run now.
     */
    public long getRemainingDelay( )
    {
        // 正しいディレイ時間の取得
        long remainingDelay = 0;
        if( null != lastRunTime )
        {
            Date now = new Date();
            long diff = now.getTime() - lastRunTime.getTime();
            long interval = 0;
            if ( false == lastPostFailed )
            {
                // 前回失敗で無いなら、普通のインターバル
                interval = settings.getNumber( "DefaultIntervalMilliseconds", 100 ).intValue();
                remainingDelay = ( interval - diff );
            }
            else
            {
                // 前回失敗なら、リトライ用のインターバル
                interval = settings.getNumber( "RetryIntervalMilliseconds", 1000 ).intValue();
                remainingDelay = ( interval - diff );
            }
        }
        return remainingDelay;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------
    // ログ関係
    //--------------------------------------------------------------------------------------------------------------------------------------
    public final void log( String action, String msg, Object... args )
    {
        // Opens and closes the database for every entry, with msg as the format pattern for args.
        // Rows are stored only while logWriter.logToDb is true, which stays false until loadConfig
        // runs, so lifecycle calls before binding completes leave no row.
        SQLiteDatabase db = LogDatabase.openDatabase( getApplicationContext() );
        try
        {
            logWriter.writeLog( db, action, msg, args );
        }
        finally
        {
            db.close();
        }
    }

    /**
     * The first parseable row is read, and the other marked rows are unmarked, since a post sends
     * one row and its success deletes the marked ones. Rows that do not parse are skipped. An
     * empty object means nothing was usable.
     */
    public JSONObject readPendingNotify( SQLiteDatabase db )
    {
        // 送信マーク済みのデータを取得する
        JSONObject sendNotify = new JSONObject();
        // Reads only rows already marked by markSendingNotify.
        Cursor cursor = db.rawQuery( "select id,notify from t_notify where sending=1;", new String[] {} );
        try
        {
            // The loop stops at the first row that parses; if none parses, all marked rows keep
            // their mark and the empty object is returned.
            while ( true == cursor.moveToNext() )
            {
                String content = cursor.getString( cursor.getColumnIndex( "notify" ) );
                try
                {
                    // 送信データとして読み込む
                    sendNotify = new JSONObject( content );
                    // The parsed row keeps its mark, so a later success deletes only that row.
                    db.execSQL( "update t_notify set sending=0 where sending=1 and id<>?;", new Object[] { cursor.getLong( cursor.getColumnIndex( "id" ) ) } );
                    break;
                }
                catch ( Exception e )
                {
                    // ignore
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return sendNotify;
    }
}
