// Stand-in for Google AdMob, play-services-ads pre-v20 API (not served by any registry): banner size.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
