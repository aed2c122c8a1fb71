// Stand-in for Google AdMob, play-services-ads pre-v20 API (not served by any registry): a banner that shows a placeholder box once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener listener = new AdListener();

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This always succeeds, even when the size and unit id were never set. Real AdMob throws
     * IllegalStateException in that case and can report onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TextView box = new TextView(getContext());
            box.setText("AD");
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.WHITE);
            box.setBackgroundColor(0xFF2E7D32);
            box.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
            removeAllViews();
            addView(box);
            listener.onAdLoaded();
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
