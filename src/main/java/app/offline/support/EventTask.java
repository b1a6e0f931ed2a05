package app.offline.support;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;

import util.OfflinePartBroadcastTask;

import app.player.PlayerListenerAdapter;
import app.player.SubtitleTrack;
import message.OfflineSchemeRequest;

import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

// Runnable that performs one of several deferred calls, chosen by kind.
public final class EventTask implements Runnable {
    /**
     * Each constructor fixes kind and which types the three slots hold, and run casts by those
     * pairings. Any kind other than 7 falls into the subtitle branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The title goes to the broadcast task's constructor and the Uri is passed to execute.
     */
    public EventTask(Activity activity, String title, Uri uri) {
        this.kind = 7;
        this.first = activity;
        this.second = title;
        this.third = uri;
    }

    public EventTask(SubtitleTrack track, SimpleExoPlayer player, OverlayView overlayView) {
        this.kind = 8;
        this.first = track;
        this.second = player;
        this.third = overlayView;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 7:
                Activity activity = (Activity) this.first;
                String title = (String) this.second;
                Uri uri = (Uri) this.third;
                // A fresh task is built on every run, so running this EventTask twice starts two
                // tasks.
                final OfflinePartBroadcastTask broadCastTask = new OfflinePartBroadcastTask(activity, title);
                broadCastTask.execute(uri);
                return;
            default:
                // Reached for kind 8 and for any other unmatched kind.
                SubtitleTrack track = (SubtitleTrack) this.first;
                SimpleExoPlayer player = (SimpleExoPlayer) this.second;
                OverlayView overlayView = (OverlayView) this.third;
                // Schedule a player message at each cue start (cue keys are in seconds; positions are in milliseconds).
                for (Long cueStartSeconds : track.cues.keySet()) {
                    // Messages go to the main looper so the overlay view is touched on the main
                    // thread. They are not deleted after delivery, so a cue fires again whenever
                    // playback passes its start again, such as after seeking back. An empty cue
                    // map schedules nothing, but the two steps below still run.
                    player.createMessage(new OfflineSchemeRequest(track, overlayView, cueStartSeconds))
                            .setPosition(cueStartSeconds * 1000)
                            .setLooper(Looper.getMainLooper())
                            .setDeleteAfterDelivery(false)
                            .send();
                }
                // Messages fire only when playback reaches their position, so the cue for the
                // current position is shown here right away.
                track.showCueAt(overlayView, player.getCurrentPosition());
                // Registered after all the cue messages have been sent.
                player.addListener(new PlayerListenerAdapter(track, overlayView));
                return;
        }
    }
}
