// Stand-in for the Tencent GDT ad SDK (not served by any registry): a load is answered with onADReceive; showing reports opened then closed.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdBox;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;
    private boolean loaded;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
    }

    public void setMinVideoDuration(int seconds) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    /**
     * Always reports onADReceive on the main thread without fetching anything, unlike the GDT SDK,
     * which can answer onNoAD.
     */
    public void loadAD() {
        AdBox.post(() -> {
            loaded = true;
            listener.onADReceive();
        }, 0);
    }

    public void loadFullScreenAD() {
        loadAD();
    }

    public boolean isValid() {
        return loaded;
    }

    public int getAdPatternType() {
        return 1;
    }

    /**
     * Displays nothing and reports opened, then closed, straight away.
     */
    public void showAsPopupWindow() {
        loaded = false;
        AdBox.post(() -> {
            listener.onADOpened();
            listener.onADClosed();
        }, 0);
    }

    public void showFullScreenAD(Activity activity) {
        showAsPopupWindow();
    }

    public void close() {
    }
}
