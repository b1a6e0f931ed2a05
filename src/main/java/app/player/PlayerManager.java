package app.player;

import android.content.Context;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * Manages player initialization.
 */
public class PlayerManager {

    public SimpleExoPlayer player;
    public final PlayerSettings settings;
    public DrmInitInfo dataSource;


    // Not read: getPosition reports the position saved at release while no player exists.
    public Long defaultPosition;
    public Long position;
    // Duration in milliseconds saved when the player is released.
    public long duration;

    public PlayerManager(PlayerSettings settings){
        this.defaultPosition = 0L;
        this.position = 0L;
        this.settings = settings;
    }

    public final DataSource.Factory buildDataSourceFactory() {
        Context context = settings.context;
        // settings.userAgent must be non-null. An empty value falls back to a default built from
        // the package name.
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(settings.userAgent.isEmpty()
                ? Util.getUserAgent(this.settings.context, settings.context.getPackageName())
                : settings.userAgent);

        return new DefaultDataSourceFactory(context, httpDataSourceFactory);
    }


    public final HttpDataSource.Factory buildHttpDataSourceFactory() {
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();

        // Reads httpUserAgent, not userAgent, so the two factories can send different agents. It
        // must be non-null, and an empty value gets the package-name default.
        String userAgent = settings.httpUserAgent.isEmpty()
                ? Util.getUserAgent(this.settings.context, this.settings.context.getPackageName())
                : this.settings.httpUserAgent;
        return httpDataSourceFactory.setUserAgent(userAgent);
    }


    /**
     * Returns the player's current playback position.
     */
    public Long getPosition() {
        // Content position in milliseconds. Without a player it is the position saved at the last
        // release (0 until then).
        return player != null ? player.getContentPosition() : position;
    }

    /** Returns true while the player's current item is a live stream. */
    public boolean isLive() {
        return player != null && player.isCurrentMediaItemLive();
    }

    /** Returns true if the player is set to play when ready. */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    /** Builds the player once, configured from the settings. */
    public PlayerManager initPlayer() {
        // Builds the player only on the first call. Later calls keep the existing player, so
        // settings changed afterwards do not reach it. The track selection factory uses
        // minBufferMs as the minimum time before switching quality up and maxBufferMs as the
        // maximum before switching down. It also keeps at least 25 000 ms buffered when discarding
        // for a switch up.
        if (player == null) {
            // a factory to create an AdaptiveTrackSelection
            AdaptiveTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory(
                    settings.minBufferMs,
                    settings.maxBufferMs,
                    25_000,
                    AdaptiveTrackSelection.DEFAULT_BANDWIDTH_FRACTION);

            // initialBitrate is in bits per second and seeds the bandwidth estimate until real
            // measurements arrive.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(settings.context)
                    .setInitialBitrateEstimate(settings.initialBitrate)
                    .build();

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(settings.context, trackSelectionFactory);
            // With tunneling off, the selector keeps its default parameters.
            if (settings.tunnelingEnabled) {
                trackSelector.setParameters(
                        new DefaultTrackSelector.ParametersBuilder(settings.context)
                                .setTunnelingEnabled(true)
                );
            }

            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(settings.context);
            // Both seek increments come from integer resources and are used as milliseconds.
            int rewindTime = this.settings.context.getResources()
                    .getInteger(R.integer.value_quick_rewind_range);
            int ffTime = this.settings.context.getResources()
                    .getInteger(R.integer.value_fast_forward_range);

            playerBuilder.setBandwidthMeter(bandwidthMeter)
                .setSeekBackIncrementMs(rewindTime)
                .setSeekForwardIncrementMs(ffTime)
                .setTrackSelector(trackSelector);

            player = playerBuilder.build();
            player.addListener(settings.listener);
            player.setPlayWhenReady(settings.playWhenReady);
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
        return this;
    }

    public final DrmInitInfo getMrdpDataSource() {
        // Created once from the movie and platform held at the first call. Later changes to
        // settings.movie or platform are not picked up.
        dataSource = dataSource != null
                ? dataSource
                : new DrmInitInfo(settings.movie, settings.platform);

        return dataSource;
    }
}
