/*
 * Drives a background sender service from the app side and keeps the SQLite store it shares with
 * that service. The constructor reads the newest JSON row of m_settings into a SettingsStore, and
 * applySettings passes that same object to the bound service, so both read one configuration.
 * startSender registers a local broadcast receiver, starts the service and binds it; once
 * connected, the service gets the settings and its task is restarted. The receiver calls back the
 * listener and zeroes the service's sendLimit, and stopSender or a lost connection drops the
 * service and unregisters the receiver.
 */
package jp.co.ixnerex.cencplayerlib.player.logger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;


public class SenderController
{
    /**
     * Callback run by SenderStopReceiver on each broadcast; a JSONException it throws is printed,
     * and the sendLimit reset still follows.
     */
    public interface SenderListener
    {
        void queueNotify() throws JSONException;
    }

    public class SenderStopReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            try
            {
                listener.queueNotify();
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            // The service is null before binding completes and after a stop or disconnect, so the
            // limit is reset only on a live service.
            if ( null != service )
            {
                service.sendLimit = 0;
            }
        }
    }

    public static class SettingsStore
    {
        /**
         * Parsed settings JSON; applySettings replaces this object, and a null here makes every
         * lookup return its default.
         */
        public JSONObject values = new JSONObject();

        public Number getNumber( String name, Number defaultValue )
        {
            return getValue( name, defaultValue, Number.class );
        }

        /**
         * Returns the stored value only if the key is present and the value is an instance of
         * compareClass; a missing key (get throws JSONException) or a wrong type yields
         * defaultValue, so a logDays stored as the string "3" gives the default 1.
         */
        @SuppressWarnings("unchecked")
        public <T> T getValue( String name, T defaultValue, Class<T> compareClass )
        {
            T result;
            if ( values != null )
            {
                try
                {
                    Object value = values.get( name );
                    if ( ( null != value ) && ( true == compareClass.isInstance( value ) ) )
                    {
                        result = (T)value;
                    }
                    else
                    {
                        result = defaultValue;
                    }
                }
                catch ( JSONException e )
                {
                    result = defaultValue;
                }
            }
            else
            {
                result = defaultValue;
            }
            return result;
        }
    }

    public static class LogWriter
    {
        /**
         * Days of log rows to keep; zero or below disables pruning, and -1 holds until loadConfig
         * runs.
         */
        public int keepDays = -1;
        public boolean logToDb = false;

        public void writeLog( SQLiteDatabase db, String action, String descFormat, Object... args )
        {
            // descFormat is a String.format pattern, so a literal percent sign in it must be
            // doubled.
            String desc = String.format( descFormat, args );

            if ( true == logToDb )
            {
                db.execSQL( "insert into t_log (date,action,desc) values (?,?,?);", new String[] { LogDatabase.formatDate( new Date() ), action, desc } );
            }
            // Rows dated before now minus keepDays days are deleted; with keepDays 1 the cutoff is
            // 86,400,000 ms back. The 24L keeps the product in long arithmetic, and the cutoff
            // goes through formatDate so it is compared as formatted text.
            if ( 0 < keepDays )
            {
                long now = Calendar.getInstance().getTimeInMillis();
                db.execSQL( "delete from t_log where date<?;", new String[] { LogDatabase.formatDate( new Date( now - ( keepDays * 24L * 60 * 60 * 1000 ) ) ) } );
            }
        }

        /**
         * Each key falls back separately through SettingsStore: 1 day of logs and database logging
         * on.
         */
        public void loadConfig( SettingsStore settings  )
        {
            // ログの消去時間を選択
            keepDays = settings.getNumber( "logDays", 1 ).intValue();
            logToDb = settings.getValue( "logToDB", true, Boolean.class );
            boolean logToDebugLog = settings.getValue( "logToOS", true, Boolean.class );
        }
    }

    /**
     * Created in the constructor and handed by reference to the service, so replacing its values
     * is seen on both sides.
     */
    public SettingsStore settings = null;
    public LogWriter logWriter = new LogWriter();
    /**
     * Non-null only between onServiceConnected and stopSender or onServiceDisconnected;
     * startSender and stopSender branch on it.
     */
    public SenderService service = null;
    public Context context;
    public SenderListener listener;
    public SenderStopReceiver stopReceiver;

    public ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // サービスに接続するとLocalBinderが渡されるのでこれよりServiceを取得する.
            SenderController.this.service = ( (SenderService.LocalBinder)service ).getService();
            // Settings are assigned before startTask so the restarted task and its logWriter use
            // this controller's configuration; startTask(true) stops any running task and posts
            // the next run with no delay.
            SenderController.this.service.settings = SenderController.this.settings;
            SenderController.this.service.logWriter.loadConfig( SenderController.this.service.settings );
            SenderController.this.service.startTask( true );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // サービス切断（異常になった場合(onServiceConnectedで得られたBinderが無効になった場合)に呼ばれる）
            SenderController.this.service = null;
            // The receiver is unregistered here too, so a later startSender, which sees a null
            // service, can register a fresh one.
            LocalBroadcastManager.getInstance( context ).unregisterReceiver( stopReceiver );
        }
    };

    //--------------------------------------------------------------------------------------------------------------------------------------
    // ログ送信サービス
    //--------------------------------------------------------------------------------------------------------------------------------------
    public SenderController( Context queueContext )
    {
        context = queueContext;
        settings = new SettingsStore();

        // 最後の設定を適用
        SQLiteDatabase db = LogDatabase.openDatabase( context );
        // Stays an empty object when the table has no row or the settings column is null.
        String settings = "{}";
        try
        {
            Cursor cursor = db.rawQuery( "select * from m_settings order by id desc limit 1;", new String[] {} );
            try
            {
                // The break makes this run at most once; it reads only the newest row, highest id
                // first.
                while( true == cursor.moveToFirst() )
                {
                    String loadedSettings = cursor.getString( cursor.getColumnIndex( "settings" ) );
                    if ( null != loadedSettings )
                    {
                        settings = loadedSettings;
                    }
                    break;
                }
            }
            finally
            {
                cursor.close();
            }
            // At this point logWriter still has its defaults (logToDb false, keepDays -1), so this
            // call neither inserts nor prunes.
            logWriter.writeLog( db, "GetSettings", "%s", settings );

        }
        finally
        {
            db.close();
        }
        // Applied after the database is closed; a string that does not parse leaves the empty
        // settings in place.
        applySettings( settings );
    }

    public void stopSender( )
    {
        // Does nothing when no service is bound.
        if ( null != service )
        {
            SQLiteDatabase db = LogDatabase.openDatabase( context );
            try
            {
                logWriter.writeLog( db, "StopService", "" );

                // サービスをアンバインド
                Context targetContext = context;
                // The service was also started with startService, so it is both unbound and
                // stopped here before the field is cleared.
                targetContext.unbindService( connection );

                // サービス終了
                Intent serviceIntent = new Intent( targetContext, SenderService.class );
                targetContext.stopService( serviceIntent );
                service = null;

                LocalBroadcastManager.getInstance( context ).unregisterReceiver( stopReceiver );
            }
            finally
            {
                db.close();
            }
        }
    }

    /**
     * Returns 2 right after starting and binding a new service, whose task then starts through
     * onServiceConnected; with a service already bound it returns startTask's code: 0 when a delay
     * remains, 2 when the next run is due now, 3 when a task thread already exists.
     */
    public int startSender( boolean restart )
    {
        if ( null == service )
        {
            // インテントフィルタ作成
            IntentFilter intentFilter = new IntentFilter( "SenderService" );
            stopReceiver = new SenderStopReceiver();
            LocalBroadcastManager.getInstance( context ).registerReceiver( stopReceiver, intentFilter );

            Context targetContext = context;

            // サービスがまだなければ生成
            Intent serviceIntent = new Intent( targetContext, SenderService.class );
            // startService before bindService keeps the service running as a started service even
            // after it is unbound.
            targetContext.startService( serviceIntent );

            // サービス開始して完了すると呼ばれる。
            targetContext.bindService( serviceIntent, connection, Context.BIND_AUTO_CREATE );
            return 2;
        }
        else
        {
            return service.startTask( restart );
        }
    }

	/**
	 * A malformed string throws in the JSONObject constructor before any assignment, so the old
	 * settings, log config and service config stay as they were.
	 */
	public void applySettings( String json )
    {
        // 新しい設定を読み込む
        try
        {
            settings.values = new JSONObject( json );

            // ログの機能も新しい設定を読み込み直す
            logWriter.loadConfig( settings );

            // デーモンにも新しい設定を適用
            if ( null != service )
            {
                // Reloading the service's logWriter makes it pick up the new logDays and logToDB
                // values.
                service.settings = settings;
                service.logWriter.loadConfig( service.settings );
            }

        }
        catch ( JSONException e )
        {
        }
    }

    public static class LogDatabase
    {
        /**
         * Each open creates a new helper on pool.db at schema version 1; onCreate makes the three
         * tables only when the file is first created, and onUpgrade does nothing.
         */
        public static class PoolDatabaseHelper extends SQLiteOpenHelper
        {
            public PoolDatabaseHelper( Context context )
            {
                super( context, "pool.db", null, 1 );
            }

            @Override
            public void onCreate( SQLiteDatabase db )
            {
                // t_notify holds queued payloads with a sending flag, m_settings the saved
                // settings JSON, and t_log the writeLog rows.
                db.execSQL( "CREATE TABLE IF NOT EXISTS t_notify (id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,notify TEXT,sending INTEGER)" );
                db.execSQL( "CREATE TABLE IF NOT EXISTS m_settings (id INTEGER PRIMARY KEY AUTOINCREMENT,settings TEXT)" );
                db.execSQL( "CREATE TABLE IF NOT EXISTS t_log (id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,action TEXT,desc TEXT)" );
            }

            @Override
            public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
            {
            }
        }

        public static SQLiteDatabase openDatabase( Context context )
        {
            PoolDatabaseHelper helper = new PoolDatabaseHelper( context );
            return helper.getWritableDatabase();
        }

        /**
         * Uses the default locale and appends the zone offset; these strings fill the date
         * columns, which are compared and sorted as text.
         */
        static public String formatDate( Date date )
        {
            return new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSS Z", Locale.getDefault() ).format( date );
        }
    }
}
