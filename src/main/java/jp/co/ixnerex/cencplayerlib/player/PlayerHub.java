/*
 * Receives a media URI as intent data and hands it to MediaSourceParser.UriLoadTask. When the task
 * delivers a PlayerConfig, it is turned into a Movie and a start position, and both go to
 * PlayerLauncher. onCreate starts the task and then finishes the activity straight away, so the
 * launch comes from the task's callback. kickStartPlayer is a separate route: it picks the TV or
 * phone player activity and sends the movie, position and config as extras.
 */
package jp.co.ixnerex.cencplayerlib.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.gigaadvance.mrdp.R;

import util.IsoFormatUtils;

import app.player.Movie;
import app.player.PlayerLauncher;

import jp.co.ixnerex.cencplayerlib.player.core.MediaSourceParser;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

@Keep
public class PlayerHub extends Activity {
    /**
     * Extra keys under which kickStartPlayer stores the movie, the start position and the config.
     */
    public static final String PROVIDER_MOVIE = "movie";
    public static final String PROVIDER_POSITION = "position";
    public static final String PROVIDER_APP_PARAMS = "app_params";

    public static void start(Context context, Uri uri) {
        context.startActivity(new Intent(context, PlayerHub.class).setData(uri));
    }

    /**
     * Both player classes are named in string resources and loaded by reflection. A name with no
     * matching class throws ClassNotFoundException, which kickStartPlayer catches, so nothing is
     * started.
     */
    public Class<?> getPlayerClass() throws ClassNotFoundException {
        Class<?> useClass = null;

        if (IsoFormatUtils.isTelevision(this)) {
            useClass = Class.forName(this.getString(R.string.leanback_player_activity));
        } else {
            useClass = Class.forName(this.getString(R.string.player_activity));
        }
        return useClass;
    }

    public void kickStartPlayer(Movie movie, long currentPosition, PlayerConfig appParams) {
        try {
            Class<?> cls = getPlayerClass();

            Intent intent = new Intent(this, cls);

            intent.putExtra(PROVIDER_MOVIE, movie);
            intent.putExtra(PROVIDER_POSITION, currentPosition);
            intent.putExtra(PROVIDER_APP_PARAMS, appParams);
            startActivity(intent);
        } catch (ClassNotFoundException ex) {
            //ignore
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a data URI no task runs and the activity simply finishes.
        Uri uri = getIntent().getData();
        if (uri != null) {
            MediaSourceParser.UriLoadTask task = new MediaSourceParser.UriLoadTask() {
                @Override
                public void onPostExecute(PlayerConfig appParams) {
                    if (appParams != null) {
                        Movie movie = appParams.toPlayerParams(getApplicationContext());
                        // The launch position is startPosition times 1000, e.g. 90 becomes 90000.
                        long currentPosition = appParams.heartbeatConfig.startPosition * 1000;

                        PlayerLauncher.launch(PlayerHub.this, appParams, movie, currentPosition);
                    }
                }
            };
            task.execute(uri);
        }
        //正常終了
        finish();
    }
}
