// Stand-in for Google AdMob, play-services-ads pre-v20 API (not served by any registry): an ad request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
