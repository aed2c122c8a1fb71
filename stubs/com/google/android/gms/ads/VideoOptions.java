// Stand-in for Google AdMob, play-services-ads pre-v20 API (not served by any registry): video options (ignored by the stand-in).
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean muted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
