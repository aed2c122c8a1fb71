// Stand-in for the Tencent GDT ad SDK (not served by any registry): a banner that shows a placeholder box once loaded.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdBox;

public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        AdBox.post(() -> {
            removeAllViews();
            addView(AdBox.make(getContext()));
            listener.onADReceive();
        }, 0);
    }

    public void destroy() {
        removeAllViews();
    }
}
