/*
 * Gathers app-wide constants (broadcast action names, connection and transfer-mode codes, a
 * permission list, and ad slot IDs grouped under GDT, TT and ADMOB prefixes), plus helpers that
 * draw one slot ID at random on each call. Two static fields hold shared ad state: the ADStatus
 * last passed to setAdStatus, and the flag returned by isShowAD(). setAdStatus and setCurrentTime
 * both write that flag, so its value depends on which of them ran last.
 */
package com.talretra.wifishare.common;

import com.talretra.wifishare.entity.ADStatus;
import com.dalvoro.common.Mylog;

public class Constants {

    public static final String READ_ERROR="读取错误";
    /**
     * This is the string "-1", not the int -1, so it must be compared as a String with equals.
     */
    public static final String PERMISSION_DENIED="-1";
    /**
     * Ends with a slash, so paths appended to it must not start with one. Set by the system
     * property app.server (the pom points it at the loopback stand-in); the default is a placeholder.
     */
    public static final String APP_SERVER=System.getProperty("app.server","http://www.app-server.example/");
    /**
     * Each action name is the package prefix followed by its own constant name, so all of them are
     * distinct, and senders and receivers must use these same constants for the names to match.
     */
    public static final String ACTION_MAIN_TAB_CHANGE="com.talretra.wifishare.common.ACTION_MAIN_TAB_CHANGE";
    public static final String ACTION_NEW_MESSAGE="com.talretra.wifishare.common.ACTION_NEW_MESSAGE";
    /**
     * This is a bare name with no slash rather than a full path, so a caller has to join it to a
     * base directory.
     */
    public static final String RECEIVED_DIR="com.talretra.wirelessShare";
    public static final String ACTION_CLEAN_RECEIVE_RECORD="com.talretra.wifishare.common.ACTION_CLEAN_RECEIVE_RECORD";
    public static final String ACTION_CLEAN_SEND_RECORD="com.talretra.wifishare.common.ACTION_CLEAN_SEND_RECORD";
    public static final String ACTION_UPDATE_SEND_RECORD="com.talretra.wifishare.common.ACTION_UPDATE_SEND_RECORD";
    public static final String ACTION_FILE_RECEIVE_START="com.talretra.wifishare.common.ACTION_FILE_RECEIVE_START";
    public static final String ACTION_FILE_RECEIVE_END="com.talretra.wifishare.common.ACTION_FILE_RECEIVE_END";
    public static final String ACTION_FILE_RECEIVE_NEW="com.talretra.wifishare.common.ACTION_FILE_RECEIVE_NEW";
    public static final String ACTION_FILE_ACCESS_NEW="com.talretra.wifishare.common.ACTION_FILE_ACCESS_NEW";
    public static final String ACTION_TRANSLATE_START="com.talretra.wifishare.common.ACTION_TRANSLATE_START";
    public static final String ACTION_TRANSLATE_END="com.talretra.wifishare.common.ACTION_TRANSLATE_END";
    public static final String ACTION_TRANSLATE_SPEED="com.talretra.wifishare.common.ACTION_TRANSLATE_SPEED";
    public static final String ACTION_HOME_TYPE_CHANGE="com.talretra.wifishare.common.ACTION_HOME_TYPE_CHANGE";
    public static final String ACTION_SHOW_ADDIALOG="com.talretra.wifishare.common.ACTION_SHOW_ADDIALOG";

    public static final String  APPID="YOUR_GDT_APP_ID";
    public static final String BannerPosID="YOUR_GDT_BANNER_POS_ID";
    public static final String SplashPosID="YOUR_GDT_SPLASH_POS_ID";
    public static final String RewardVideoPosID="YOUR_GDT_REWARD_VIDEO_POS_ID";

    public static final String TT_APPID="YOUR_TT_APP_ID";
    public static final String TT_DrawPosID="YOUR_TT_DRAW_POS_ID";
    public static final String TT_SplashPosID="YOUR_TT_SPLASH_POS_ID";
    public static final String TT_ItemPosID="YOUR_TT_ITEM_POS_ID";

