package com.talretra.wifishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.talretra.wifishare.service.ServiceWiFi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not one of the suite's tests): starts the app from the manifest's launcher
 * entry as a user does, grants the permissions it asks for, lets the splash pass to the main
 * screen, opens each tab and writes a screenshot of each to target/screens/.
 * Run: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: Wi-Fi on, and the system binding the app's Wi-Fi service.
        Device.wifi(app, true);
        Device.bind(app, ServiceWiFi.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowActivity shadowSplash = shadowOf(splash);
        Wait.until(() -> shadowSplash.getLastRequestedPermission() != null || shadowSplash.peekNextStartedActivity() != null);
        shot(splash, "0-splash");
        Device.grantAsked(splash);
        shadowOf(Looper.getMainLooper()).idle();
        if (!splash.isFinishing()) { // a splash ad (ads on from the app-server stand-in): screenshot it, then tap skip
            shot(splash, "0-splash-ad");
            splash.findViewById(R.id.skip_view).performClick();
        }
        Intent next = shadowSplash.getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        int[] tabs = {R.id.rl_0, R.id.rl_1, R.id.rl_2, R.id.rl_3};
        String[] names = {"1-home", "2-send", "3-receive", "4-about"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Wait.idle(1500);
            shot(main, names[i]);
        }
    }

    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
