/*
 * Checks how UtilHttp.getAdStatus turns the server's reply into an ADStatus. The id is copied. A
 * network is enabled only when its status is "1". A network is chosen only when it is enabled and
 * has a weight that parses. The closed flag is set when the networks are switched off.
 */
package com.talretra.wifishare.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talretra.wifishare.activity.SplashAdTest;
import com.talretra.wifishare.util.UtilHttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADStatusTest {

    @After
    public void tearDown() throws Exception {
        SplashAdTest.adsOffAndStop();
    }

    @Test
    public void rulesOfTheStatusTheServerReplies() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only gdt has status "1", so it alone is enabled and chosen; tt with status "2" and full
        // weight stays off.
        SplashAdTest.serve("id", "7", "gdtStatus", "1", "gdtweight", "100", "admobStatus", "0", "admobWeight", "100", "ttStatus", "2", "ttWeight", "100");
        ADStatus status = new UtilHttp().getAdStatus(app);
        assertEquals(Integer.valueOf(7), status.id);
        assertTrue(status.isGDTEnable() && status.isCreateTXAD());
        // Only "1" enables a network, whatever its weight.
        assertFalse(status.isAdMobEnable() || status.isCreateGoogleAD() || status.isTTEnable() || status.isCreateTTAD());
        assertFalse(status.isCloseAD());

        // Enabled, but weights that don't parse (or none) never pick the network.
        SplashAdTest.serve("gdtStatus", "1", "gdtweight", "八十五", "admobStatus", "1", "admobWeight", "", "ttStatus", "1");
        status = new UtilHttp().getAdStatus(app);
        assertFalse(status.isCreateTXAD() || status.isCreateGoogleAD() || status.isCreateTTAD());
        assertFalse(status.isCloseAD());

        // admob is absent from the reply; with gdt and tt at "0", the status reports ads closed.
        SplashAdTest.serve("gdtStatus", "0", "ttStatus", "0");
        assertTrue(new UtilHttp().getAdStatus(app).isCloseAD());
    }
}
