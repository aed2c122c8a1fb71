package com.talretra.wifishare.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talretra.wifishare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityADTest {

    @After
    public void tearDown() throws Exception {
        SplashAdTest.adsOffAndStop();
    }

    @Test
    public void slotsFillFromEachNetworkAndFinishCloses() throws Exception {
        String[][] networks = {{"gdtStatus", "gdtweight"}, {"ttStatus", "ttWeight"}, {"admobStatus", "admobWeight"}};
        for (String[] network : networks) {
            // Each pass first resets every network to off, so a network enabled in the previous
            // pass cannot carry over.
            SplashAdTest.serve("gdtStatus", "0", "ttStatus", "0", "admobStatus", "0");
            SplashAdTest.settings.setProperty(network[0], "1");
            SplashAdTest.settings.setProperty(network[1], "100");
            SplashAdTest.startSplash();
            ActivityAD ad = Robolectric.buildActivity(ActivityAD.class).setup().get();
            // Advances the paused main looper by 16 simulated seconds so delayed work posted by
            // the activity has run before the slots are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            for (int slot : new int[]{R.id.fl_0, R.id.fl_1, R.id.fl_2, R.id.fl_3, R.id.fl_4, R.id.fl_5, R.id.fl_6, R.id.fl_7, R.id.fl_8, R.id.fl_9}) {
                SplashAdTest.assertAdShown(ad.findViewById(slot));
            }
            SplashAdTest.click(ad, "关闭");
            assertTrue(ad.isFinishing());
        }
    }
}