    /**
     * The unsuffixed ADMOB banner and interstitial IDs are the remainder-0 results of the two
     * pickers below. ADMOB_NativePosID1 to 3 and ADMOB_RewardVideo are not chosen by any method in
     * this class.
     */
    public static final String ADMOB_APPID="YOUR_ADMOB_APP_ID";
    public static final String ADMOB_BannerPosID="YOUR_ADMOB_BANNER_ID";
    public static final String ADMOB_BannerPosID1="YOUR_ADMOB_BANNER_ID_1";
    public static final String ADMOB_BannerPosID2="YOUR_ADMOB_BANNER_ID_2";
    public static final String ADMOB_BannerPosID3="YOUR_ADMOB_BANNER_ID_3";
    public static final String ADMOB_NativePosID="YOUR_ADMOB_NATIVE_ID";
    public static final String ADMOB_NativePosID1="YOUR_ADMOB_NATIVE_ID_1";
    public static final String ADMOB_NativePosID2="YOUR_ADMOB_NATIVE_ID_2";
    public static final String ADMOB_NativePosID3="YOUR_ADMOB_NATIVE_ID_3";
    public static final String ADMOB_InterteristalPosID="YOUR_ADMOB_INTERSTITIAL_ID";
    public static final String ADMOB_InterteristalPosID1="YOUR_ADMOB_INTERSTITIAL_ID_1";
    public static final String ADMOB_InterteristalPosID2="YOUR_ADMOB_INTERSTITIAL_ID_2";
    public static final String ADMOB_InterteristalPosID3="YOUR_ADMOB_INTERSTITIAL_ID_3";
    public static final String ADMOB_RewardVideo="YOUR_ADMOB_REWARD_VIDEO_ID";

    /**
     * Math.random()*100 truncates to 0..99, and because 100 is a multiple of 4, each remainder
     * from 0 to 3 comes up 25 times, so the four IDs are evenly split. For example, 0.37 gives 37,
     * and 37 % 4 = 1, which returns ADMOB_BannerPosID1. Remainder 0 falls through to the default,
     * and each call draws anew.
     */
    public static String getADMOBBannerPosID(){
        int i=(int)(Math.random()*100)%4;
        switch (i){
            case 1:return ADMOB_BannerPosID1;
            case 2:return ADMOB_BannerPosID2;
            case 3:return ADMOB_BannerPosID3;
            default:return ADMOB_BannerPosID;
        }
    }
    /**
     * This makes the same even four-way pick over the interstitial IDs. For example, 0.42 gives
     * 42, and 42 % 4 = 2, which returns ADMOB_InterteristalPosID2.
     */
    public static String getInterteristalPosID(){
        int i=(int)(Math.random()*100)%4;
        switch (i){
            case 1:return ADMOB_InterteristalPosID1;
            case 2:return ADMOB_InterteristalPosID2;
            case 3:return ADMOB_InterteristalPosID3;
            default:return ADMOB_InterteristalPosID;
        }
    }

    /**
     * No method here chooses among F, H and V, so callers pick one by name.
     */
    public static  final class InterteristalPosID{
        public static final String F="YOUR_GDT_INTERSTITIAL_F_POS_ID";
        public static final String H="YOUR_GDT_INTERSTITIAL_H_POS_ID";
        public static final String V="YOUR_GDT_INTERSTITIAL_V_POS_ID";
    }

    public static class EXTRA {
        /**
         * 传递数据。
         */
        public static final String SERIALIZABLE = "com.talretra.system.information.common.EXTRA_SERIALIZABLE";
    }

    /**
     * These are role codes, separate from the mode codes below: TYPE_CLIENT and TYPE_P2P are both
     * 2, so a bare int cannot show which group it came from.
     */
    public static final int TYPE_SERVER=1;
    public static final int TYPE_CLIENT=2;

    /**
     * These mode codes run from 1 to 5 and differ from FileAccess.TRANSFER_TYPE_*, which start at
     * 0 (P2P is 2 here but 0 there), so converting between the two needs an explicit mapping.
     */
    public static final int TYPE_P2P=2;
    public static final int TYPE_QRCODE=1;
    public static final int TYPE_WIFI=3;
    public static final int TYPE_BLUETOOTH=4;
    public static final int TYPE_FTP=5;


    public static final String[] BASIC_PERMISSION = new String[]{
            "android.permission.VIBRATE",//震动
            "android.permission.INTERNET",
            "android.permission.WAKE_LOCK",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.FOREGROUND_SERVICE",
            "android.permission.CAMERA"
    };


    /**
     * This is null until the first setAdStatus call and again after a null one, and while it is
     * null, getAdStatus returns ADStatus.NORMAL in its place.
     */
    private static ADStatus adStatus;

