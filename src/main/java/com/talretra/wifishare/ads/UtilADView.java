/*
 * Picks which ad view class to construct from the global ad status, checking the TX, then TT, then
 * Google flags in that order, and does nothing when the status is null or none of them is set. The
 * alert and banner helpers pass their arguments straight to MyADAlert and MyADBannerView
 * constructors. The created objects are neither returned nor stored here.
 */
package com.talretra.wifishare.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;
import com.dalvoro.common.Mylog;

public class UtilADView {
    public static void loadNativeADView(Activity context, View container){
        ADStatus adStatus = Constants.getAdStatus();
        if(adStatus == null) {
            return;
        }
        // Only the first matching flag is used, so a status with several flags set always creates
        // the TX view.
        if (adStatus.isCreateTXAD()) {
            Mylog.info("加载腾讯");
            new MyTXADView(context, (ViewGroup) container);
        } else if(adStatus.isCreateTTAD()) {
            Mylog.info("加载头条");
            new MyTTADView(context, (ViewGroup) container);
        }else if(adStatus.isCreateGoogleAD()) {
            Mylog.info("加载谷歌");
            new MyGGADView(context, (ViewGroup) container);
        }else if(adStatus.isCloseAD()) {

        }

    }

    /**
     * Same order as above; minRandom and maxRandom are passed on to the chosen constructor.
     */
    public static void loadNativeADView(Activity context, View container, int minRandom, int maxRandom){
        ADStatus adStatus = Constants.getAdStatus();
        if(adStatus == null) {
            return;
        }
        if (adStatus.isCreateTXAD()) {
            Mylog.info("加载腾讯");
            new MyTXADView(context, (ViewGroup) container,minRandom, maxRandom);
        } else if(adStatus.isCreateTTAD()) {
            Mylog.info("加载头条");
            new MyTTADView(context, (ViewGroup) container,minRandom, maxRandom);
        }else if(adStatus.isCreateGoogleAD()) {
            Mylog.info("加载谷歌");
            new MyGGADView(context, (ViewGroup) container,minRandom, maxRandom);
        }else if(adStatus.isCloseAD()) {

        }

    }

    public static void loadAlertADView(Activity context){
        new MyADAlert(context);
    }

    public static void loadAlertADView(Activity context, int flag, int limit, boolean toast){
        new MyADAlert(context,flag,limit,toast );
    }

    public static void loadBannerADView(Activity context, View container){
        new MyADBannerView(context, container);
    }

    public static void loadBannerADView(Activity context, View container, int minRandom, int maxRandom){
        // Passes 0 ahead of the two bounds to MyADBannerView.
        new MyADBannerView(context, container,0,minRandom, maxRandom);
    }
    public static void loadItemADView(Activity context, ViewGroup container, int itemPosition){
        ADStatus adStatus = Constants.getAdStatus();
        if(adStatus == null) {
            return;
        }
        if (adStatus.isCreateTXAD()) {
            Mylog.info("创建腾讯");
            // random is an int from 0 to 999; the 200 multiples of 5 (1 in 5) build a banner with
            // auto visibility off, e.g. 235 % 5 = 0, while the rest, e.g. 236, create a TX view.
            int random = (int)(Math.random() * 1000);
            random = random % 5;
            if(random != 0) {
                new MyTXADView(context, container);
            }else {
                new MyADBannerView.Builder(context,container).setAutoVisibility(false).build();
            }
        } else if(adStatus.isCreateTTAD()) {
            Mylog.info("创建头条");
            new MyTTADView(context, container);
        }else if(adStatus.isCreateGoogleAD()) {
            Mylog.info("创建谷歌");
            new MyGGADView(context, container);
        }else if(adStatus.isCloseAD()) {

        }
    }
}
