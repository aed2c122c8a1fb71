// Stand-in for Google AdMob, play-services-ads pre-v20 API (not served by any registry): the reward a rewarded video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
