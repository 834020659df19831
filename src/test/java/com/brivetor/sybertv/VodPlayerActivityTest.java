/*
 * Plays the slow HLS path on VodPlayerActivity and expects the rate label in a form such as 850K/S
 * or 1.2M/S within 5 seconds of READY.
 */
package com.brivetor.sybertv;

import static org.junit.Assert.assertTrue;

import com.brivetor.sybertv.main.activity.VodPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodPlayerActivityTest extends ScreenTestBase {

    public VodPlayerActivityTest() {
        super(VodPlayerActivity.class, "vodlink");
    }

    @Test
    public void bandwidthEstimatesSetTheRateLabel() throws Exception {
        launch(movie(files + "slow/index.m3u8"));
        playUntilReady();
        assertTrue(Host.runUntil(() -> text(R.id.txt_downloadRate).getText().toString().matches("[\\d.]+[KM]/S"), 5000));
    }
}
