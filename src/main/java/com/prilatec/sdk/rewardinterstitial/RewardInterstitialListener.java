package com.prilatec.sdk.rewardinterstitial;

/** Results of a reward interstitial (BaseRewardInterstitial). */
public interface RewardInterstitialListener {
    void onLoadAd();

    void onShowAd();

    /** The waterfall ended with no ad, or the ad list could not be had. */
    void onFailedAd();

    void onCloseAd();

    /** The user earned the reward. */
    void onCompleteAd();

    /** The ad was closed before the reward was earned. */
    void onSkipAd();
}
