// Stand-in for the Tencent GDT ad SDK (not served by any registry): a load answers onADLoad and onVideoCached; showing reports shown then closed.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.os.SystemClock;

import com.qq.e.comm.util.AdBox;

public class RewardVideoAD {
    private final RewardVideoADListener listener;
    private long expireTimestamp;
    private boolean shown;

    public RewardVideoAD(Activity activity, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.listener = listener;
    }

    public void loadAD() {
        AdBox.post(() -> {
            expireTimestamp = SystemClock.elapsedRealtime() + 30 * 60 * 1000;
            shown = false;
            listener.onADLoad();
            listener.onVideoCached();
        }, 0);
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public int getECPM() {
        return -1;
    }

    public String getECPMLevel() {
        return "";
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD(Activity activity) {
        shown = true;
        AdBox.post(() -> {
            listener.onADShow();
            listener.onADClose();
        }, 0);
    }
}
