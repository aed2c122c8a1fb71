/*
 * Loads one banner ad into a container the caller supplies. The banner is a GDT, AdMob or
 * ByteDance express banner, and when the first network fails to load, the code falls back to
 * another network once. Every load and every visibility change goes through one Handler: message 1
 * replaces the current MyBannerView, 2 shows the container and 3 hides it, and 2 and 3 are ignored
 * when autoVisibility is off. The SDK callbacks only post messages. The constructors or the
 * Builder queue the first load, optionally after a delay or a random roll, and stop or destroy
 * cancel pending messages.
 */
package com.talretra.wifishare.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;
import com.talretra.wifishare.util.Util;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.dalvoro.common.Mylog;

import java.util.List;

public class MyADBannerView implements MyADView {

    /**
     * Host view the banner is added to. Message 1 does nothing until it is set, and messages 2 and
     * 3 read it directly.
     */
    private ViewGroup containerView;
    /**
     * When false, ad callbacks never change the container's visibility, because messages 2 and 3
     * both check it first.
     */
    private boolean autoVisibility = true;
    /**
     * Set on the first load failure that triggers a fallback, and nothing here clears it, so each
     * instance falls back at most once across all three networks.
     */
    private boolean errorLoading = false;
    private Activity activity;
    /**
     * Current banner wrapper. Message 1 destroys it before creating the next one, so repeated
     * loads do not stack banners in the container.
     */
    private MyBannerView bannerView;

    /**
     * Binds to the Looper of the thread that constructs this object, so that thread needs a
     * Looper, and every container change below runs on it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1://广告加载
                    // Any exception an ad SDK throws while the banner is built is dropped here
                    // instead of escaping the handler.
                    try {
                        if (activity != null && containerView != null) {
                            if (bannerView != null) {
                                bannerView.destroy();
                            }
                            bannerView = new MyBannerView(activity, containerView);
                        }
                    } catch (Exception e) {

                    }
                    break;
                case 2:
                    if (autoVisibility && containerView.getVisibility() != View.VISIBLE) {
                        containerView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    if (autoVisibility && containerView.getVisibility() != View.GONE) {
                        containerView.setVisibility(View.GONE);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Collects optional settings. A field left null means the default: no delay, no random gate,
     * and autoVisibility stays true.
     */
    public static class Builder {
        Activity activity;
        Long delay;
        Integer seed;
        Integer min;
        Boolean autoVisibility;
        ViewGroup containerView;

        public Builder(Activity activity, ViewGroup containerView) {
            this.activity = activity;
            this.containerView = containerView;
        }