    /**
     * The status is stored even when it is null, but isShowAD is recomputed only for a non-null
     * status. Any enabled provider turns the flag on and logs one line per enabled provider, and
     * all three disabled turns it off. A null status leaves the flag as it was.
     */
    public static void setAdStatus(ADStatus status) {
        Constants.adStatus = status;

        if(adStatus!=null) {
            if (adStatus.isGDTEnable() || adStatus.isAdMobEnable() || adStatus.isTTEnable()) {
                if (adStatus.isGDTEnable()) {
                    Mylog.info("网络开启广点通");
                }
                if (adStatus.isAdMobEnable()) {
                    Mylog.info("网络开启ADMOB");
                }
                if(adStatus.isTTEnable()){
                    Mylog.info("网络开启头条");
                }
                isShowAD=true;
            }else {
                isShowAD = false;
                Mylog.info("网络关闭");
            }
        }
    }
    /**
     * This never returns null: with nothing stored, it logs the fallback message and returns
     * ADStatus.NORMAL, and otherwise it returns the stored object. Each call writes one log line.
     */
    public static ADStatus getAdStatus() {
        if(Constants.adStatus ==null){
            Mylog.info("网络配置失败,本地配置");
            return ADStatus.NORMAL;
        }
        Mylog.info( "网络配置");
        return adStatus;
    }




    /**
     * setCurrentTime can only raise this flag, so once it is on, it stays on until a non-null
     * setAdStatus finds every provider disabled.
     */
    private static  boolean isShowAD=false;
    public static boolean isShowAD(){
        return isShowAD;
    }

    // Turns ads on once more than ten days have passed since the reference time.
    public static void setCurrentTime(long currentTime,boolean isShow) {



        // currentTime must exceed this fixed value by more than 10*24*60*60*1000 = 864,000,000 ms
        // in the same units. When isShow is false or the gap is not reached, nothing changes.
        long time=1615199438136L;
        if(currentTime-time>10*24*60*60*1000L) {
            if(isShow) {
                Mylog.info("本地时间判断开启广告");
                isShowAD=true;
            }
        }
    }

    public static final class TT_BannerPosID{
        public static final String B380="YOUR_TT_BANNER_380_POS_ID";
        public static final String B100="YOUR_TT_BANNER_100_POS_ID";
        public static final String B90="YOUR_TT_BANNER_90_POS_ID";
        public static final String B150="YOUR_TT_BANNER_150_POS_ID";
        public static final String B260="YOUR_TT_BANNER_260_POS_ID";
        public static final String B500="YOUR_TT_BANNER_500_POS_ID";
        public static final String B400="YOUR_TT_BANNER_400_POS_ID";
        public static final String B300="YOUR_TT_BANNER_300_POS_ID";

        /**
         * Math.random()*1000 lies in [0, 1000), and its remainder by 8 lies in [0, 8) and
         * truncates to 0..7; because 1000 = 125*8, every case is equally likely. For example,
         * 0.4567 gives 456.7 % 8 = 0.7, which is case 0: B380 at 1080 by 684. A new object is
         * built on every call.
         */
        public static final TTBannerPosID randomId(){
            int i=(int)((Math.random()*1000)%8);
            switch (i){
                case 0:return new TTBannerPosID(B380,1080,684);
                case 1:return new TTBannerPosID(B100,1080,100);
                case 2:return new TTBannerPosID(B150,1080,270);
                case 3:return new TTBannerPosID(B90,1080,162);
                case 4:return new TTBannerPosID(B260,1080,468);
                case 5:return new TTBannerPosID(B500,1080,900);
                case 6:return new TTBannerPosID(B400,1080,720);
                case 7:return new TTBannerPosID(B300,1080,540);
                default:return new TTBannerPosID(B90,1080,162);
            }
        }

        /**
         * The constructor truncates its double arguments toward zero, so 683.9 is stored as 683,
         * and the public fields remain writable afterwards.
         */
        public static class TTBannerPosID{
            public String id;
            public int width;
            public int height;
            public TTBannerPosID(String id,double width,double height){
                this.id=id;
                this.width=(int)width;
                this.height=(int)height;
            }
        }
    }
    /**
     * The remainder by 3 gives 0..2 in roughly even thirds, since 1000 is not a multiple of 3 and
     * bucket 0 spans 334 units against 333 for the others. Case 0 returns C23, 1 returns C32 and 2
     * returns C11.
     */
    public static  final class TT_InterteristalPosID{
        public static final String C11="YOUR_TT_INTERSTITIAL_C11_POS_ID";
        public static final String C23="YOUR_TT_INTERSTITIAL_C23_POS_ID";
        public static final String C32="YOUR_TT_INTERSTITIAL_C32_POS_ID";
        public static final String randomId(){
            int i=(int)((Math.random()*1000)%3);
            switch(i){
                case 1:return C32;
                case 2:return C11;
                default: return C23;
            }
        }
    }

    public static final class TT_FullPosID{
        public static final String H="YOUR_TT_FULL_H_POS_ID";
        public static final String V="YOUR_TT_FULL_V_POS_ID";

