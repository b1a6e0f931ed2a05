package base;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.PlaybackException;

import app.player.Movie;
import app.player.PlayerCallback;
import app.player.ui.PlayerFragment;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

/**
 * Host of the player screen: shows a PlayerFragment, which reads the movie, position and
 * app_params extras of this activity's intent, and answers the fragment's PlayerCallback. Messages
 * go to showMessage, and when the player stops the subclass saves the progress.
 */
public abstract class BaseActivity extends AppCompatActivity implements PlayerCallback {
    public static final String PLAYER_FRAGMENT_TAG = "PlayerFragment";

    public PlayerFragment player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (null != savedInstanceState) {
            player = (PlayerFragment) fragmentManager.findFragmentByTag(PLAYER_FRAGMENT_TAG);
        }
        if (null == player) {
            player = new PlayerFragment();
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, player, PLAYER_FRAGMENT_TAG)
                    .commit();
        }
    }

    public abstract void showMessage(String message);

    /**
     * Called when the player stops, while the player still holds its position and duration.
     */
    public abstract void saveProgress();

    @Override
    public boolean onMovieSelected(Movie movie) {
        return true;
    }

    @Override
    public void onPrepared() {
    }

    @Override
    public void onCompleted() {
        finish();
    }

    @Override
    public void onAppParamsSet(PlayerConfig params) {
    }

    @Override
    public void onMessage(String message) {
        showMessage(message);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        showMessage(error.getMessage());
    }

    /**
     * The controller's visibility: the system bars are shown with the controller and hidden
     * without it.
     */
    @Override
    public void onControllerVisibilityChanged(int visibility) {
        View decorView = getWindow().getDecorView();
        if (View.VISIBLE == visibility) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * PlayerCallback.onStop has the name of Activity.onStop. The fragment releases its player, and
     * calls it, while this activity pauses (API 23 and below) or stops (above): that call saves
     * the progress and leaves the activity's own lifecycle alone.
     */
    @Override
    public void onStop() {
        if (inLifecycleCall) {
            saveProgress();
            return;
        }
        inLifecycleCall = true;
        try {
            super.onStop();
        } finally {
            inLifecycleCall = false;
        }
    }

    @Override
    public void onPause() {
        inLifecycleCall = true;
        try {
            super.onPause();
        } finally {
            inLifecycleCall = false;
        }
    }

    public boolean inLifecycleCall = false;
}
