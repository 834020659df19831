/*
 * Each test launches a player screen from an intent with extras, then checks views, toasts, logs,
 * the events it posts and the request bodies the test backend received. The runner builds one
 * instance for each row of screens(), so every test runs once on VodPlayerActivity with its link
 * under "vodlink" and once on VodPlayerTvCarActivity with "tvcar". Host.runUntil polls the main
 * looper while real threads load streams, images and replies. The qualifiers fix a 1920x1080
 * landscape screen, which the logo position check depends on.
 */
package com.brivetor.sybertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.sybertv.main.activity.VodPlayerActivity;
import com.brivetor.sybertv.main.activity.VodPlayerTvCarActivity;
import com.brivetor.sybertv.main.event.CheckPlayerNow;
import com.brivetor.sybertv.main.event.KillApp;
import com.brivetor.sybertv.main.event.KillPlayer;
import com.brivetor.sybertv.main.event.NowPlayer;
import com.brivetor.sybertv.main.event.ShowAlertDialog;
import com.brivetor.sybertv.main.event.ShowImgOnPlayer;
import com.brivetor.sybertv.main.event.ShowTxtOnPlayer;
import com.brivetor.sybertv.main.event.UpdateTimeLastPlayedEvent;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What both player screens do, each case run on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerScreensTest extends ScreenTestBase {

    /**
     * "{0}" labels each run with the screen's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The row order is display name, screen class, then the extra key that carries the link.
        // The display name is also the simple class name that the "activity" field is expected to
        // carry.
        return Arrays.asList(new Object[]{"VodPlayerActivity", VodPlayerActivity.class, "vodlink"},
                new Object[]{"VodPlayerTvCarActivity", VodPlayerTvCarActivity.class, "tvcar"});
    }

    /**
     * Kept only for checksOnlineWhileInFront, which compares it with the "activity" field that the
     * screen reports.
     */
    private final String screenName;

    public PlayerScreensTest(String screenName, Class<? extends Activity> screen, String linkExtra) {
        super(screen, linkExtra);
        this.screenName = screenName;
    }

    @Test
    public void playsTheLinkUnderTheStatusLine() throws Exception {
        // The ipaddress and timeLastPlayed extras are checked below, through the status line and
        // the start position.
        launch(intent(files + "index.m3u8", "id", "42", "type", "movie", "ipaddress", "203.0.113.7",
                "timeLastPlayed", "1000", "subtitle", subtitles("en", "th")));
        assertEquals(View.VISIBLE, visibility(R.id.process_player));
        // The status line is expected to be a dd-MM-yyyy HH:mm stamp, a line break, then the
        // username followed by *** in place of the address, so the raw ipaddress extra never
        // appears on screen.
        assertTrue(text(R.id.txt_process_player).getText().toString(),
                text(R.id.txt_process_player).getText().toString().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\nalice \\*\\*\\* M"));

        ExoPlayer player = playUntilReady();
        assertEquals(View.GONE, visibility(R.id.loading));
        // The player starts at or beyond the timeLastPlayed extra of 1000 ms, not at zero.
        assertTrue(player.getCurrentPosition() >= 1000);
        // 320x180 fills a 1920x1080 screen: the 96 px logo stands 20 px inside its right edge.
        View logo = controller.get().findViewById(R.id.logomini);
        // runUntil polls because the logo is placed only after a layout pass, and that pass
        // follows the size reported by the video.
        assertTrue("logo at " + logo.getX(), Host.runUntil(() -> logo.getX() == 1920 - 96 - 20, 5000));
    }

    @Test
    public void showsTitleAndDetailsOrDashes() {
        launch(movie(null));
        // The title joins the name and the episode in parentheses. The detail panel shows the bare
        // name.
        assertEquals("Movie (2)", text(R.id.txt_vod_name).getText().toString());
        assertEquals("Movie", text(R.id.txt_detail_vod_name).getText().toString());
        assertEquals("Drama", text(R.id.txt_detail_vod_category).getText().toString());
        assertEquals("A story", text(R.id.txt_detail_vod_detail).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.txt_detail_vod_episode));

        // An empty name and an episode of "-" give "-" everywhere.
        launch(intent(null, "id", "42", "vodname", "", "vodepisode", "-"));
        assertEquals("-", text(R.id.txt_vod_name).getText().toString());
        assertEquals("-", text(R.id.txt_detail_vod_name).getText().toString());
        // Category, detail and episode are hidden when they have no value, while both name lines
        // stay visible and show "-".
        for (int id : new int[]{R.id.txt_detail_vod_category, R.id.txt_detail_vod_detail, R.id.txt_detail_vod_episode}) {
            assertEquals("-", text(id).getText().toString());
            assertEquals(View.GONE, visibility(id));
        }
    }

    @Test
    public void withoutLinkOrExtrasSaysLinkNotFound() {
        // An empty link is treated the same as an intent with no extras at all: the message is
        // shown and the spinner hidden.
        launch(movie(""));
        assertEquals("Link not found. Please try again later.", text(R.id.txt_process_player).getText().toString());
        assertEquals(View.GONE, visibility(R.id.process_player));

        launch(new android.content.Intent(RuntimeEnvironment.getApplication(), screen));
        assertEquals("Link not found. Please try again later.", text(R.id.txt_process_player).getText().toString());
        assertEquals(View.GONE, visibility(R.id.process_player));
        // A screen that never got a link can still be destroyed.
        close();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void withoutNetworkToastsAndLeaves() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utils.isInternetConnectionAvailable returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = launch(movie(files + "index.m3u8"));
        assertEquals("Please check your internet..", ShadowToast.getTextOfLatestToast());
        // The screen leaves right after the toast, without trying to play.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playbackErrorsShowTheirCause() throws Exception {
        launch(movie(files + "broken.m3u8"));
        // The 20 s limit covers loading on real threads.
        assertTrue(Host.runUntil(() -> text(R.id.txt_process_player).getText().toString().startsWith("Error"), 20000));
        // The stream's 404 goes through Utils.getFilterError, which reduces "Response code: 404"
        // to "404" in parentheses.
        assertEquals("Error! Please try again. (404)", text(R.id.txt_process_player).getText().toString());
        assertEquals(View.GONE, visibility(R.id.process_player));

        // A subtitle file used as the video link fails without an HTTP code, so no parentheses
        // follow the message.
        launch(movie(files + "en.srt"));
        assertTrue(Host.runUntil(() -> text(R.id.txt_process_player).getText().toString().startsWith("Error"), 20000));
        assertEquals("Error! Please try again.", text(R.id.txt_process_player).getText().toString());
    }

    @Test
    public void listsNoSubtitleThenEachLanguage() throws Exception {
        launch(movie(files + "index.m3u8"));
        // No Subtitle always comes first, followed by the subtitle entries in the order the intent
        // lists them.
        assertEquals(Arrays.asList("No Subtitle", "English", "Thai"), trackNames());

        // An entry with an empty language adds no row.
        launch(intent(files + "index.m3u8", "id", "42", "subtitle", subtitles("")));
        assertEquals(Collections.singletonList("No Subtitle"), trackNames());

        clearLogs();
        // Malformed subtitle JSON still leaves the No Subtitle row, and the exception is logged
        // under the FirebaseCrashlytics tag.
        launch(intent(files + "index.m3u8", "id", "42", "subtitle", "[{\"subtitle_lang\":"));
        assertEquals(Collections.singletonList("No Subtitle"), trackNames());
        assertTrue(logged("FirebaseCrashlytics", "recordException"));

        // An entry without its url ends the list there, and the video still plays.
        launch(intent(files + "index.m3u8", "id", "42", "subtitle", subtitles("en").replace("]", ",{\"subtitle_lang\":\"th\"}]")));
        assertEquals(Arrays.asList("No Subtitle", "English"), trackNames());
        playUntilReady();
    }

    @Test
    public void choosingATrackSetsThePreferredTextLanguage() throws Exception {
        launch(movie(files + "index.m3u8"));
        ExoPlayer player = awaitPlayer();
        Host.pressCentre(controller.get());
        RecyclerView list = controller.get().findViewById(R.id.listTracks);
        // Three rows: No Subtitle, English and Thai.
        assertTrue(Host.runUntil(() -> list.getChildCount() == 3, 5000));

        // Row 2 posts SelectTracksEvent(2), and the screen turns it into the preferred text
        // language "th".
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Collections.singletonList("th"), player.getTrackSelectionParameters().preferredTextLanguages);

        View noSubtitle = list.findViewHolderForAdapterPosition(0).itemView;
        noSubtitle.requestFocus();
        // The D-pad centre on a focused row acts as its click. For No Subtitle, this sets the
        // preferred language to "".
        noSubtitle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        noSubtitle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(Collections.singletonList(""), player.getTrackSelectionParameters().preferredTextLanguages);
    }

    @Test
    public void remoteShowsControllerAndBackStepsOut() throws Exception {
        Activity activity = launch(movie(files + "index.m3u8"));
        ExoPlayer player = awaitPlayer();
        StyledPlayerView playerView = activity.findViewById(R.id.exoPlayerView);
        Host.pressCentre(controller.get());
        // runUntil waits for the controller's show animation to finish.
        assertTrue(Host.runUntil(playerView::isControllerFullyVisible, 5000));
        assertEquals(View.VISIBLE, visibility(R.id.vod_name_layout));
        assertEquals(View.VISIBLE, visibility(R.id.select_tracks_layout));

        // The first Back is checked while paused. In this state it swaps the name and track bars
        // for the detail panel.
        player.pause();
        activity.onBackPressed();
        assertTrue(Host.runUntil(() -> visibility(R.id.vod_detail_layout) == View.VISIBLE, 5000));
        assertEquals(View.GONE, visibility(R.id.vod_name_layout));
        assertEquals(View.GONE, visibility(R.id.select_tracks_layout));

        activity.onBackPressed();
        // The second Back only hides the details, and the screen stays.
        assertEquals(View.GONE, visibility(R.id.vod_detail_layout));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The third Back finishes the screen and leaves the player idle.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void showsThePublicIpWithTheUsernameFor10sEvery20Minutes() throws Exception {
        launch(movie(null));
        assertTrue(Host.runUntil(() -> visibility(R.id.txt_ip_address) == View.VISIBLE, 5000));
        assertEquals("127.0.0.1 alice", text(R.id.txt_ip_address).getText().toString());
        idleFor(Duration.ofSeconds(10));
        // After 10 s the label becomes INVISIBLE, keeping its layout space, not GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.txt_ip_address));
        idleFor(Duration.ofMinutes(20));
        // The cycle repeats every 20 minutes.
        assertEquals(View.VISIBLE, visibility(R.id.txt_ip_address));

        String proxyPort = System.getProperty("http.proxyPort");
        // Port 1 makes the lookup fail. The finally block restores the port so later tests reach
        // the backend.
        System.setProperty("http.proxyPort", "1");
        try {
            launch(movie(null));
            assertTrue(Host.runUntil(() -> logged("sybertv", "IP Address not found"), 5000));
            assertEquals(View.INVISIBLE, visibility(R.id.txt_ip_address));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void savesTheLastPositionWhenDestroyed() throws Exception {
        launch(movie(files + "index.m3u8"));
        // An array lets the anonymous listener set the flag.
        boolean[] released = {false};
        playUntilReady().addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released[0] = true;
            }
        });
        // Logs are cleared so the "Save time last played" check only sees what this close
        // produces.
        clearLogs();
        close();
        assertTrue(released[0]);
        // The position posted on destroy is expected to be the one sent to save_time_last_played.
        // lastBody looks the body up by endpoint and id.
        UpdateTimeLastPlayedEvent event = (UpdateTimeLastPlayedEvent) events.stream()
                .filter(e -> e instanceof UpdateTimeLastPlayedEvent).findFirst().get();
        assertEquals(42, event.id);
        assertTrue(event.timeLastPlayed > 0);
        assertTrue(Host.runUntil(() -> logged("sybertv", "Save time last played"), 5000));
        JSONObject saved = new JSONObject(backend.lastBody("save_time_last_played", "42"));
        assertEquals("movie", saved.getString("type"));
        assertEquals(event.timeLastPlayed, saved.getLong("timeLastPlayed"));
        // The body also carries timeDuration, expected as 4000.
        assertEquals(4000, saved.getLong("timeDuration"));

        // Without a link, the body for id 43 has no timeDuration, even though the intent carries
        // 5000.
        launch(intent(null, "id", "43", "type", "series", "timeDuration", "5000"));
        close();
        assertTrue(Host.runUntil(() -> backend.lastBody("save_time_last_played", "43") != null, 5000));
        assertFalse(new JSONObject(backend.lastBody("save_time_last_played", "43")).has("timeDuration"));
    }

    @Test
    public void showsPushedTextAndImagesInTheirSlot() throws Exception {
        launch(movie(null));
        // "top-right" maps to txt_push_three, and its duration string is in milliseconds.
        EventBus.getDefault().post(new ShowTxtOnPlayer("Hello", "top-right", "1000"));
        assertEquals(View.VISIBLE, visibility(R.id.txt_push_three));
        assertEquals("Hello", text(R.id.txt_push_three).getText().toString());
        idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, visibility(R.id.txt_push_three));

        // An unknown position still shows, in txt_push_five.
        EventBus.getDefault().post(new ShowTxtOnPlayer("Hi", "nowhere", "1000"));
        assertEquals(View.VISIBLE, visibility(R.id.txt_push_five));

        // "bottom-left" maps to img_push_seven. The drawable arrives later because the image loads
        // off the main thread.
        EventBus.getDefault().post(new ShowImgOnPlayer(files + "push.png", "bottom-left", "5000"));
        ImageView image = controller.get().findViewById(R.id.img_push_seven);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(Host.runUntil(() -> image.getDrawable() != null, 5000));
        idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, image.getVisibility());
        // The "nowhere" text's 1000 ms ran out during the 5 s wait.
        assertEquals(View.GONE, visibility(R.id.txt_push_five));

        clearLogs();
        EventBus.getDefault().post(new ShowTxtOnPlayer("", "center", "1000"));
        EventBus.getDefault().post(new ShowImgOnPlayer(files + "push.png", "", "1000"));
        // An empty text and an empty position each log one sybertv line with that message, and
        // nothing is shown.
        assertEquals(2L, org.robolectric.shadows.ShadowLog.getLogsForTag("sybertv").stream().filter(log -> log.msg.contains("ข้อมูลไม่ครบ")).count());
        assertEquals(View.GONE, visibility(R.id.img_push_five));
    }

    @Test
    public void pushedCommandsActOnTheScreenInFront() throws Exception {
        Activity activity = launch(movie(null));
        EventBus.getDefault().post(new ShowAlertDialog("<b>Notice</b>"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The HTML markup is rendered, so the message reads "Notice" and the dialog has a single
        // CLOSE button.
        assertEquals("Notice", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("CLOSE", ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        events.clear();
        EventBus.getDefault().post(new CheckPlayerNow());
        // The reply comes during post, so clearing events first makes it index 0.
        NowPlayer now = (NowPlayer) events.get(0);
        assertEquals("42", now.id);
        assertEquals("movie", now.type);
        assertTrue(now.time >= 0);

        controller.pause();
        EventBus.getDefault().post(new KillApp("Bye"));
        EventBus.getDefault().post(new ShowAlertDialog("Later"));
        // A paused screen ignores both KillApp and the dialog request, so no new dialog appears.
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        controller.resume();
        connect();
        EventBus.getDefault().post(new KillApp("Bye"));
        // Once resumed and connected, KillApp toasts its text and finishes the screen.
        assertEquals("Bye", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        ShadowToast.reset();
        activity = launch(movie(null));
        EventBus.getDefault().post(new KillPlayer("-"));
        // KillPlayer with "-" finishes the screen without a toast.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checksOnlineWhileInFront() throws Exception {
        launch(movie(null));
        // String.valueOf turns a missing body into "null" while waiting. The closing quote makes
        // sure the activity value matches the whole screen name.
        assertTrue(Host.runUntil(() -> String.valueOf(backend.lastBody("check_online", "42")).contains(screenName + "\""), 5000));
        JSONObject check = new JSONObject(backend.lastBody("check_online", "42"));
        assertEquals("movie", check.getString("type"));
        assertEquals(screenName, check.getString("activity"));
        assertTrue(check.getLong("time") >= 0);

        String first = backend.lastBody("check_online", "42");
        idleFor(Duration.ofSeconds(60));
        // Another report arrives once the 60 s interval has passed.
        assertTrue(Host.runUntil(() -> !first.equals(backend.lastBody("check_online", "42")), 5000));

        controller.pause();
        // These calls only run the looper so in-flight requests can land; their results are
        // ignored.
        Host.runUntil(() -> false, 300);
        String last = backend.lastBody("check_online", "42");
        idleFor(Duration.ofSeconds(61));
        Host.runUntil(() -> false, 500);
        // After pause no report is sent, even past the 60 s interval.
        assertEquals(last, backend.lastBody("check_online", "42"));
    }

    @Test
    public void pausesOnStopAndPlaysOnResume() throws Exception {
        launch(movie(files + "index.m3u8"));
        ExoPlayer player = awaitPlayer();
        controller.pause().stop();
        // Stop pauses the player, and restart plus resume sets playWhenReady back to true.
        assertFalse(player.getPlayWhenReady());
        controller.restart().resume();
        connect();
        assertTrue(player.getPlayWhenReady());

        controller.get().onBackPressed();
        controller.pause().stop();
        // After Back, a stop leaves playWhenReady true.
        assertTrue(player.getPlayWhenReady());

        Bundle saved = new Bundle();
        saved.putLong("playback_position", 5000);
        saved.putInt("current_window", 1);
        saved.putBoolean("play_when_ready", false);
        close();
        // The screen is rebuilt from a saved bundle with no link. The next saveInstanceState must
        // return the same three values.
        controller = org.robolectric.Robolectric.buildActivity(screen, movie(null)).setup(saved);
        Bundle again = new Bundle();
        controller.saveInstanceState(again);
        assertEquals(5000, again.getLong("playback_position"));
        assertEquals(1, again.getInt("current_window"));
        assertFalse(again.getBoolean("play_when_ready"));
    }
}
