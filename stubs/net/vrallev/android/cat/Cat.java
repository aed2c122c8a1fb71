// Stand-in for the Cat logging library (net.vrallev.android.cat, not served by any registry): hands on to android.util.Log.
package net.vrallev.android.cat;

import android.util.Log;

public final class Cat {
    private Cat() {
    }

    public static void v(String message) {
        Log.v("Cat", message);
    }
}
