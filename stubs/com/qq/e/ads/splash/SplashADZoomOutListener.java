// Stand-in for the Tencent GDT ad SDK (not served by any registry): splash callbacks.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADZoomOutListener {
    void onADDismissed();

    void onNoAD(AdError adError);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();

    void onADLoaded(long expireTimestamp);

    boolean isSupportZoomOut();

    void onZoomOut();

    void onZoomOutPlayFinish();
}
