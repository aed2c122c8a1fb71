/*
 * Builds three text views for an AdMob native ad and, while constructing, removes every child of
 * the given container and adds itself there. Style 0 stacks them; any other style sets them in a
 * row where the body takes the width left between headline and call to action. setNativeAd shows
 * the ad's texts and keeps the ad, so destroyNativeAd can destroy it once; later calls find null
 * and do nothing.
 */
package com.talretra.wifishare.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Shows an AdMob native ad's headline, body and call to action; style 0 stacks them, style 1 puts them in a row.
 */
public class GGTemplateView extends LinearLayout {
    private final TextView headline;
    private final TextView body;
    private final TextView callToAction;
    private UnifiedNativeAd nativeAd;

    public GGTemplateView(Activity context, ViewGroup container, int style) {
        super(context);
        setOrientation(style == 0 ? VERTICAL : HORIZONTAL);
        headline = new TextView(context);
        body = new TextView(context);
        callToAction = new TextView(context);
        addView(headline);
        addView(body, style == 0 ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(callToAction);
        container.removeAllViews();
        container.addView(this);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAd = ad;
        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());
        callToAction.setText(ad.getCallToAction());
    }

    public void destroyNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