        public Builder setContainerView(ViewGroup containerView) {
            this.containerView = containerView;
            return this;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setDelay(Long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setSeed(Integer seed) {
            this.seed = seed;
            return this;
        }

        public Builder setMin(Integer min) {
            this.min = min;
            return this;
        }

        public Builder setAutoVisibility(Boolean autoVisibility) {
            this.autoVisibility = autoVisibility;
            return this;
        }

        /**
         * Without a container nothing is queued, and message 1 would do nothing anyway because it
         * needs containerView.
         */
        public MyADBannerView build() {
            MyADBannerView banner = new MyADBannerView(activity);
            if (autoVisibility != null) {
                banner.autoVisibility = autoVisibility;
            }
            if (containerView != null) {
                banner.containerView = containerView;
                // The roll and the first load are posted, so they run on the container's thread
                // after build returns. Only when both seed and min are set is the load gated: v is
                // uniform in [0, 1000), so with seed 10 and min 3, v % 10 is below 3 about 30% of
                // the time, and otherwise no load is queued.
                banner.containerView.post(()->{
                    if (seed != null && min != null) {
                        double v = Math.random() * 1000;
                        if (v % seed < min) {
                            if (delay != null) {
                                banner.handler.sendEmptyMessageDelayed(1, delay);
                            } else {
                                banner.handler.sendEmptyMessage(1);
                            }
                        }
                    } else {
                        if (delay != null) {
                            banner.handler.sendEmptyMessageDelayed(1, delay);
                        } else {
                            banner.handler.sendEmptyMessage(1);
                        }
                    }
                });
            }
            return banner;
        }
    }

    /**
     * Leaves the container unset and queues nothing; the Builder fills those in.
     */
    public MyADBannerView(Activity activity) {
        this.activity = activity;
    }

    public MyADBannerView(Activity activity, View containerView) {
        this.activity = activity;
        this.containerView = (ViewGroup) containerView;
        // Queues the load instead of running it, so the constructor returns before any SDK call.
        handler.sendEmptyMessage(1);
    }

    public MyADBannerView(Activity activity, View containerView, long delay) {
        this.activity = activity;
        this.containerView = (ViewGroup) containerView;
        handler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * Uses the same random gate as the Builder: with seed 4 and min 1, the delayed load is queued
     * about a quarter of the time, and otherwise only start will load a banner.
     */
    public MyADBannerView(Activity activity, View containerView, long delay, int seed, int min) {
        this.activity = activity;
        this.containerView = (ViewGroup) containerView;
        double v = Math.random() * 1000;
        if (v % seed < min) {
            handler.sendEmptyMessageDelayed(1, delay);
        }
    }

    @Override
    public void stop() {
        // Before the first banner exists this returns at once, so any queued load stays in place.
        if (bannerView == null) return;
        // Cancelling message 1 first keeps a queued load from recreating the banner that is
        // destroyed next.
        handler.removeMessages(1);
        bannerView.destroy();
    }

    @Override
    public void start() {
        handler.sendEmptyMessage(1);
    }

    @Override
    public void destroy() {
        // Clears all three message kinds, so no queued load or visibility change runs after
        // teardown.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        if (bannerView != null) {
            bannerView.destroy();
        }
        // The container is emptied and hidden only when it still holds children.
        if (containerView != null && containerView.getChildCount() > 0) {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        }
    }

    //创建广点通广告
    private ViewGroup createTXAD() {
        // The view starts loading as soon as it is built, and the callbacks only post to the
        // handler. Error code 3001 hides the container, while any other error tries AdMob, but
        // only if no fallback has happened yet.
        UnifiedBannerView bv = new UnifiedBannerView(activity, "YOUR_GDT_BANNER_POS_ID", new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                Mylog.info("gdt_error", String.format("%1$d:%2$s", adError.getErrorCode(), adError.getErrorMsg()));
                if (adError.getErrorCode() == 3001) {
                    handler.sendEmptyMessage(3);
                } else {
                    if (!errorLoading) {
                        errorLoading = true;
                        createGoogleAD();
                    }
                }
            }
            @Override
            public void onADReceive() {
                handler.sendEmptyMessage(2);
            }
            @Override
            public void onADExposure() {

            }
            @Override
            public void onADClosed() {
                handler.sendEmptyMessage(3);
            }
            @Override
            public void onADClicked() {

            }
            @Override
            public void onADLeftApplication() {

            }
            @Override
            public void onADOpenOverlay() {

            }
            @Override
            public void onADCloseOverlay() {

            }
        });
        //刷新速度为30S
        bv.setRefresh(30);
        // Loading starts before the view is attached; MyBannerView adds the returned view to the
        // container.
        bv.loadAD();
        return bv;
    }

