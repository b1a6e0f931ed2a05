package app.offline.support;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaPeriodQueue;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.gms.common.util.BiConsumer;
import com.google.common.collect.ImmutableList;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler;

import util.OfflinePartBroadcastTask;

import app.player2.PlayerListenerAdapter;
import app.player2.SubtitleTrack;
import message.OfflineSchemeRequest;

import java.io.IOException;

import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

// Runnable that performs one of several deferred calls, chosen by kind.
public final class EventTask implements Runnable {
    /**
     * Each constructor fixes kind and which types the three slots hold, and run casts by those
     * pairings. Any kind outside 0 to 7 falls into the subtitle branch.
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

    public EventTask(MediaPeriodQueue queue, ImmutableList.Builder builder, MediaSource.MediaPeriodId mediaPeriodId) {
        this.kind = 0;
        this.first = queue;
        this.second = builder;
        this.third = mediaPeriodId;
    }

    public EventTask(AudioRendererEventListener.EventDispatcher evDispatcher, Format format, DecoderReuseEvaluation evaluation) {
        this.kind = 1;
        this.first = evDispatcher;
        this.second = format;
        this.third = evaluation;
    }

    public EventTask(DrmSessionEventListener.EventDispatcher evDispatcher, DrmSessionEventListener listener, Exception error) {
        this.kind = 2;
        this.first = evDispatcher;
        this.second = listener;
        this.third = error;
    }

    public EventTask(MediaSourceEventListener.EventDispatcher evDispatcher, MediaSourceEventListener listener, MediaLoadData loadData) {
        this.kind = 3;
        this.first = evDispatcher;
        this.second = listener;
        this.third = loadData;
    }

    /**
     * Unlike the other constructors, the period id goes into third and the exception into second.
     * Case 4 in run reads them from the same slots.
     */
    public EventTask(AdsMediaSource.AdPrepareListener listener, MediaSource.MediaPeriodId mediaPeriodId, IOException exception) {
        this.kind = 4;
        this.first = listener;
        this.third = mediaPeriodId;
        this.second = exception;
    }

    public EventTask(VideoRendererEventListener.EventDispatcher evDispatcher, Format format, DecoderReuseEvaluation evaluation) {
        this.kind = 5;
        this.first = evDispatcher;
        this.second = format;
        this.third = evaluation;
    }

    public EventTask(BiConsumer listener, String key, ConfigContainer container) {
        this.kind = 6;
        this.first = listener;
        this.second = key;
        this.third = container;
    }

    public EventTask(SubtitleTrack track, SimpleExoPlayer player, OverlayView overlayView) {
        this.kind = 8;
        this.first = track;
        this.second = player;
        this.third = overlayView;
    }

    @Override
    public void run() {
        // Cases 0 to 6 pass the stored values straight on to the named static method, cast back to
        // their constructor types.
        switch (this.kind) {
            case 0:
                MediaPeriodQueue.a((MediaPeriodQueue)this.first, (ImmutableList.Builder)this.second, (MediaSource.MediaPeriodId)this.third);
                return;
            case 1:
                AudioRendererEventListener.EventDispatcher.e((AudioRendererEventListener.EventDispatcher)this.first, (Format)this.second, (DecoderReuseEvaluation)this.third);
                return;
            case 2:
                DrmSessionEventListener.EventDispatcher.e((DrmSessionEventListener.EventDispatcher)this.first, (DrmSessionEventListener)this.second, (Exception)this.third);
                return;
            case 3:
                MediaSourceEventListener.EventDispatcher.d((MediaSourceEventListener.EventDispatcher)this.first, (MediaSourceEventListener)this.second, (MediaLoadData)this.third);
                return;
            case 4:
                AdsMediaSource.AdPrepareListener.a((AdsMediaSource.AdPrepareListener)this.first, (MediaSource.MediaPeriodId)this.third, (IOException)this.second);
                return;
            case 5:
                VideoRendererEventListener.EventDispatcher.i((VideoRendererEventListener.EventDispatcher)this.first, (Format)this.second, (DecoderReuseEvaluation)this.third);
                return;
            case 6:
                ConfigGetParameterHandler.a((BiConsumer)this.first, (String)this.second, (ConfigContainer)this.third);
                return;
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
                // Schedule a player message at each cue start (milliseconds converted to the message position unit).
                for (Long cueStartMs : track.cues.keySet()) {
                    // Messages go to the main looper so the overlay view is touched on the main
                    // thread. They are not deleted after delivery, so a cue fires again whenever
                    // playback passes its start again, such as after seeking back. An empty cue
                    // map schedules nothing, but the two steps below still run.
                    player.createMessage(new OfflineSchemeRequest(track, overlayView, cueStartMs))
                            .setPosition(cueStartMs * 1000)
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
