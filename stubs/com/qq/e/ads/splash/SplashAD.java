// Stand-in for the Tencent GDT ad SDK (not served by any registry): shows a placeholder box in the container, dismissed by the skip view or after 3 s.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdBox;

public class SplashAD {
    private final View skipView;
    private final SplashADZoomOutListener listener;
    private boolean dismissed;

    public SplashAD(Activity activity, View skipView, String posId, SplashADZoomOutListener listener, int fetchDelay) {
        this.skipView = skipView;
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        AdBox.post(() -> {
            container.addView(AdBox.make(container.getContext()));
            skipView.setOnClickListener(v -> dismiss());
            listener.onADLoaded(0);
            listener.onADPresent();
            listener.onADExposure();
            listener.onADTick(3000);
        }, 0);
        AdBox.post(this::dismiss, 3000);
    }

    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            listener.onADDismissed();
        }
    }
}
