// Stand-in for the Pangle (ByteDance/TT) ad SDK (not served by any registry): a splash whose view is a placeholder box; it is shown, then times out after 3 s.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTSplashAd {
    private final View view;

    TTSplashAd(Context context) {
        view = AdBox.make(context);
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        AdBox.post(() -> listener.onAdShow(view, 0), 0);
        AdBox.post(listener::onAdTimeOver, 3000);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
