/*
 * Launches one player screen named by system properties, with intent extras read from a JSON file
 * and stored credentials, then reports what happened. The screen is built through Robolectric
 * after Host.startDevice. The run waits for a player, gives it a surface and plays to a shared
 * deadline. It then presses the centre key, prints the visible labelled texts and closes the
 * screen. Last, it prints the log lines whose tag is in APP_TAGS.
 */
package com.brivetor.sybertv;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Starts one player screen under Robolectric as Android would (README "Run"); mvn test does not
 * run it. Properties: screen (VodPlayerActivity or VodPlayerTvCarActivity), extras (a JSON file
 * of intent extras), username, token, seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class RunScreen {

    private static final List<String> APP_TAGS = Arrays.asList("sybertv", "error", "FirebaseCrashlytics", "create json error");

    @Test
    public void run() throws Exception {
        // The class name is appended to the activity package, so screen must be a bare class name;
        // it defaults to VodPlayerActivity.
        Class<?> screen = Class.forName("com.brivetor.sybertv.main.activity." + System.getProperty("screen", "VodPlayerActivity"));
        // The extras property has no default and must name a readable JSON file holding one
        // object.
        JSONObject extras = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("extras")))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (Iterator<String> names = extras.keys(); names.hasNext(); ) {
            String name = names.next();
            Object value = extras.get(name);
            // Numbers become long extras, so 42 gives 42L and 1.5 gives 1L; every other value,
            // nested objects included, goes in as its string form.
            if (value instanceof Number) {
                intent.putExtra(name, ((Number) value).longValue());
            } else {
                intent.putExtra(name, value.toString());
            }
        }
        // commit writes synchronously, so the credentials are stored before the screen is built;
        // both default to empty strings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_username", System.getProperty("username", ""))
                .putString("pref_token", System.getProperty("token", "")).commit();
        Host.startDevice();

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
        StyledPlayerView playerView = controller.get().findViewById(R.id.exoPlayerView);
        // One deadline covers both waits: with seconds at 10 and a player after about 3 seconds,
        // the second wait gets the remaining 7000 ms or so.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "10"));
        Host.runUntil(() -> playerView.getPlayer() != null, end - System.currentTimeMillis());
        if (playerView.getPlayer() != null) {
            Host.giveSurface((ExoPlayer) playerView.getPlayer());
            Host.runUntil(() -> false, end - System.currentTimeMillis());
            System.out.println("player state " + playerView.getPlayer().getPlaybackState()
                    + " (3 ready, 4 ended), position " + playerView.getPlayer().getCurrentPosition() + " ms");
        }
        // The viewer opens the controller with the remote: the title and the track list show.
        Host.pressCentre(controller.get());
        Host.runUntil(() -> false, 500);
        System.out.println("== on screen ==");
        printTexts(controller.get().getWindow().getDecorView());
        controller.pause().stop().destroy();
        // Gives work posted during teardown time to run and log before the log is read.
        Host.runUntil(() -> false, 1500);
        System.out.println("== app log ==");
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (APP_TAGS.contains(log.tag)) {
                System.out.println(log.tag + ": " + log.msg);
            }
        }
    }

    /**
     * Walks the view tree depth first and prints the id entry name and text of each non-empty
     * TextView that has an id; a view that is invisible or gone hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0 && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
