// Stand-in for the Pangle (ByteDance/TT) ad SDK (not served by any registry): an express ad whose view is a placeholder box; render() reports success.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class TTNativeExpressAd {
    private final View view;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context) {
        view = AdBox.make(context);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setSlideIntervalTime(int millis) {
    }

    public void setCanInterruptVideoPlay(boolean canInterrupt) {
    }

    /**
     * Render always reports success with a 0 by 0 size. The real SDK renders the ad template and
     * can report onRenderFail instead.
     */
    public void render() {
        AdBox.post(() -> listener.onRenderSuccess(view, 0, 0), 0);
    }

    public void showInteractionExpressAd(Activity activity) {
        AdBox.post(() -> listener.onAdShow(view, 0), 0);
    }

    public View getExpressAdView() {
        return view;
    }

    public void destroy() {
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