        /**
         * This returns H only when the remainder by 8 is below 1, exactly one draw in eight, and V
         * otherwise. For example, 0.0005 gives 0.5, which returns H, while 0.5 gives 500 % 8 = 4,
         * which returns V.
         */
        public static final String randomId(){
            int i=(int)((Math.random()*1000)%8);
            return i==0?H:V;
        }
    }

    public static final class TT_RewardVideoPosID{
        public static final String H="YOUR_TT_REWARD_VIDEO_H_POS_ID";
        public static final String V="YOUR_TT_REWARD_VIDEO_V_POS_ID";

        /**
         * This uses the same one-in-eight split as TT_FullPosID: H rarely, V otherwise.
         */
        public static final String randomId(){
            int i=(int)((Math.random()*1000)%8);
            return i==0?H:V;
        }
    }

    public static final class NativeExpressPosID{

        public static final String D_LIRT="YOUR_NATIVE_D_LIRT_POS_ID";
        public static final String D_LTRI="YOUR_NATIVE_D_LTRI_POS_ID";
        public static final String D_TIBT="YOUR_NATIVE_D_TIBT_POS_ID";
        public static final String D_TTBI="YOUR_NATIVE_D_TTBI_POS_ID";
        public static final String D_TIBTF="YOUR_NATIVE_D_TIBTF_POS_ID";
        public static final String D_TTBIF="YOUR_NATIVE_D_TTBIF_POS_ID";
        public static final String D_2IT="YOUR_NATIVE_D_2IT_POS_ID";
        public static final String D_IT="YOUR_NATIVE_D_IT_POS_ID";
        public static final String D_IV="YOUR_NATIVE_D_IV_POS_ID";
        public static final String D_IH="YOUR_NATIVE_D_IH_POS_ID";
        public static final String D_3I="YOUR_NATIVE_D_3I_POS_ID";
        public static final String H_LIRT="YOUR_NATIVE_H_LIRT_POS_ID";
        public static final String H_LTRI="YOUR_NATIVE_H_LTRI_POS_ID";
        public static final String H_TIBT="YOUR_NATIVE_H_TIBT_POS_ID";
        public static final String H_TTBI="YOUR_NATIVE_H_TTBI_POS_ID";
        public static final String H_TIBTF="YOUR_NATIVE_H_TIBTF_POS_ID";
        public static final String H_TTBIF="YOUR_NATIVE_H_TTBIF_POS_ID";
        public static final String H_2IT="YOUR_NATIVE_H_2IT_POS_ID";
        public static final String H_IT="YOUR_NATIVE_H_IT_POS_ID";
        public static final String H_IH="YOUR_NATIVE_H_IH_POS_ID";
        public static final String V_TIBT="YOUR_NATIVE_V_TIBT_POS_ID";
        public static final String V_TTBI="YOUR_NATIVE_V_TTBI_POS_ID";
        public static final String V_TIBTF="YOUR_NATIVE_V_TIBTF_POS_ID";
        public static final String V_TTBIF="YOUR_NATIVE_V_TTBIF_POS_ID";
        public static final String V_2IT="YOUR_NATIVE_V_2IT_POS_ID";
        public static final String V_IT="YOUR_NATIVE_V_IT_POS_ID";
        public static final String V_IV="YOUR_NATIVE_V_IV_POS_ID";
        public static final String V_IH="YOUR_NATIVE_V_IH_POS_ID";

        /**
         * The remainder by 28 truncates to 0..27, nearly uniform because 1000 is not a multiple of
         * 28, and remainder 0 reaches D_LIRT through the default. For example, 0.1234 gives 123.4
         * minus 4*28 = 11.4, which is case 11: H_LIRT.
         */
        public static final String randomId(){
            int i=(int)((Math.random()*1000)%28);
            switch(i){
                case 1:return D_LTRI;
                case 2:return D_TIBT;
                case 3:return D_TTBI;
                case 4:return D_TIBTF;
                case 5:return D_TTBIF;
                case 6:return D_2IT;
                case 7:return D_IT;
                case 8:return D_IV;
                case 9:return D_IH;
                case 10:return D_3I;
                case 11:return H_LIRT;
                case 12:return H_LTRI;
                case 13:return H_TIBT;
                case 14:return H_TTBI;
                case 15:return H_TIBTF;
                case 16:return H_TTBIF;
                case 17:return H_2IT;
                case 18:return H_IT;
                case 19:return H_IH;
                case 20:return V_TIBT;
                case 21:return V_TTBI;
                case 22:return V_TIBTF;
                case 23:return V_TTBIF;
                case 24:return V_2IT;
                case 25:return V_IT;
                case 26:return V_IV;
                case 27:return V_IH;
                default: return D_LIRT;
            }
        }
    }


}
