/*
 * Takes the splash through its permission prompt into ActivityMain, then checks tab switching and
 * the back button. Back on another tab returns to the home tab. Back on the home tab shows an exit
 * prompt toast and does not finish. That toast still appears after the activity is stopped and
 * recreated from its saved state.
 */
package com.talretra.wifishare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.talretra.wifishare.Device;
import com.talretra.wifishare.R;
import com.talretra.wifishare.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ActivityAccessTest {

    @Test
    public void splashAsksPermissionsThenMainSwitchesTabs() throws Exception {
        ActivityAccess splash = Robolectric.buildActivity(ActivityAccess.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // The permission request is not made at once, so the test waits for it; grantAsked
        // returning true confirms one was made.
        Wait.until(() -> shadow.getLastRequestedPermission() != null);
        assertTrue(Device.grantAsked(splash));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, next).setup();
        ActivityMain main = controller.get();
        ViewPager pager = main.findViewById(R.id.ViewPager);
        main.findViewById(R.id.rl_2).performClick();
        // Drains the main looper so work posted by the click has run before the pager's current
        // item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tv_2).isSelected());
        assertFalse(main.findViewById(R.id.tv_0).isSelected());

        // The first back press on tab 2 only moves the pager to the home tab, with no toast.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Leaving the app (Home button) stops the activity.
        controller.pause().stop();
        // Recreated from its saved state, the home tab still answers back.
        controller.recreate().get().onBackPressed();
        // Two toasts in all: one before the stop, and one from the recreated activity, which shows
        // that it is again on the home tab.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
