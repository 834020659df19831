/*
 * Base for screen tests that build a player activity through Robolectric against BackendStandIn
 * and a local HLS file server. Both servers sit in static fields and start only on the first
 * startServers call. Before each test the credentials are stored, Host.startDevice runs and the
 * instance registers on EventBus. A subclass fixes the activity class and the extra that carries
 * the link. launch closes any earlier screen, builds the new one and idles the main looper, and
 * the After step unregisters and closes it.
 */
package com.brivetor.sybertv;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.sybertv.main.event.NowPlayer;
import com.brivetor.sybertv.main.event.UpdateTimeLastPlayedEvent;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Launches a player screen as Android would, against the backend stand-in and a local HLS server. */
public abstract class ScreenTestBase {

    /**
     * Shared by every test in the JVM; a non-null value marks both servers as started.
     */
    static BackendStandIn backend;
    /** Serves src/test/resources/hls; under slow/ each file takes half a second, as over a network. */
    static String files;

    final Class<? extends Activity> screen;
    /**
     * Name of the extra that intent puts the link under, set by each subclass.
     */
    final String linkExtra;
    ActivityController<? extends Activity> controller;
    /**
     * EventBus events in arrival order; JUnit makes a new instance per test, so each test starts
     * with an empty list.
     */
    final List<Object> events = new ArrayList<>();

    ScreenTestBase(Class<? extends Activity> screen, String linkExtra) {
        this.screen = screen;
        this.linkExtra = linkExtra;
    }

    @Before
    public void startHost() throws Exception {
        startServers();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_username", "alice").putString("pref_token", "secret").commit();
        Host.startDevice();
        EventBus.getDefault().register(this);
    }

    /** The backend stand-in and the HLS server, once for all tests. */
    static void startServers() throws Exception {
        if (backend == null) {
            backend = new BackendStandIn(Host.backendPort());
            // Port 0 lets the system pick a free port, which is read back below to build files.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                boolean slow = path.startsWith("/slow/");
                // "/slow/index.m3u8".substring(5) is "/index.m3u8", so slow and plain URLs serve
                // the same file; the path is relative, so tests must run from the project root.
                Path file = Paths.get("src/test/resources/hls", slow ? path.substring(5) : path);
                if (!Files.isRegularFile(file)) {
                    // Missing files and directories get 404 with a length of -1, meaning no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] bytes = Files.readAllBytes(file);
                // The full length is announced first, then half the bytes go out, then a pause
                // under slow, then the rest: a 1001-byte file goes out as 500 bytes, then 501.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes, 0, bytes.length / 2);
                    out.flush();
                    Thread.sleep(slow ? 500 : 0);
                    out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            server.start();
            // Ends in a slash, so callers append paths directly, as in files + "slow/index.m3u8".
            files = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
    }

    @After
    public void closeScreen() {
        // Unregistered before close, so events posted while the screen shuts down are not
        // recorded.
        EventBus.getDefault().unregister(this);
        close();
    }

    @Subscribe
    public void onUpdateTimeLastPlayedEvent(UpdateTimeLastPlayedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onNowPlayer(NowPlayer event) {
        events.add(event);
    }

    /** An intent of this screen with the link (none when null) and extras given as name, value. */
    Intent intent(String link, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (link != null) {
            intent.putExtra(linkExtra, link);
        }
        // Extras come in name, value pairs, so their count must be even; names starting with time
        // become longs, so timeLastPlayed 0 becomes 0L, and a non-numeric value there throws.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i].startsWith("time")) {
                intent.putExtra(extras[i], Long.parseLong(extras[i + 1]));
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        return intent;
    }

    /** A movie with every extra, two subtitles (en, th) and the link. */
    Intent movie(String link) {
        return intent(link, "id", "42", "type", "movie", "vodname", "Movie", "vodepisode", "2",
                "vodcategory", "Drama", "voddetail", "A story", "ipaddress", "203.0.113.7",
                "timeLastPlayed", "0", "timeDuration", "0", "subtitle", subtitles("en", "th"));
    }

    /**
     * Builds a JSON array with a comma before each entry after the first, detected by the builder
     * being longer than its opening bracket; subtitles("en") gives one object whose subtitle_url
     * is files + "en.srt", and no languages give []. files must be set before this runs.
     */
    static String subtitles(String... languages) {
        StringBuilder json = new StringBuilder("[");
        for (String language : languages) {
            json.append(json.length() > 1 ? "," : "").append("{\"subtitle_lang\":\"").append(language)
                    .append("\",\"subtitle_url\":\"").append(files).append(language).append(".srt\"}");
        }
        return json.append("]").toString();
    }

    Activity launch(Intent intent) {
        // Closing first lets a test launch several times without leaving the earlier screen alive.
        close();
        controller = Robolectric.buildActivity(screen, intent).setup();
        connect();
        return controller.get();
    }

    /** The bound CheckOnline connects, as it does on a device right after onResume. */
    static void connect() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the screen as Android would: paused, stopped and destroyed. */
    void close() {
        // Does nothing before any launch or once the screen is destroyed, so both launch and the
        // After step may call it.
        if (controller == null || controller.get().isDestroyed()) {
            return;
        }
        controller.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    TextView text(int id) {
        return controller.get().findViewById(id);
    }

    int visibility(int id) {
        return controller.get().findViewById(id).getVisibility();
    }

    ExoPlayer player() {
        return (ExoPlayer) ((StyledPlayerView) controller.get().findViewById(R.id.exoPlayerView)).getPlayer();
    }

    /** Waits until the screen hands its player to the view (the TVCar screen: once prepared). */
    ExoPlayer awaitPlayer() throws InterruptedException {
        assertTrue("no player", Host.runUntil(() -> player() != null, 10000));
        return player();
    }

    /** Gives the player a display surface, as a device's SurfaceView would, and plays to READY. */
    ExoPlayer playUntilReady() throws InterruptedException {
        ExoPlayer player = awaitPlayer();
        Host.giveSurface(player);
        assertTrue("not ready", Host.runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 15000));
        return player;
    }

    RecyclerView.Adapter<?> tracksAdapter() throws InterruptedException {
        RecyclerView list = controller.get().findViewById(R.id.listTracks);
        assertTrue("no track list", Host.runUntil(() -> list.getAdapter() != null, 10000));
        return list.getAdapter();
    }

    /** The names the track list shows, entry by entry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<String> trackNames() throws InterruptedException {
        RecyclerView list = controller.get().findViewById(R.id.listTracks);
        RecyclerView.Adapter adapter = tracksAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds a fresh holder of view type 0 for each position and reads its
            // itemView as a TextView, so the names do not depend on which rows are laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView).getText().toString());
        }
        return names;
    }

    static void idleFor(Duration duration) {
        // Advances the main looper clock by duration, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(message));
    }

    static void clearLogs() {
        ShadowLog.clear();
    }
}
