/*
 * Drives VodPlayerTvCarActivity, whose link goes in the tvcar extra, through a fetched playlist, a
 * missing one, and events posted straight to EventBus.
 */
package com.brivetor.sybertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivetor.sybertv.main.activity.VodPlayerTvCarActivity;
import com.brivetor.sybertv.main.event.TvcarShowProcessBar;
import com.brivetor.sybertv.main.event.TvcarUpdateOnInfo;
import com.brivetor.sybertv.main.service.TVCarService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodPlayerTvCarActivityTest extends ScreenTestBase {

    public VodPlayerTvCarActivityTest() {
        super(VodPlayerTvCarActivity.class, "tvcar");
    }

    @Test
    public void showsTheRateTvCarMeasured() throws Exception {
        launch(movie(files + "index.m3u8"));
        assertTrue(Host.runUntil(() -> text(R.id.txt_downloadRate).length() > 0, 5000));
    }

    @Test
    public void aLinkTvCarCannotFetchShowsErrnoAndMessage() throws Exception {
        launch(movie(files + "missing.m3u8"));
        assertTrue(Host.runUntil(() -> text(R.id.txt_process_player).getText().toString().startsWith("["), 5000));
        // The local file server answers missing.m3u8 with 404, which the screen shows in brackets
        // while the progress bar is gone.
        assertEquals("[404] Not Found", text(R.id.txt_process_player).getText().toString());
        assertEquals(View.GONE, visibility(R.id.process_player));
    }

    @Test
    public void tvCarEventsSetTheRateLabelAndStatusText() {
        // An empty link, so only the posted events change the labels; each is asserted right after
        // post with no idling.
        launch(movie(""));
        EventBus.getDefault().post(new TvcarUpdateOnInfo("yes", 1_200_000));
        // 1,200,000 shows as 1.2M/S and 850,000 as 850K/S.
        assertEquals("1.2M/S", text(R.id.txt_downloadRate).getText().toString());
        EventBus.getDefault().post(new TvcarUpdateOnInfo("yes", 850_000));
        assertEquals("850K/S", text(R.id.txt_downloadRate).getText().toString());
        // A first field of no leaves the label unchanged.
        EventBus.getDefault().post(new TvcarUpdateOnInfo("no", 5));
        assertEquals("850K/S", text(R.id.txt_downloadRate).getText().toString());

        EventBus.getDefault().post(new TvcarShowProcessBar("yes", true, "Buffering 50%"));
        assertEquals("Buffering 50%", text(R.id.txt_process_player).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.process_player));
        // A stop message does not change the status text.
        EventBus.getDefault().post(new TVCarService.BSServiceStopMessage(0, "stopped"));
        assertEquals("Buffering 50%", text(R.id.txt_process_player).getText().toString());
    }
}