    /**
     * AdMob banner with the smart size and the unit id from Constants. Failures other than code 2
     * fall back to GDT, sharing errorLoading with the GDT path so the two cannot keep calling each
     * other.
     */
    private ViewGroup createGoogleAD(){
        AdView bv = new AdView(activity);
        bv.setAdSize(AdSize.SMART_BANNER);
        bv.setAdUnitId(Constants.getADMOBBannerPosID());
        bv.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onAdLoaded() {
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Mylog.info("admob_error", String.format("%1$d", errorCode));
                if (errorCode == 2) {
                        handler.sendEmptyMessage(3);
                } else {
                    if (!errorLoading) {
                        errorLoading = true;
                        createTXAD();
                    }
                }
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });
        bv.loadAd(new AdRequest.Builder().build());
        return bv;
    }

    //创建今日头条广告
    private ViewGroup createTTAD(){
        // Picks a random placement and uses its pixel width and height for the wrapper layout. The
        // same size, passed through Util.pxToDp, is the express size requested from the SDK.
        Constants.TT_BannerPosID.TTBannerPosID bannerPosID = Constants.TT_BannerPosID.randomId();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bannerPosID.width,bannerPosID.height);
        // The wrapper is returned empty right away and the rendered ad is only added in
        // onRenderSuccess, so the container shows nothing until rendering finishes.
        final LinearLayout container = new LinearLayout(activity);
        container.setLayoutParams(params);
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(bannerPosID.id)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(Util.pxToDp(activity, bannerPosID.width), Util.pxToDp(activity, bannerPosID.height))
                .build();
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            //请求广告失败
            @Override
            public void onError(int i, String message) {
                //穿山甲请求广告失败，使用广点通进行填充
                if (!errorLoading) {
                    // Shares errorLoading with the other fallbacks, so at most one fallback banner
                    // is created per instance.
                    errorLoading = true;
                    createTXAD();
                }
            }

            //请求广告成功，渲染广告视图
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // An empty result returns without posting message 3, so the container keeps its
                // current visibility.
                if (list == null || list.size() == 0) {
                    return;
                }
                // Only the first ad is used, which matches the ad count of one set on the slot.
                final TTNativeExpressAd mTTBannerNativeExpressAd = list.get(0);
                //设置广告轮询时间为30秒
                mTTBannerNativeExpressAd.setSlideIntervalTime(30 * 1000);
                mTTBannerNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Mylog.info("穿山甲Banner渲染成功:(" + width + "*" + height + ")");
                        handler.sendEmptyMessage(2);
                        // The rendered view fills the fixed-size wrapper, with a white background
                        // behind it.
                        container.setBackgroundColor(Color.WHITE);
                        container.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                });
                // The render result arrives in the listener above, and a failure hides the
                // container through message 3.
                mTTBannerNativeExpressAd.render();
            }
        });
        return container;
    }

    /**
     * Inner class so it can use the outer handler and the create methods; each instance owns one
     * ad view inside the container.
     */
    class MyBannerView {

        Activity activity;
        ViewGroup containerView;
        ViewGroup bannerView;

        public MyBannerView(Activity activity, ViewGroup view) {
            this.activity = activity;
            this.containerView = view;
            // The ad view is created and its load started before it is added, so callbacks may
            // arrive while the view is not yet attached.
            bannerView = createBannerView();
            containerView.addView(bannerView);
            // On API 12 and up, detaching the ad view from the window cancels every queued load
            // and visibility message of the outer banner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                bannerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }
                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        //停止运行
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                        handler.removeMessages(3);
                    }
                });
            }
        }

        public void destroy() {
            // Removes the view and pending messages, then releases SDK resources for GDT and AdMob
            // views; a TT wrapper or an empty FrameLayout is only removed.
            if (containerView != null && bannerView != null) {
                containerView.removeView(bannerView);
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.removeMessages(3);
                if (bannerView instanceof UnifiedBannerView) {
                    ((UnifiedBannerView) bannerView).destroy();
                }
                if (bannerView instanceof AdView) {
                    ((AdView) bannerView).destroy();
                }
            }
        }

        private ViewGroup createBannerView() {
            // Status flags are checked in a fixed order and the first true one wins: GDT, then TT,
            // then AdMob, then an empty FrameLayout for closed ads.
            ADStatus adStatus = Constants.getAdStatus();
            if (adStatus != null) {
                if (adStatus.isCreateTXAD()) {
                    return createTXAD();
                }
                if (adStatus.isCreateTTAD()) {
                    return createTTAD();
                }
                if (adStatus.isCreateGoogleAD()) {
                    return createGoogleAD();
                }
                if (adStatus.isCloseAD()) {
                    return new FrameLayout(activity);
                }
            }
            // With no status, or with no flag set, the choice comes from the clock.
            ViewGroup adView = null;
            try {
                // The cast to int happens before the remainder, so i ranges from -4 to 4. A value
                // of 0, 2 or 3 picks GDT, 4 picks TT, and 1 or any negative value picks AdMob; a
                // truncated value of 1003, for example, gives 3 and so GDT.
                int i = (int) System.currentTimeMillis() % 5;
                if (i == 0 || i == 2  || i == 3) {
                    adView = createTXAD();
                } else if (i >= 4) {
                    adView = createTTAD();
                } else {
                    adView = createGoogleAD();
                }
            } catch (Exception e) {
                // An exception while creating the view yields an empty FrameLayout, so the
                // constructor still has a child to add.
                adView = new FrameLayout(activity);
            }
            return adView;
        }

    }

}
