package com.talretra.wifishare.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityAD;
import com.talretra.wifishare.activity.ActivityCopyright;
import com.talretra.wifishare.activity.ActivityFeedback;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.activity.SplashAdTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FragmentAboutTest {

    @After
    public void tearDown() throws Exception {
        SplashAdTest.adsOffAndStop();
    }

    @Test
    public void aboutTabShowsVersionCopyrightAdsAndOpensItsEntries() throws Exception {
        SplashAdTest.serve("gdtStatus", "1", "gdtweight", "100", "ttStatus", "0", "admobStatus", "0");
        SplashAdTest.startSplash();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        main.findViewById(R.id.rl_3).performClick();
        // Advancing the main looper 2 s runs the delayed tasks so the FragmentAbout is attached
        // with a view; otherwise findFirst() is empty and get() throws NoSuchElementException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View about = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentAbout).findFirst().get().getView();

        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.id_version)).getText().toString());
        // The expected text is built from the same string resource with a fresh Date, so the check
        // follows whatever date fields that resource prints.
        assertEquals(main.getString(R.string.help_copyright, new Date()), ((TextView) about.findViewById(R.id.help_copyright)).getText().toString());
        // All six ad containers must show an ad under the single-network settings given to
        // SplashAdTest.serve above.
        for (int slot : new int[]{R.id.fl_ad0, R.id.fl_ad1, R.id.fl_ad2, R.id.fl_ad3, R.id.fl_ad4, R.id.fl_ad5}) {
            SplashAdTest.assertAdShown(about.findViewById(slot));
        }

        about.findViewById(R.id.help_feedback).performClick();
        assertEquals(ActivityFeedback.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (int support : new int[]{R.id.help_support, R.id.help_support_1}) {
            // performLongClick returns true only when a long-click listener handled the press, so
            // both support entries must act on a long press and open ActivityAD.
            assertTrue(about.findViewById(support).performLongClick());
            assertEquals(ActivityAD.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        about.findViewById(R.id.help_support_private).performClick();
        Intent copyright = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCopyright.class.getName(), copyright.getComponent().getClassName());
        ActivityCopyright page = Robolectric.buildActivity(ActivityCopyright.class, copyright).setup().get();
        // The page's control labelled with that text must finish the activity.
        SplashAdTest.click(page, "返回");
        assertTrue(page.isFinishing());

        View rate = about.findViewById(R.id.help_support_1);
        // No activity is registered for market links yet, so the first click falls back to the
        // store's web address.
        rate.performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.talretra.wifishare", shadowOf(main).getNextStartedActivity().getDataString());
        // Registering a resolver for a market: intent makes the next click choose the market:
        // scheme, as the next assertion expects.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy")), new ResolveInfo());
        rate.performClick();
        assertEquals("market://details?id=com.talretra.wifishare", shadowOf(main).getNextStartedActivity().getDataString());
        // With checkActivities(true), startActivity throws ActivityNotFoundException for an intent
        // nothing resolves, which sends the third click to the toast branch.
        shadowOf(main.getApplication()).checkActivities(true);
        rate.performClick();
        assertEquals("Market not installed", ShadowToast.getTextOfLatestToast());
        // Reset so that later starts in this test are not rejected.
        shadowOf(main.getApplication()).checkActivities(false);

        // An ad screen closes on its own; the app is closed within the 2 s before About reopens it.
        shadowOf(main).clearNextStartedActivities();
        // An ActivityAD is created and destroyed to stand for an ad screen closing by itself.
        Robolectric.buildActivity(ActivityAD.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Idling 3 s outlasts the 2 s window, so a pending reopen would have been recorded by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
