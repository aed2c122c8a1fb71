/*
 * Loads one native express ad into a ViewGroup through the NativeExpressAD library and acts as its
 * own load and render listener. loadAD or loadItemAD stores the container and start() posts
 * message 1; the handler checks the global ad status, builds a NativeExpressAD for a random
 * position and requests a single ad. onADLoaded destroys the previous ad view, empties the
 * container and adds the new view, rendering it at once or after its video is cached. onADClosed
 * frees the container's tag so loadItemAD can claim it again.
 */
package com.talretra.wifishare.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.talretra.wifishare.R;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;
import com.dalvoro.common.Mylog;

import java.util.List;
import java.util.Locale;

/**
 * 腾讯广告
 */
public class MyTXADView implements MyADView,NativeExpressAD.NativeExpressADListener {
    private static final String TAG = "TXADTemplate";
    private NativeExpressAD nativeExpressAD;
    /**
     * The ad view on display; destroy() and stop() release it but keep the reference, and the next
     * load replaces it.
     */
    private NativeExpressADView nativeExpressADView;
    private Activity context;
    /**
     * Read by onADLoaded and onVideoCached when the ad arrives, so it must be set before start().
     */
    private ViewGroup container;
    private boolean mLoadingAd = false;

    /**
     * Bound to the constructing thread's Looper, so the load runs on that thread after start()
     * returns; an exception during setup is discarded and no request is made.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 1) {
                ADStatus adStatus = Constants.getAdStatus();
                if(adStatus == null || adStatus.isCreateTXAD()) {
                    try {
                        if (context == null || container == null) {
                            return true;
                        }

                        String posId = Constants.NativeExpressPosID.randomId();
                        // FULL_WIDTH and AUTO_HEIGHT let the ad fill the width and size its own
                        // height; the video duration limits 5 and 60 are set before loadAD(1) asks
                        // for one ad.
                        nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                                posId, MyTXADView.this);
                        nativeExpressAD.setMinVideoDuration(5);
                        nativeExpressAD.setMaxVideoDuration(60);
                        nativeExpressAD.loadAD(1);
                    }catch (Exception e){
                    }
                }
            }
            return true;
        }
    });

    /**
     * destroy() and stop() do the same thing: the view is destroyed, but the field and the
     * container's children stay.
     */
    public void destroy() {
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    public void start() {
        handler.sendEmptyMessage(1);
    }

    public void stop() {
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    /**
     * The status is checked here and again in the handler, so a change in between can still stop
     * the load.
     */
    public MyTXADView(Activity context, ViewGroup container) {
        this.context = context;
        ADStatus adStatus = Constants.getAdStatus();
        if(adStatus == null || adStatus.isCreateTXAD()) {
            this.loadAD(container);
        }
    }

    public MyTXADView(Activity context) {
        this.context = context;
    }

    /**
     * Loads only when (random in [0, 1000)) % minRandom is at most maxRandom; 823.0 % 4 = 3.0
     * loads with maxRandom 3 but not with 2.
     */
    public MyTXADView(Activity context, ViewGroup container,int minRandom, int maxRandom) {
        this.context = context;
        ADStatus adStatus = Constants.getAdStatus();
        if(adStatus == null || adStatus.isCreateTXAD()) {
            double random = Math.random() * 1000;
            random = random % minRandom;
            if(random > maxRandom) {
                return;
            }
            this.loadAD(container);
        }
    }

    /**
     * No fill is only logged; the container stays as it was.
     */
    @Override
    public void onNoAD(AdError adError) {
        Mylog.info(TAG, String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s",
                adError.getErrorCode(), adError.getErrorMsg()));
    }


    public void loadAD(ViewGroup adContainer) {
        this.container = adContainer;
        start();
    }


    /**
     * Claims the container through its R.id.fl_express_ad tag; a container that is already tagged
     * returns without loading until onADClosed clears the tag.
     */
    public void loadItemAD(ViewGroup adContainer) {
        MyTXADView myTXADView = (MyTXADView) adContainer.getTag(R.id.fl_express_ad);
        if (myTXADView != null) {
            return;
        }
        adContainer.setTag(R.id.fl_express_ad, this);
        this.container = adContainer;
        start();
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        // Releases the earlier ad view before the container is emptied and reused.
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }

        if(container.getVisibility() != View.VISIBLE){
            container.setVisibility(View.VISIBLE);
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // Only the first view of the list is used, matching the single-ad request.
        nativeExpressADView = adList.get(0);
        // 视频广告需先缓存再渲染
        if (nativeExpressADView.getBoundData().getAdPatternType() == 2) {
            // For pattern type 2, treated here as video, the view is added and rendered only in
            // onVideoCached after preloadVideo(); other ads are added and rendered right away.
            nativeExpressADView.setMediaListener(new NativeExpressMediaListener() {
                @Override
                public void onVideoInit(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoLoading(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoReady(NativeExpressADView nativeExpressADView, long duration) {

                }

                @Override
                public void onVideoStart(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoPause(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoComplete(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
                }

                @Override
                public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoPageClose(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoCached(NativeExpressADView nativeExpressADView) {
                    // The parameter shadows the field; the container is emptied again before
                    // adding, so only this view remains.
                    if(nativeExpressADView != null) {
                        if (container.getChildCount() > 0) {
                            container.removeAllViews();
                        }

                        container.addView(nativeExpressADView);
                        nativeExpressADView.render();
                    }
                }
            });
            nativeExpressADView.preloadVideo();
        } else {
            container.addView(nativeExpressADView);
            nativeExpressADView.render();
        }
    }


    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        // Clearing the tag lets loadItemAD claim this container for a new ad; the ad view itself
        // is not removed here.
        if(container != null) {
            container.setTag(R.id.fl_express_ad, null);
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
    }






}
