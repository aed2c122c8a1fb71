/*
 * Picks one ad network and one ad format at random when constructed, starts loading it, and shows
 * the ad as soon as its network reports it ready. The constructor first applies a random sampling
 * gate, then reads the shared ADStatus to choose among Tencent, Google and TT in that priority
 * order. Each show method creates a network object, registers callbacks and starts an asynchronous
 * load. Those callbacks display the ad or, on failure, hand off to another network's show method.
 * The errorLoading field is shared by all callbacks so that a failure chain hands off only a
 * bounded number of times, and destroy releases the Tencent objects still held.
 */
package com.talretra.wifishare.ads;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAD;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAdListener;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.VideoAdValidity;
import com.dalvoro.common.Mylog;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyADAlert {
    private static final String TAG = "MyADAlert";
    /**
     * Each ad field holds the object most recently created by its show method; the callbacks read
     * the field rather than a local, so a later call to the same method points earlier callbacks
     * at the new object.
     */
    private InterstitialAd iadMob;
    private RewardedVideoAd  radMob;
    /**
     * Shared by showTXAD and showTXADFull: a later call to either replaces the object the other
     * created, and destroy closes only the last one.
     */
    private UnifiedInterstitialAD iad;
    private RewardVideoAD rad;
    private ExpressRewardVideoAD erad;
    private Activity context;
    /**
     * Set to true by the first Tencent or TT failure that falls back to another network, and never
     * reset. Once it is true every fallback check fails, so a chain of load errors stops instead
     * of cycling between networks.
     */
    private boolean errorLoading=false;

    /**
     * With flag and limit both 10 the gate never skips, because a remainder modulo 10 is always
     * below 10.
     */
    public MyADAlert(Activity context){
        this(context,10,10,false);
    }
    /**
     * Same as the four-argument form, without the toast.
     */
    public MyADAlert(Activity context,int flag,int limit){
        this(context,flag,limit,false);
    }
    /**
     * @param flag 取模基数, 当 随机数%flag > limit 的时候不显示
     * @param limit
     */
    public MyADAlert(Activity context,int flag,int limit,final boolean toast){
        // The context is stored before the gate, so toastHint and destroy can still use it when no
        // ad is requested.
        this.context = context;
        // random is uniform on [0, 1000) and its remainder modulo flag lies in [0, flag); an ad is
        // requested only when that remainder is at most limit. For example, flag 10 and limit 3
        // request an ad for remainders 0 to 3, about 30% of calls.
        double random = Math.random() * 1000;
        if ((random % flag) > limit) return;
        // Without an ADStatus, nothing is loaded.
        ADStatus st = Constants.getAdStatus();
        if (null == st) return;
        if (st.isCreateTXAD()) {
            // s is uniform on [0, 5): above 3 (about 40%) gives the popup interstitial, above 1 up
            // to 3 (about 40%) the full-screen interstitial, and 1 or below (about 20%) the reward
            // video.
            double s = Math.random()*100%5;
            Mylog.info(TAG,"创建腾讯: "+s);
            if (s>3) {
                showTXAD();
            }else if (s>1) {
                showTXADFull();
            }else {
                showTXADRewardVideo();
            }
            // The toast appears as soon as loading starts, before any ad has arrived or failed.
            if (toast) {
                toastHint();
            }
        } else  if (st.isCreateGoogleAD()) {
            // s lies in [0, 2), and s > 0 holds for every draw except an exact zero, so the
            // interstitial is chosen on nearly every call.
            double s = Math.random() * 100 % 2;
            Mylog.info(TAG,"创建谷歌:"+s);
            if (s>0) {
                showGoogleAD();
            } else {
                showGoogleADRewardVideo();
            }
            if (toast) {
                toastHint();
            }
        } else  if (st.isCreateTTAD()) {
            //头条广告
            double s = Math.random()*100%5;
            Mylog.info(TAG,"创建头条: "+s);
            // Same split as the Tencent branch: popup express interstitial, full-screen video or
            // reward video, at about 40%, 40% and 20%.
            if (s>3) {
                //头条弹框
                showTTAD();
            }else if (s>1) {
                showTTADFull();
            }else {
                showTTADRewardVideo();
            }
            if (toast) {
                toastHint();
            }
        } else  if (st.isCloseAD()) {
        }
    }

    /**
     * Only the Tencent interstitial and the express reward ad are released here; the Google
     * objects, the Tencent reward video and the TT ads are left as they are.
     */
    public void destroy() {
        if (iad!=null) iad.close();
        if (erad!=null) erad.destroy();
    }

    //接插屏
    public  void showTXAD() {
        // The remainder test passes for every draw except an exact zero, so the first position ID
        // is picked nearly always.
        String posId = Math.random()*1000%2 > 0?"YOUR_GDT_INTERSTITIAL_POS_ID_A" : "YOUR_GDT_INTERSTITIAL_POS_ID_B";
        iad = new UnifiedInterstitialAD(context, posId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                Mylog.info("接收到广告");
                // 非视频素材直接以弹窗展示
                if (iad != null && iad.isValid()) {
                    // Pattern type 2 is not shown here; it waits for onVideoCached, which shows it
                    // once the video is cached.
                    if (iad.getAdPatternType() != 2) {
                        iad.showAsPopupWindow();
                    }
                }
            }

            @Override
            public void onVideoCached() {
                // If the interstitial is no longer valid when its video finishes caching, a
                // Tencent reward video is loaded instead, and errorLoading is left unchanged.
                if (iad != null && iad.isValid()) {
                    iad.showAsPopupWindow();
                }else {
                    showTXADRewardVideo();
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                Mylog.info( "MyADAlert", "onError, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg());
                ADStatus st = Constants.getAdStatus();
                // Error code 3001 ends the handler with no fallback. Otherwise Google is tried
                // only when it is enabled and no fallback has happened yet. The flag is set before
                // the call, so a Google failure cannot pass control back through the Tencent
                // handlers.
                if (3001==adError.getErrorCode()) return;
                if (null!=st && st.isCreateGoogleAD() && !errorLoading) {
                    Mylog.info("加载激励视频失败,尝试加载弹框");
                    errorLoading = true;
                    showGoogleAD();
                }
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
            }
        });
        // Video material autoplays muted, its detail page keeps sound, and only videos with a
        // duration between 5 and 60 are accepted; all of this is set before loadAD starts the
        // request.
        VideoOption option =new VideoOption.Builder()
                .setAutoPlayMuted(true)
                .setAutoPlayPolicy(1)
                .setDetailPageMuted(false)
                .build();

        iad.setVideoOption(option);
        iad.setMinVideoDuration(5);
        iad.setMaxVideoDuration(60);
        iad.loadAD();

    }
    //全屏弹框
    public  void showTXADFull() {
        iad = new UnifiedInterstitialAD(context, "YOUR_GDT_FULLSCREEN_POS_ID", new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                Mylog.info("广告加载成功 ！");
                // Shown full-screen as soon as it is received; nothing waits for video caching
                // here, since onVideoCached is empty.
                if (iad.isValid()) {
                    iad.showFullScreenAD(context);
                }
            }
            @Override
            public void onVideoCached() { }
            @Override
            public void onNoAD(AdError adError) {
                Mylog.info("MyADAlert",
                        String.format(
                                Locale.getDefault(),
                                "onError, error code: %d, error msg: %s",
                                adError.getErrorCode(), adError.getErrorMsg()));
                ADStatus st = Constants.getAdStatus();
                // Same fallback rule as the popup interstitial: code 3001 stops, otherwise Google
                // is tried once if it is enabled.
                if (3001==adError.getErrorCode()) return;
                if (null!=st && st.isCreateGoogleAD() && !errorLoading) {
                    errorLoading = true;
                    Mylog.info("MyADAlert","腾讯弹框失败,加载谷歌");
                    showGoogleAD();
                }
            }
            @Override
            public void onADOpened() {
            }
            @Override
            public void onADExposure() {
            }
            @Override
            public void onADClicked() {
            }
            @Override
            public void onADLeftApplication() {
            }
            @Override
            public void onADClosed() {
            }
        });
        VideoOption option =new VideoOption.Builder()
                .setAutoPlayMuted(true)
                .setAutoPlayPolicy(1)
                .setDetailPageMuted(false)
                .build();
        iad.setVideoOption(option);
        iad.setMinVideoDuration(5);
        iad.setMaxVideoDuration(60);

        // 开始加载全屏广告
        iad.loadFullScreenAD();
    }

    public  void showTXADRewardVideo() {
        rad = new RewardVideoAD(context, "YOUR_GDT_REWARD_VIDEO_POS_ID", new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                // The expiry is compared against elapsedRealtime in onVideoCached, so this
                // converts it to wall-clock time: the current time plus the time left until
                // expiry. The value is only logged; the ad is shown from onVideoCached.
                Mylog.info("MyADAlert",
                        "load ad success ! expireTime = "
                                + new Date(System.currentTimeMillis()
                                + rad.getExpireTimestamp()
                                - SystemClock.elapsedRealtime())
                                + " eCPM = "  + rad.getECPM()
                                + " , eCPMLevel = " + rad.getECPMLevel()
                );
            }
            @Override
            public void onADClick() {
            }
            @Override
            public void onVideoComplete() {
            }
            @Override
            public void onError(AdError adError) {
                Mylog.info("MyADAlert",
                        String.format(
                                Locale.getDefault(),
                                "onError, error code: %d, error msg: %s",
                                adError.getErrorCode(), adError.getErrorMsg()));
                ADStatus st = Constants.getAdStatus();
                if (3001==adError.getErrorCode()) return;
                if (null!=st && st.isCreateGoogleAD() && !errorLoading) {
                    Mylog.info("加载激励视频失败,尝试加载弹框");
                    errorLoading = true;
                    showGoogleAD();
                }
            }
            @Override
            public void onReward(Map<String, Object> map) {
            }
            @Override
            public void onADExpose() {
            }
            @Override
            public void onADClose() {
            }
            @Override
            public void onVideoCached() {
                if (rad!=null) {
                    if (!rad.hasShown()) {
                        // The ad is shown only if it has not been shown yet and more than 1000 ms
                        // remain before expiry. Every other case, including a null rad, starts a
                        // fresh load that replaces rad.
                        if (SystemClock.elapsedRealtime() < (rad.getExpireTimestamp() - 1000)) {
                            rad.showAD(context);
                        }else {
                            showTXADRewardVideo();
                        }
                    }else {
                        showTXADRewardVideo();
                    }
                }else {
                    showTXADRewardVideo();
                }
            }

            @Override
            public void onADShow() {
            }
        }, false);
        rad.loadAD();
    }
    //激励模型
    private  void showTXADRewardModel() {
        // Express reward format: the ad is shown from onVideoCached only when its validity check
        // passes, with volume off. No error callback triggers a fallback.
        erad = new ExpressRewardVideoAD(context, "", new ExpressRewardVideoAdListener() {
            @Override
            public void onVideoCached() {
                if (erad.checkValidity() == VideoAdValidity.VALID) { //广告已准备好，展示广告
                    erad.showAD(context);
                }
            }
            @Override
            public void onClick() {
            }
            @Override
            public void onShow() {
            }
            @Override
            public void onClose() {
            }
            @Override
            public void onReward(Map<String, Object> map) {
            }
            @Override
            public void onVideoComplete() {
            }
            @Override
            public void onError(AdError adError) {}
            @Override
            public void onAdLoaded() {}
            @Override
            public void onExpose() {}
        });
        erad.setVolumeOn(false);
        erad.loadAD();
    }

    //接插屏
    public  void showGoogleAD() {
        // A new Google interstitial is built on each call, using the unit ID from Constants, and
        // it is shown from onAdLoaded once isLoaded confirms it.
        iadMob = new InterstitialAd(context);
        iadMob.setAdUnitId(Constants.getInterteristalPosID());
        iadMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (iadMob.isLoaded()) {
                    iadMob.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ADStatus st = Constants.getAdStatus();
                // Error code 2 ends the handler. Otherwise the Tencent reward video is tried if
                // Tencent is enabled and no fallback has happened. This handler does not set
                // errorLoading, so that Tencent load can still fall back to Google once before the
                // flag stops the chain.
                if (2==errorCode) return;
                if (null!=st && !errorLoading && st.isCreateTXAD()) {
                    Mylog.info("谷歌弹框失败,尝试加载腾讯");
                    showTXADRewardVideo();
                }
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        iadMob.loadAd(adRequest);
    }

    public   void showGoogleADRewardVideo() {
        // The rewarded video object comes from MobileAds rather than a constructor; it is shown
        // from the loaded callback after isLoaded confirms it.
        radMob = MobileAds.getRewardedVideoAdInstance(context);
        radMob.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLeftApplication() {
            }
            @Override
            public void onRewardedVideoAdClosed() {
            }
            @Override
            public void onRewardedVideoAdLoaded() {
                if (radMob.isLoaded()) {
                    radMob.show();
                }
            }
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                ADStatus st = Constants.getAdStatus();
                // Same fallback rule as the Google interstitial: code 2 stops, otherwise the
                // Tencent reward video is tried if errorLoading is still false.
                if (2==errorCode) return;
                if (null!=st && !errorLoading && st.isCreateTXAD()) {
                    Mylog.info("谷歌弹框失败,尝试加载腾讯");
                    showTXADRewardVideo();
                }
            }
            @Override
            public void onRewardedVideoAdOpened() {
            }
            @Override
            public void onRewardedVideoStarted() {
            }
            @Override
            public void onRewarded(RewardItem rewardItem) {
            }
            @Override
            public void onRewardedVideoCompleted() {
            }
        });
        radMob.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
    }

    public void showTTAD() {
        AdSlot adSlot = null;
        // Requests a single express interstitial with deep links allowed, using an ID from
        // Constants.TT_InterteristalPosID.randomId().
        adSlot = new AdSlot.Builder()
                .setCodeId(Constants.TT_InterteristalPosID.randomId())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .build();

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // The first TT failure falls back to the Tencent popup interstitial; if that also
                // fails, its handler sees errorLoading already set and stops.
                if (!errorLoading) {
                    Mylog.info("头条弹框失败,尝试加载腾讯:"+code+" "+message);
                    errorLoading = true;
                    showTXAD();
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // A null or empty result is ignored without any fallback.
                if (list == null || list.size() == 0) {
                    return;
                }

                TTNativeExpressAd mTTAd = list.get(0);
                mTTAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                    }

                    @Override
                    public void onRenderFail(View view, String s, int i) {
                    }

                    @Override
                    public void onRenderSuccess(View view, float v, float v1) {
                        // The ad is displayed only after rendering succeeds; a render failure
                        // shows nothing and triggers no fallback.
                        mTTAd.showInteractionExpressAd(context);
                    }
                });
                mTTAd.render();
            }

        });
    }

    public void showTTADFull() {
        AdSlot adSlot = null;
        adSlot= new AdSlot.Builder()
                .setCodeId(Constants.TT_FullPosID.randomId()) // 广告位id
                .build();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        mTTAdNative.loadFullScreenVideoAd(adSlot ,new TTAdNative.FullScreenVideoAdListener(){
            // Holds the ad from the load callback so that the cached callback, which receives no
            // ad, can show it; this depends on the load being reported before the cache.
            TTFullScreenVideoAd ttFullScreenVideoAd = null;

            @Override
            public void onError(int code, String message) {
                if (!errorLoading) {
                    Mylog.info("头条弹框失败,尝试加载腾讯:"+code+" "+message);
                    errorLoading = true;
                    // A TT full-screen failure falls back to the Tencent full-screen interstitial.
                    showTXADFull();
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                this.ttFullScreenVideoAd = ttFullScreenVideoAd;
            }

            @Override
            public void onFullScreenVideoCached() {
                ttFullScreenVideoAd.showFullScreenVideoAd(context);
            }
        });
    }

    public void showTTADRewardVideo() {
        AdSlot adSlot = null;
        adSlot= new AdSlot.Builder()
                .setCodeId(Constants.TT_RewardVideoPosID.randomId())
                .build();
        TTAdNative mTTAdNative=TTAdSdk.getAdManager().createAdNative(context);
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            // Kept for the same reason as in the full-screen listener: onRewardVideoCached has no
            // ad argument and shows the one stored by onRewardVideoAdLoad.
            TTRewardVideoAd mTTRewardVideoAd = null;

            @Override
            public void onError(int code, String message) {
                if (!errorLoading) {
                    Mylog.info("头条弹框失败,尝试加载腾讯:"+code+" "+message);
                    errorLoading = true;
                    // A TT reward video failure also falls back to the Tencent full-screen
                    // interstitial, not to a reward video.
                    showTXADFull();
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd mTTRewardVideoAd) {
                this.mTTRewardVideoAd = mTTRewardVideoAd;
            }

            @Override
            public void onRewardVideoCached() {
                mTTRewardVideoAd.showRewardVideoAd(context);
            }
        });
    }
    /**
     * Shows a short thank-you toast saying an ad is loading, regardless of whether any ad was
     * requested or loaded.
     */
    public void toastHint() {
        Toast.makeText(context, "感谢您的支持 广告加载中...", Toast.LENGTH_SHORT).show();
    }
}
