// Stand-in for the Pangle (ByteDance/TT) ad SDK (not served by any registry): a reward video ad; showing it does nothing.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd {
    public void showRewardVideoAd(Activity activity) {
    }
}
