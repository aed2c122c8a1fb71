/*
 * Loads one ad through TTAdSdk into a ViewGroup and keeps the loaded banner, draw or feed ad so it
 * can be released later. loadAD or loadItemAD stores the container and calls start(), which posts
 * message 1 to the handler. The handler checks the global ad status and picks loadDrawAD,
 * loadItemAD or loadBannerAD at random. Each loader's callback renders the first returned ad,
 * destroys the ad held in expressAd and replaces it, and its render callback swaps the ad view
 * into the container. loadSplashAD works apart from this and reports its progress through
 * SplashDelegate instead.
 */
package com.talretra.wifishare.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.talretra.wifishare.R;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;
import com.talretra.wifishare.util.Util;
import com.dalvoro.common.Mylog;

import java.util.List;

/**
 * Shows one TTAdSdk express ad in a container. Only the banner, draw or feed ad is kept in
 * expressAd. Splash ads are not kept there, so destroy() and stop() release only the banner, draw
 * or feed ad.
 */
public class MyTTADView implements MyADView {

    private static final String TAG = "MyTTADView";
    /**
     * Used as the SDK context and for px-to-dp conversion; the handler skips loading while it is
     * null.
     */
    private Activity context;
    /**
     * Set by loadAD or loadItemAD before start(); the render callbacks read this field when the ad
     * arrives, so it must still be set then.
     */
    private ViewGroup container;
    /**
     * Null until the first successful load, and again after destroy() or a failed draw or feed
     * render; each new load destroys the old value before replacing it.
     */
    private TTNativeExpressAd expressAd;

    /**
     * Created with the constructing thread's Looper, so start() defers the load to a later turn of
     * that thread's message loop rather than running it inline; only message 1 does anything, and
     * returning true marks every message as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 1) {

                ADStatus adStatus = Constants.getAdStatus();
                // A missing status counts as permission to load; otherwise the status must allow
                // this SDK.
                if(adStatus == null || adStatus.isCreateTTAD()) {
                    try {
                        // An object built with the single-argument constructor has no container
                        // until loadAD or loadItemAD is called, so nothing loads before then;
                        // exceptions below are discarded and simply end the load.
                        if (context == null || container == null) {
                            return true;
                        }

                        // 随机选择广告类型：信息流视频 / 信息流 / Banner
                        double random = Math.random() * 1000;
                        // random starts in [0, 1000) and the remainder puts it in [0, 8): above 3
                        // (about 5/8) loads draw, above 1 up to 3 (about 2/8) loads feed, and 0 to
                        // 1 (about 1/8) loads a banner. For example 456.3 % 8 = 0.3 falls to the
                        // banner branch.
                        random = random % 8;
                        if (random > 3) {
                            loadDrawAD();
                        } else if (random > 1) {
                            loadItemAD();
                        } else {
                            loadBannerAD();
                        }
                    } catch (Exception e) {
                    }

                }
            }
            return true;
        }
    });

    /**
     * Callbacks fired by loadSplashAD: exposure once the splash view is added, finish when there
     * is no view or when the user clicks, skips or lets the countdown end, and error on a load
     * error or timeout.
     */
    public interface SplashDelegate {
        void onTTADExposure();
        void onTTADFinish();
        void onTTADError();
    }

    /**
     * Leaves container unset, so start() does nothing until loadAD or loadItemAD supplies one.
     */
    public MyTTADView(Activity context) {
        this.context = context;
    }

    public MyTTADView(Activity context, ViewGroup container) {
        this.context = context;
        this.loadAD(container);
    }

    /**
     * Loads only when (random in [0, 1000)) % minRandom is at most maxRandom: 537.2 % 10 = 7.2
     * with maxRandom 5 returns without loading, while 532.4 % 10 = 2.4 loads. With minRandom 0 the
     * remainder is NaN, the comparison is false and the ad loads.
     */
    public MyTTADView(Activity context, ViewGroup container,int minRandom, int maxRandom) {
        this.context = context;
        double random = Math.random() * 1000;
        random = random % minRandom;
        if(random > maxRandom) {
            return;
        }
        this.loadAD(container);
    }



