// Stand-in for the Pangle (ByteDance/TT) ad SDK (not served by any registry): a full-screen video ad; showing it does nothing.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {
    public void showFullScreenVideoAd(Activity activity) {
    }
}
