/*
 * Drives streaming links end to end against a loopback HTTP server. A view intent on
 * LaunchActivity leads to PlayerHub, which must finish itself, and then to PlayerActivity, whose
 * ExoPlayer is inspected and driven through its on-screen controls and the player settings screen.
 * Other tests call MediaSourceParser directly to see how plain, castle, heartbeat, default_urls
 * and bare-path links become a PlayerConfig and Movie. Further tests round-trip a Movie through a
 * Parcel and feed PlayerEventListener with parts of the player set to null. All tests share the
 * server, its base URL and the main looper, and serve must run before any link is built because
 * base exists only once the server has a port.
 */
package jp.co.ixnerex.cencplayerlib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.gigaadvance.mrdp.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.player.MediaManifest;
import app.player.Movie;
import app.player.ui.PlayerEventListener;
import host.ShadowSdCard;
import jp.co.ixnerex.cencplayerlib.LaunchActivity;
import jp.co.ixnerex.cencplayerlib.offline.PlayerActivity;
import jp.co.ixnerex.cencplayerlib.player.core.MediaSourceParser;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Streaming links through PlayerHub to the player screen, its controls, and the player's settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCard.class)
public class StreamingTest {
    /** A static two-second DASH manifest; "dynamic" makes it a live one. */
    private static String mpd(String type) {
        // A static manifest gets a two-second duration. A dynamic one gets availabilityStartTime
        // and minimumUpdatePeriod instead, the attributes of a live DASH presentation. Both carry
        // one segment template and a single video representation.
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"" + type + "\""
                + (type.equals("static") ? " mediaPresentationDuration=\"PT2S\"" : " availabilityStartTime=\"2020-01-01T00:00:00Z\" minimumUpdatePeriod=\"PT60S\"")
                + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period id=\"p\" start=\"PT0S\">"
                + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate media=\"s$Number$.mp4\" duration=\"2\" timescale=\"1\"/>"
                + "<Representation id=\"v\" bandwidth=\"1000\" codecs=\"avc1.42c00d\"/></AdaptationSet></Period></MPD>";
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = path.startsWith("/manifest") || path.startsWith("/live") ? "application/dash+xml"
                    : path.endsWith(".json") ? "application/json" : "video/mp4";
            // The .json body supplies media, licence and heartbeat URLs, start_position 7,
            // running_time 60, and a thumbnail whose #w=8;h=6 fragment carries its size. The
            // default_urls tests expect these values back.
            String text = path.startsWith("/manifest") ? mpd("static") : path.startsWith("/live") ? mpd("dynamic")
                    : path.endsWith(".json") ? "{\"media_url\":\"" + base + "/clip\",\"license_url\":\"" + base + "/licence\","
                    + "\"heartbeat\":{\"heartbeat_url\":\"" + base + "/beat\",\"start_position\":\"7\"},"
                    + "\"metadata\":{\"thumbnail_url\":\"" + base + "/d.png#w=8;h=6\",\"running_time\":\"60\"}}" : "not a movie";
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // A HEAD reply carries the same Content-Type with no body, and -1 tells HttpServer
            // that none follows. That Content-Type is how a URL with no type in it is told apart
            // as DASH.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) out.write(body);
            }
        });
        server.start();
        // The handler reads base lazily when building JSON bodies, so setting it after start is
        // enough as long as it happens before the first request.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        ShadowSdCard.forgetServices();
        server.stop(0);
    }

    /**
     * Polls for the next activity the app started, sleeping 20 ms of real time and advancing the
     * main looper by 20 ms each round, so background threads and posted work both move on. Returns
     * null if nothing starts within ms.
     */
    private Intent nextActivity(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return next;
    }

    /**
     * Advances real time and looper time together in 50 ms steps, rounding ms up to a multiple of
     * 50. For example, 300 gives six steps and 120 gives three, which is 150 ms.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the streaming link as the system does; returns PlayerHub's activity start (null when it started none). */
    private Intent hub(String link) throws InterruptedException {
        // LaunchActivity must start PlayerHub within a second. PlayerHub is then built from that
        // intent and must already be finishing after setup.
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.gigaadvance.mrdp:streaming:" + link))).setup();
        Intent hub = nextActivity(1000);
        assertEquals(PlayerHub.class.getName(), hub.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(PlayerHub.class, hub).setup().get().isFinishing());
        // PlayerHub gets up to three seconds to start the next screen. A null result means it
        // started none, which aBrokenLinkLaunchesNoPlayer relies on.
        return nextActivity(3000);
    }

    private ActivityController<PlayerActivity> play(String link) throws InterruptedException {
        Intent intent = hub(link);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Half a second of idle gives the player time to load the manifest before callers inspect
        // it.
        idle(500);
        return controller;
    }

    /**
     * Reaches through the activity's player wrapper to its ExoPlayer. One test later sets these
     * fields to null itself.
     */
    private static SimpleExoPlayer exo(PlayerActivity activity) {
        return activity.player.playerManager.player;
    }

    @Test
    public void aPlainLinkPlaysTheManifestAsDashByTheTypeItsHeadGives() throws Exception {
        PlayerActivity player = play("plain:" + base + "/manifest").get();

        assertEquals(base + "/manifest", exo(player).getCurrentMediaItem().localConfiguration.uri.toString());
        // the URL names no type: only the HEAD's Content-Type makes it DASH
        assertTrue(exo(player).getCurrentManifest() instanceof DashManifest);
    }

    @Test
    public void aBrokenLinkLaunchesNoPlayer() throws Exception {
        // The metadata value opens a JSON object that never closes, so no player screen may be
        // started.
        assertNull(hub("fancy://127.0.0.1/castle/?media_url=" + URLEncoder.encode(base + "/manifest", "UTF-8") + ";metadata=%7Bbroken"));
    }

    @Test
    public void linkFormsGiveTheMediaLicenceAndStartOfTheirParts() throws Exception {
        // In a plain link, the encoded %23: splits the media URL from the licence URL.
        Movie plain = MediaSourceParser.parseSource(Uri.parse("plain:" + base + "/clip%23:" + base + "/licence")).toPlayerParams(app);
        assertEquals(base + "/clip|" + base + "/licence|4", plain.androidMediaUrl + "|" + plain.androidLicenseUrl + "|" + plain.androidMediaType);

        // The #w=4;h=3 fragment is expected as the thumbnail's 4x3 size and is dropped from the
        // stored URL.
        String metadata = "{\"title\":\"Tiny\",\"thumbnail_url\":\"" + base + "/t.png#w=4;h=3\"}";
        PlayerConfig castle = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/castle/?media_url=" + URLEncoder.encode(base + "/manifest", "UTF-8")
                + ";metadata=" + URLEncoder.encode(metadata, "UTF-8") + ";heartbeat=" + URLEncoder.encode("{\"start_position\":3}", "UTF-8")));
        Movie movie = castle.toPlayerParams(app);
        assertEquals("Tiny|" + base + "/t.png|4x3|0|3", movie.contentTitle + "|" + movie.thumbnailUrl + "|" + movie.thumbnailWidth + "x" + movie.thumbnailHeight
                + "|" + movie.androidMediaType + "|" + castle.heartbeatConfig.startPosition);

        // default_urls points at this server's .json document, so media, licence, heartbeat URL
        // and start position 7 all come from its body.
        PlayerConfig defaults = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/castle/?default_urls="
                + URLEncoder.encode("[\"" + base + "/d.json\"]", "UTF-8")));
        assertEquals(base + "/clip|" + base + "/licence|" + base + "/beat|7", defaults.getContentUrl() + "|" + defaults.getLicenseUrl()
                + "|" + defaults.heartbeatConfig.heartbeatUrl + "|" + defaults.heartbeatConfig.startPosition);

        // The heartbeat form takes its parameters separated by ';'. start_position 5 and
        // heartbeat_interval 30 must reach heartbeatConfig as given.
        PlayerConfig heartbeat = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/heartbeat/?media_url="
                + URLEncoder.encode(base + "/live", "UTF-8") + ";start_position=5;heartbeat_interval=30"));
        assertEquals(base + "/live|0|5|30", heartbeat.getContentUrl() + "|" + heartbeat.streamType + "|"
                + heartbeat.heartbeatConfig.startPosition + "|" + heartbeat.heartbeatConfig.heartbeatInterval);

        // a bare path is a local file
        assertEquals("file:///sdcard/movie.mp4", MediaSourceParser.parseSource(Uri.parse("/sdcard/movie.mp4")).getContentUrl());
    }

    @Test
    public void castleLinksKeepTheirImagesAndSourcesAndLocalFilesTheirType() throws Exception {
        // images without a size, and a default URL's metadata under the link's own
        Movie unsized = castle("media_url=" + URLEncoder.encode(base + "/manifest", "UTF-8") + ";metadata="
                + URLEncoder.encode("{\"thumbnail_url\":\"" + base + "/t.png\",\"poster_url\":\"" + base + "/p.png\"}", "UTF-8"));
        // With no fragment the thumbnail size stays 0x0, and both image URLs are kept whole.
        assertEquals(base + "/t.png|0x0|" + base + "/p.png", unsized.thumbnailUrl + "|" + unsized.thumbnailWidth + "x" + unsized.thumbnailHeight + "|" + unsized.posterUrl);
        // The link gives running_time 30 while d.json gives 60. The assertion expects the link's
        // 30.
        PlayerConfig sized = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/castle/?metadata=" + URLEncoder.encode("{\"thumbnail_url\":\""
                + base + "/t.png#w=4;h=3\",\"running_time\":\"30\"}", "UTF-8") + ";default_urls=" + URLEncoder.encode("[\"" + base + "/d.json\"]", "UTF-8")));
        Movie movie = sized.toPlayerParams(app);
        assertEquals(base + "/t.png|4x3|30", movie.thumbnailUrl + "|" + movie.thumbnailWidth + "x" + movie.thumbnailHeight + "|" + sized.metadata.runningTime);

        // the TV URL's source (AndroidTV) gives its licence and type too
        Movie sources = castle("media_sources=" + URLEncoder.encode("[{\"media_url\":\"" + base + "/manifest\",\"license_url\":\"" + base + "/l1\",\"platforms\":[\"Android\"]},"
                + "{\"media_url\":\"" + base + "/tv.m3u8\",\"license_url\":\"" + base + "/l2\",\"media_type\":\"application/vnd.apple.mpegurl\",\"platforms\":[\"AndroidTV\"]}]", "UTF-8"));
        // The tv fields are expected from the entry whose platforms list AndroidTV, including its
        // licence and its HLS media_type.
        assertEquals(base + "/tv.m3u8|" + base + "/l2|2", sources.tvMediaUrl + "|" + sources.tvLicenseUrl + "|" + sources.tvMediaType);

        // a local file has no HEAD: its extension gives DASH
        assertEquals(0, MediaSourceParser.parseSource(Uri.parse("/sdcard/movie.mpd")).streamType);
    }

    /**
     * Prefixes an already-encoded query with the castle link and converts the result straight to a
     * Movie.
     */
    private Movie castle(String query) throws Exception {
        return MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/castle/?" + query)).toPlayerParams(app);
    }

    @Test
    public void speedButtonsAndDialogSetThePlayersSpeedAndFastForwardRunsToTheEndWhichClosesThePlayer() throws Exception {
        PlayerActivity player = play("plain:" + base + "/manifest").get();
        View root = player.player.getView();
        TextView indicator = root.findViewById(R.id.rate_indicator);

        // One step up from the starting speed gives 1.25, which the indicator shows rounded to one
        // decimal as 1.3.
        root.findViewById(R.id.rate_up).performClick();
        assertEquals(1.25f, exo(player).getPlaybackParameters().speed, 0);
        assertEquals("1.3", indicator.getText().toString());
        for (int i = 0; i < 4; i++) {
            root.findViewById(R.id.rate_down).performClick();
        }
        // stops at the slowest of playback_speed_values
        assertEquals(0.5f, exo(player).getPlaybackParameters().speed, 0);

        indicator.performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists the fastest speed first, so item 0 is 2.0x.
        assertEquals("2.0x", choices.getAdapter().getItem(0));
        shadowOf(choices).performItemClick(0);
        assertEquals(2.0f, exo(player).getPlaybackParameters().speed, 0);
        assertEquals("2.0", indicator.getText().toString());

        // The rate bar must hide and show together with the player's controller.
        player.player.playerView.hideController();
        assertEquals(View.GONE, root.findViewById(R.id.player_rate_control).getVisibility());
        player.player.playerView.showController();
        assertEquals(View.VISIBLE, root.findViewById(R.id.player_rate_control).getVisibility());

        // Rewind from 1500 ms must land on 0. Fast-forward from there must reach the two-second
        // end, and the ended player finishes the activity.
        exo(player).seekTo(1500);
        root.findViewById(R.id.exo_rew).performClick();
        assertEquals(0, exo(player).getCurrentPosition());
        assertFalse(player.isFinishing());
        root.findViewById(R.id.exo_ffwd).performClick();
        // 300 ms of idle gives the ended state time to reach the activity before isFinishing is
        // checked.
        idle(300);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aLiveStreamShowsTheLiveTagWhichSeeksToTheLiveEdge() throws Exception {
        PlayerActivity player = play("plain:" + base + "/live").get();
        View root = player.player.getView();

        assertTrue(exo(player).isCurrentMediaItemLive());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tag_live).getVisibility());
        // Seeking to 0 moves behind the live edge, so a position above 0 after the click shows
        // that the tag moved playback forward.
        exo(player).seekTo(0);
        root.findViewById(R.id.tag_live).performClick();
        assertTrue(exo(player).getCurrentPosition() > 0);
    }

    @Test
    public void thePlayerSettingsScreenSetsWhatThePlayerReadsOnResumeAndForTheNextStream() throws Exception {
        // The player is paused so that resume, further down, is where it re-reads the changed
        // settings.
        ActivityController<PlayerActivity> playing = play("plain:" + base + "/manifest");
        playing.pause();

        // the app's settings lead to the player's settings screen
        PreferenceScreen appSettings = ((PreferenceFragmentCompat) Robolectric.buildActivity(jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity.class)
                .setup().get().getSupportFragmentManager().findFragmentById(R.id.offline_settings_frame)).getPreferenceScreen();
        // Finds the entry by its visible title and clicks it, which must start the player's own
        // SettingsActivity.
        for (int i = 0; i < appSettings.getPreferenceCount(); i++) {
            if ("Player settings".equals(String.valueOf(appSettings.getPreference(i).getTitle()))) {
                appSettings.getPreference(i).performClick();
            }
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The player's settings screen is a framework fragment with a plain ListView. Item 0 is
        // clicked for the next stream's playWhenReady, and item 1 opens the resize-mode list.
        ListView list = settings.getFragmentManager().findFragmentById(R.id.dummySettingFrame).getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position passed is the RESIZE_MODE_ZOOM constant itself, so the list's entries are
        // expected in resize-mode order.
        sizes.getListView().performItemClick(null, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, 0);
        // the list preference posts its dismissal to the next frame, which this host does not draw
        sizes.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Up navigation must finish the screen with RESULT_OK.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // On resume the paused player must show zoom. A new stream started afterwards must read
        // the same zoom and, after item 0's click, not start playing by itself.
        playing.resume();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playing.get().player.playerView.getResizeMode());
        PlayerActivity next = play("plain:" + base + "/clip").get();
        assertFalse(exo(next).getPlayWhenReady());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, next.player.playerView.getResizeMode());
    }

    /**
     * Writes and reads back through one Parcel. The data position must be rewound to 0 before
     * reading, or createFromParcel would start past the written data.
     */
    private static Movie unparcel(Movie movie) {
        Parcel parcel = Parcel.obtain();
        movie.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Movie.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void aMovieComesBackFromItsParcelWithTheSameHashAndEqual() {
        Movie movie = new Movie("id", base + "/manifest", "", "", 4, C.WIDEVINE_UUID, "Tiny", "", 4, C.UUID_NIL, "", "", 4, C.UUID_NIL);
        assertEquals(movie.hashCode(), unparcel(movie).hashCode());
        assertEquals(movie, unparcel(movie));
    }

    @Test
    public void anEmptyKeyInTheParcelLeavesTheFieldsAfterIt() {
        // keySetId is set to an empty array, and maxDurationForQualityDecrease, written after it,
        // must still come back as 3.
        Movie movie = new Movie();
        movie.keySetId = new byte[0];
        movie.maxDurationForQualityDecrease = 3;
        assertEquals(3, unparcel(movie).maxDurationForQualityDecrease);
    }

    @Test
    public void aLiveTimelineWithoutTheViewAndABehindLiveErrorWithoutThePlayerAreTakenQuietly() throws Exception {
        // The listener is built directly on the live player's wrapper. Nulling the view, then the
        // ExoPlayer, checks that a timeline update and a behind-live-window error both return
        // without throwing.
        PlayerActivity player = play("plain:" + base + "/live").get();
        PlayerEventListener listener = new PlayerEventListener(player.player);
        player.player.playerView = null;
        listener.onTimelineChanged(exo(player).getCurrentTimeline(), Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        player.player.playerManager.player = null;
        listener.onPlayerError(new PlaybackException("behind", new BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
    }

    @Test
    public void castleImagesWithoutFragmentKeepTheirNamesAndACastleWithoutSourcesIsFiltered() throws Exception {
        // filterSources gets one castle JSON holding metadata only, with 2 as its second argument,
        // and must return true. buildMetadata must then turn each image URL without a fragment
        // into images/ plus its file name.
        MediaManifest castle = new MediaManifest();
        assertTrue(castle.filterSources(new String[] {"{\"metadata\":{\"thumbnail_url\":\"" + base + "/t.png\",\"poster_url\":\"" + base + "/p.png\"}}"}, 2));
        JSONObject metadata = castle.buildMetadata();
        assertEquals("images/t.png|images/p.png", metadata.getString("thumbnail_url") + "|" + metadata.getString("poster_url"));
    }
}
