/*
 * Checks that DalvoRoBroadcastManager delivers on the main looper whichever thread sends. Nothing
 * arrives until the looper is idled, and a receiver registered twice for one action gets one
 * delivery. Bundle extras, a type value and an object payload all reach the receiver, and after
 * unregistering nothing more arrives. Four deliveries are expected: one for each of the three "a"
 * sends and one for "re"; a doubled registration would give seven.
 */
package com.dalvoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DalvoRoBroadcastManagerTest {

    private final List<Object[]> got = new ArrayList<>();

    @Test
    public void deliversOnMainThread() throws Exception {
        final DalvoRoBroadcastManager m = DalvoRoBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        DalvoRoBroadcastManager.Receiver<Object> r = new DalvoRoBroadcastManager.Receiver<Object>() {
            @Override
            public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object object) {
                got.add(new Object[]{intent, object, Thread.currentThread()});
                // Changes registrations in the middle of a delivery; afterwards the receiver
                // listens only to "a", which still receives the last queued "a".
                if ("re".equals(intent.getAction())) { // re-register while being delivered
                    m.unregisterReceiver(this);
                    m.registerReceiver(this, "a");
                }
            }
        };
        m.registerReceiver(r, "a");
        m.registerReceiver(r, "a");
        m.registerReceiver(r, "re");
        Bundle extras = DalvoRoBroadcastManager.genTypeExtras(3);
        extras.putString("ip", "10.0.0.2");
        m.sendBroadcast("a", extras);
        Object payload = new Object();
        m.sendBroadcast("a", payload);
        // Sent from a worker thread, yet still expected on the main thread.
        Thread worker = new Thread(() -> m.sendBroadcast("re"));
        worker.start();
        worker.join();
        m.sendBroadcast("a");
        // Nothing is delivered synchronously, even though the test itself runs on the main thread.
        assertEquals(0, got.size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, got.size());
        Intent first = (Intent) got.get(0)[0];
        assertEquals(3, DalvoRoBroadcastManager.getTypeExtras(first));
        assertEquals("10.0.0.2", first.getStringExtra("ip"));
        // A broadcast sent with extras carries no object.
        assertNull(got.get(0)[1]);
        assertSame(payload, got.get(1)[1]);
        // getTypeExtras gives -1 when no type was set.
        assertEquals(-1, DalvoRoBroadcastManager.getTypeExtras((Intent) got.get(1)[0]));
        for (Object[] g : got) {
            assertSame(Looper.getMainLooper().getThread(), g[2]);
        }

        // With its only receiver gone, the later "a" must leave the count at four.
        m.unregisterReceiver(r);
        m.sendBroadcast("a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, got.size());
    }
}