    /**
     * Replaces the container used by the next load; a load still pending also renders into the new
     * container, since the callbacks read the field.
     */
    public void loadAD(ViewGroup adContainer) {
        this.container = adContainer;
        start();
    }

    /**
     * The tag under R.id.fl_express_ad marks a container already claimed by a MyTTADView, so a
     * second call on the same container returns without loading.
     */
    public void loadItemAD(ViewGroup adContainer) {
        MyTTADView myTTADView = (MyTTADView) adContainer.getTag(R.id.fl_express_ad);
        if (myTTADView != null) {
            return;
        }
        adContainer.setTag(R.id.fl_express_ad, this);
        this.container = adContainer;
        start();
    }

    /**
     * Releases only the ad held in expressAd and clears the field, so a second call does nothing;
     * the container keeps whatever view was added.
     */
    @Override
    public void destroy() {
        if (expressAd != null) {
            expressAd.destroy();
            expressAd = null;
        }
    }

    /**
     * Only queues message 1, so the status check and the choice of ad type happen later, when the
     * handler runs.
     */
    @Override
    public void start() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Same as destroy(); there is no separate paused state.
     */
    @Override
    public void stop() {
        destroy();
    }


    /**
     * Requests one banner for a position chosen by Constants.TT_BannerPosID.randomId(), sized from
     * that position's pixel width and height converted to dp.
     */
    public void loadBannerAD(){

        Constants.TT_BannerPosID.TTBannerPosID posId = Constants.TT_BannerPosID.randomId();
        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(posId.id)
                .setSupportDeepLink(true)
                .setAdCount(1)
                //期望模板广告的大小,单位dp
                .setExpressViewAcceptedSize(Util.pxToDp(context,posId.width), Util.pxToDp(context,posId.height))
                .build();
        // A load error is ignored, so the container stays as it was.
        TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty or null result ends here and leaves expressAd untouched.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                // The interval is in milliseconds: 30 * 1000 gives 30 seconds between slides.
                ad.setSlideIntervalTime(30 * 1000);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Mylog.info("头条Banner渲染成功:"+"("+width+"*"+height+")");
                        // 返回view的宽高 单位 dp
                        container.setVisibility(View.VISIBLE);
                        // The container is shown with a white background before the banner view
                        // replaces its children.
                        container.setBackgroundColor(Color.WHITE);
                        // Earlier children are cleared, so the container holds one banner.
                        container.removeAllViews();
                        container.addView(view, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                });
                // Render is requested before the swap below; the render callback adds the view to
                // the container independently of expressAd.
                ad.render();
                // The previous ad is released and the banner is kept, so stop() releases it.
                destroy();
                expressAd = ad;
            }
        });
    }

    /**
     * Requests one draw-feed ad sized for a 1080 x 1920 px area converted to dp, with a fixed code
     * id.
     */
    public void loadDrawAD(){

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("945864784")
                .setExpressViewAcceptedSize(Util.pxToDp(context,1080), Util.pxToDp(context,1920))
                .setAdCount(1)
                .build();
        TTAdSdk.getAdManager().createAdNative(context)
                .loadExpressDrawFeedAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {

                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // The loop returns after the first ad, so only ads.get(0) is configured,
                        // rendered and kept; an empty list leaves everything unchanged.
                        for (final TTNativeExpressAd ad:ads) {
                            ad.setCanInterruptVideoPlay(true);
                            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                                @Override
                                public void onAdClicked(View view, int type) {

                                }

                                @Override
                                public void onAdShow(View view, int type) {

                                }

                                @Override
                                public void onRenderFail(View view, String msg, int code) {
                                    // A failed render releases whatever expressAd holds when the
                                    // callback runs and clears the field, leaving the container's
                                    // children as they were.
                                    if (expressAd != null) {
                                        expressAd.destroy();
                                        expressAd = null;
                                    }
                                }

                                @Override
                                public void onRenderSuccess(View view, float width, float height) {
                                    // The ad's own express view is added, not the view argument,
                                    // after the container is shown and emptied so that only this
                                    // ad appears.
                                    if(container.getVisibility() != View.VISIBLE){
                                        container.setVisibility(View.VISIBLE);
                                    }

                                    if (container.getChildCount() > 0) {
                                        container.removeAllViews();
                                    }

                                    if (container != null && ad != null) {
                                        container.addView(ad.getExpressAdView());
                                    }
                                }
                            });

                            ad.render();

                            // 只使用第一个广告，释放之前的广告
                            if (expressAd != null) {
                                expressAd.destroy();
                            }
                            expressAd = ad;
                            return;
                        }
                    }
                });

    }

    /**
     * Follows the same flow as loadDrawAD for a feed ad: only the 1080 px width is converted to dp
     * and the height is passed as 0, and rendering and replacement work the same way.
     */
    public void loadItemAD(){
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("945864758")
                .setExpressViewAcceptedSize(Util.pxToDp(context,1080), 0)
                .setAdCount(1)
                .build();
        TTAdSdk.getAdManager().createAdNative(context)
                .loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {

                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        for (final TTNativeExpressAd ad:ads) {
                            ad.setCanInterruptVideoPlay(true);
                            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                                @Override
                                public void onAdClicked(View view, int type) {

                                }

                                @Override
                                public void onAdShow(View view, int type) {

                                }

                                @Override
                                public void onRenderFail(View view, String msg, int code) {
                                    if (expressAd != null) {
                                        expressAd.destroy();
                                        expressAd = null;
                                    }
                                }

                                @Override
                                public void onRenderSuccess(View view, float width, float height) {
                                    if(container.getVisibility() != View.VISIBLE){
                                        container.setVisibility(View.VISIBLE);
                                    }

                                    if (container.getChildCount() > 0) {
                                        container.removeAllViews();
                                    }

                                    if (container != null && ad != null) {
                                        container.addView(ad.getExpressAdView());
                                    }
                                }
                            });

                            ad.render();

                            // 只使用第一个广告，释放之前的广告
                            if (expressAd != null) {
                                expressAd.destroy();

                            }
                            expressAd = ad;
                            return;
                        }
                    }
                });
    }


    /**
     * The container parameter shadows the field, so the splash view goes into the group passed
     * here; skipView is hidden only when the splash view is actually added.
     */
    public void loadSplashAD(View skipView,ViewGroup container ,SplashDelegate delegate){
        // The accepted image size is given in pixels, 1080 x 1920, and the code id is fixed.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("887440882")
                .setImageAcceptedSize(1080, 1920)
                .build();

        // The 3000 passed after the listener is the load timeout in milliseconds; if it runs out,
        // onTimeout reports an error to the delegate.
        TTAdSdk.getAdManager().createAdNative(context).loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Mylog.info(TAG, "onError:" + code + " " + message);
                delegate.onTTADError();
            }

            @Override
            public void onTimeout() {
                Mylog.info(TAG, "onTimeout");
                delegate.onTTADError();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                //获取SplashView
                View view = ad.getSplashView();
                // Without a splash view or a container the delegate is told to finish at once, yet
                // the interaction listener below is still attached.
                if (view != null && container != null) {
                    skipView.setVisibility(View.GONE);

                    //把SplashView 添加到ViewGroup中
                    container.addView(view);
                    delegate.onTTADExposure();
                } else {
                    delegate.onTTADFinish();
                }

                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    // A click, a skip and the end of the countdown each end the splash through
                    // onTTADFinish; showing the ad is only logged.
                    @Override
                    public void onAdClicked(View view, int type) {
                       Mylog.info(TAG, "开屏广告点击");
                       delegate.onTTADFinish();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Mylog.info(TAG, "开屏广告展示");
                    }

                    @Override
                    public void onAdSkip() {
                        Mylog.info(TAG, "开屏广告跳过");
                        delegate.onTTADFinish();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Mylog.info(TAG, "开屏广告倒计时结束");
                        delegate.onTTADFinish();
                    }
                });
            }
        }, 3000);
    }



}
