package com.talretra.wifishare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretra.wifishare.Device;
import com.talretra.wifishare.R;
import com.talretra.wifishare.Wait;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.stub.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

/** The splash against the app-server stand-in; its static helpers serve the other ad tests too. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    static final Properties settings = new Properties();
    static AppServer server;

    /** Runs the stand-in on Constants.APP_SERVER's port with these ad settings (name, value, ...). */
    public static AppServer serve(String... nameValues) throws Exception {
        settings.clear();
        for (int i = 0; i < nameValues.length; i += 2) settings.setProperty(nameValues[i], nameValues[i + 1]);
        if (server == null) server = new AppServer(URI.create(Constants.APP_SERVER).getPort(), settings).start();
        return server;
    }

    /** Constants is process-wide: a server reply switches ads off again, then the server stops. */
    public static void adsOffAndStop() throws Exception {
        serve("gdtStatus", "0", "ttStatus", "0", "admobStatus", "0");
        startSplash();
        server.stop();
        server = null;
    }

    /** Starts the app's splash and waits for its permission prompt (or its exit); its ad-status fetch is done by then. */
    public static ActivityAccess startSplash() throws Exception {
        ActivityAccess splash = Robolectric.buildActivity(ActivityAccess.class).setup().get();
        assertTrue(Wait.until(() -> shadowOf(splash).getLastRequestedPermission() != null || splash.isFinishing()));
        return splash;
    }

    /** Clicks the (id-less) view showing this text, as a user taps it. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The slot is on screen and shows a stand-in ad (a box with the word "AD"). */
    public static void assertAdShown(View slot) {
        ArrayList<View> ads = new ArrayList<>();
        slot.findViewsWithText(ads, "AD", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(slot.getVisibility() == View.VISIBLE && !ads.isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) adsOffAndStop();
    }

    @Test
    public void serverStatusShowsSplashAdAndSkipOpensMain() throws Exception {
        serve("gdtStatus", "1", "gdtweight", "100", "ttStatus", "0", "admobStatus", "0");
        ActivityAccess splash = startSplash();
        assertTrue(Constants.isShowAD());
        assertTrue(Constants.getAdStatus().isCreateTXAD());
        // The code skips the ad when the clock reads 10 (mod 11): answer the prompt at another moment.
        while (System.currentTimeMillis() % 11 != 0) Thread.onSpinWait();
        Device.grantAsked(splash);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount());
        assertAdShown(splash.findViewById(R.id.fl_0));
        TextView skip = splash.findViewById(R.id.skip_view);
        assertEquals("点击跳过 3", skip.getText().toString());
        assertFalse(splash.isFinishing());
        skip.performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverStoppedSplashGoesStraightToMain() throws Exception {
        ActivityAccess splash = startSplash();
        Device.grantAsked(splash);
        assertFalse(Constants.isShowAD());
        assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount());
    }
}
