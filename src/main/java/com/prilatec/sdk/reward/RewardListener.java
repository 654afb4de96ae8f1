package com.prilatec.sdk.reward;

/** Results of a rewarded ad (BaseReward), each with the zone id the app set. */
public interface RewardListener {
    void onLoadAd(String zoneId);

    void onShowAd(String zoneId);

    /** The user earned the reward. */
    void onCompleteAd(String zoneId);

    void onOpenAd(String zoneId);

    void onCloseAd(String zoneId);

    void onClickAd(String zoneId);

    /** The ad was closed before the reward was earned. */
    void onSkippedAd(String zoneId);

    /** The waterfall ended with no ad, or the ad list could not be had. */
    void onFailedAd(String zoneId);
}
