/* Stand-in for Google Mobile Ads' RewardItem: the reward a rewarded ad grants (the SDK reads none of its fields). */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
