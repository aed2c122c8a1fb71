/*
 * Loads an AdMob unified native ad into a container and shows it through GGTemplateView. Handler
 * message 1 drives loading: it checks the AdMob-enabled flag, picks an ad unit id and starts an
 * AdLoader with this object as both the native-ad listener and the AdListener. Constructors set
 * context and container, and call start, only when AdMob is enabled and any random gate passes;
 * otherwise the object stays inert. destroy nulls context, which late ad arrivals and queued loads
 * both check.
 */
package com.talretra.wifishare.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;

public class MyGGADView extends AdListener implements MyADView,UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    /**
     * Template holding the native ad currently shown; it is replaced on each load, with the old
     * native ad destroyed first.
     */
    GGTemplateView adView;
    /**
     * When true, load failures and close hide the container, while a successful load shows it
     * regardless.
     */
    boolean autoVisiable;
    ViewGroup container;
    Activity context;
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Checked at load time as well as in the constructors, so a queued load is
                    // dropped if the status reports AdMob disabled by then.
                    ADStatus adStatus = Constants.getAdStatus();
                    if (adStatus != null && !adStatus.isAdMobEnable()) {
                        return true;
                    }
                    try {
                        if (context != null && container != null) {
                            // seed is 0 to 3, and case 3 has no branch and keeps the default, so
                            // unit 1 is chosen for both 0 and 3, about half the time.
                            int seed = (int) (Math.random() * 1000) % 4;
                            String adUnitId = "YOUR_ADMOB_NATIVE_AD_UNIT_ID_1";
                            switch (seed) {
                                case 0:adUnitId = "YOUR_ADMOB_NATIVE_AD_UNIT_ID_1";break;
                                case 1:adUnitId = "YOUR_ADMOB_NATIVE_AD_UNIT_ID_2";break;
                                case 2:adUnitId = "YOUR_ADMOB_NATIVE_AD_UNIT_ID_3";break;
                            }
                            VideoOptions videoOptions = new VideoOptions.Builder()
                                    .setStartMuted(false)
                                    .build();
                            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                            // This object receives both the loaded ad and the failure, click and
                            // close events.
                            new AdLoader.Builder(context, adUnitId).forUnifiedNativeAd(MyGGADView.this)
                                    .withAdListener(MyGGADView.this)
                                    .withNativeAdOptions(adOptions)
                                    .build()
                                    .loadAd(new AdRequest.Builder().build());
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
            return true;
        }
    });

    public MyGGADView(Activity activity, ViewGroup containerView) {
        this(activity, containerView, true);
    }

    /**
     * The seed argument is not read; this variant differs from the next only in turning
     * autoVisiable off.
     */
    public MyGGADView(Activity activity, ViewGroup containerView,int seed) {
        ADStatus adStatus = Constants.getAdStatus();
        // Returning here leaves context and container null, so start never queues a load and the
        // object stays inert.
        if (adStatus != null && !adStatus.isAdMobEnable()) {
            return;
        }
        this.context = activity;
        this.container = containerView;
        this.autoVisiable = false;
        start();
    }

    public MyGGADView(Activity activity, ViewGroup containerView,boolean autoVisiable) {
        ADStatus adStatus = Constants.getAdStatus();
        if (adStatus != null && !adStatus.isAdMobEnable()) {
            return;
        }
        this.context = activity;
        this.container = containerView;
        this.autoVisiable = autoVisiable;
        start();
    }

    public MyGGADView(Activity activity, ViewGroup containerView, int seed, int min) {
        this(activity, containerView, true, seed, min);
    }

    public MyGGADView(Activity activity, ViewGroup containerView, boolean autoVisiable, int seed, int min) {
        ADStatus adStatus = Constants.getAdStatus();
        if (adStatus != null && !adStatus.isAdMobEnable()) {
            return;
        }
        // Loads only when v % seed is at most min. v is a double in [0, 1000), so with seed 10 and
        // min 3, v % 10 lies in [0, 3] about 30% of the time.
        double v = Math.random() * 1000;
        if (v % seed > min) {
            return;
        }
        this.context = activity;
        this.container = containerView;
        this.autoVisiable = autoVisiable;
        start();
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        if (unifiedNativeAd == null) {
            return;
        }
        // An ad that arrives after destroy() is released, not shown.
        if (context == null) {
            unifiedNativeAd.destroy();
            return;
        }
        // The previous template's native ad is released before a new template replaces it.
        if (adView != null) {
            adView.destroyNativeAd();
        }
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        // A fresh template is built for each ad, with a random 0 or 1 as its third argument.
        adView = new GGTemplateView(context, container, ((int) (Math.random() * 1000)) % 2);
        adView.setNativeAd(unifiedNativeAd);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.i("DalvoRo","广告加载失败:"+"errorCode="+errorCode);
        if (autoVisiable && container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdClicked() {
        Log.i("DalvoRo","广告点击");
    }

    @Override
    public void onAdClosed() {
        // Releases the shown native ad, then hides the container only when autoVisiable is set.
        adView.destroyNativeAd();
        if (autoVisiable && container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
        }
    }

    public void loadAD(View containerView) {
        // Swaps in a new container and queues a load; after destroy the handler skips the load
        // because context is null.
        this.container = (ViewGroup) containerView;
        handler.sendEmptyMessage(1);
    }

    @Override
    public void destroy() {
        handler.removeMessages(1);
        // Nulling context marks this view as destroyed, because queued loads and late ad arrivals
        // both check it.
        context = null;
        if (adView != null) {
            adView.destroyNativeAd();
        }
        if (container != null && container.getChildCount() > 0) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void stop() {
        // Only cancels a pending load; an ad already shown stays in the container.
        handler.removeMessages(1);
    }

    @Override
    public void start() {
        // A constructor that returned early leaves container null, so start does nothing.
        if (container == null) {
            return;
        }
        handler.sendEmptyMessage(1);
    }
}
