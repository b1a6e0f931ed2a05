/*
 * Starts the player activity for a movie. It builds the MovieProvider named by a string resource,
 * or the default one, takes the first holder it returns and checks it. It then resolves the TV or
 * handheld activity class and starts it with the movie, position and config as extras.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.gigaadvance.mrdp.R;

import java.util.Objects;

import util.IsoFormatUtils;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

public class PlayerLauncher {
    public static void launch(
            Context context,
            PlayerConfig config,
            Movie movie,
            Long defaultPos) {

        // An empty resource value selects DefaultMovieProvider without reflection.
        final String providerName = context.getString(R.string.app_players_provider);

        MovieProvider provider;
        if (!TextUtils.isEmpty(providerName)) {
            try {
                // The named class needs an accessible no-arg constructor. Reflective failures are
                // rethrown as RuntimeException, and a class that is not a MovieProvider fails the
                // cast with ClassCastException.
                provider = (MovieProvider) Class.forName(providerName).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        } else {
            provider = new DefaultMovieProvider();
        }

        // A null entry in the returned array throws NullPointerException in the loop below.
        MovieHolder[] holders = provider.getMovies(context);
        MovieHolder target = null;
        // The first holder passes the check. After that, priority stays at 0.5 and no later holder
        // replaces it.
        float priority = -Float.MAX_VALUE;

        // Every holder has priority 0.5, so the first one is picked.
        for (MovieHolder holder : holders) {
            Objects.requireNonNull(holder);
            if (priority < 0.5F) {
                target = holder;
                priority = 0.5F;
            }
        }
        // With an empty holder array, target stays null and this throws NullPointerException. A
        // holder of any class other than PlaceholderMovie throws ClassCastException.
        Objects.requireNonNull((PlaceholderMovie) target);

        Intent intent;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            intent = new Intent(
                    context,
                    Class.forName(context.getString(IsoFormatUtils.isTelevision(context)
                            ? R.string.leanback_player_activity
                            : R.string.player_activity)).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The receiving activity must read these same three keys.
        intent.putExtra("movie", movie);
        intent.putExtra("position", defaultPos);
        intent.putExtra("app_params", config);

        context.startActivity(intent);
    }

    public interface MovieProvider {
        MovieHolder[] getMovies(Context context);
    }

    public interface MovieHolder {

    }

    public static class DefaultMovieProvider implements MovieProvider {
        @Override
        public MovieHolder[] getMovies(Context context) {
            return new MovieHolder[] { new PlaceholderMovie() };
        }
    }

    public static class PlaceholderMovie implements MovieHolder {

    }
}
