// Stand-in for the Tencent GDT ad SDK (not served by any registry): a load answers onAdLoaded and onVideoCached; showing reports shown then closed.
package com.qq.e.ads.rewardvideo2;

import android.app.Activity;

import com.qq.e.comm.util.AdBox;
import com.qq.e.comm.util.VideoAdValidity;

public class ExpressRewardVideoAD {
    private final ExpressRewardVideoAdListener listener;

    public ExpressRewardVideoAD(Activity activity, String posId, ExpressRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void setVolumeOn(boolean volumeOn) {
    }

    public void loadAD() {
        AdBox.post(() -> {
            listener.onAdLoaded();
            listener.onVideoCached();
        }, 0);
    }

    public VideoAdValidity checkValidity() {
        return VideoAdValidity.VALID;
    }

    public void showAD(Activity activity) {
        AdBox.post(() -> {
            listener.onShow();
            listener.onClose();
        }, 0);
    }

    public void destroy() {
    }
}
