package com.prilatec.sdk.appopen;

/** Results of an app-open ad (com.prilatec.sdk.appopen.BaseAppOpen and the open-bidding helper's). */
public interface AppOpenListener {
    void onLoadAd();

    void onShowAd();

    /** The waterfall ended with no ad, or the ad list could not be had. */
    void onFailedAd();

    void onCloseAd();

    /** show() found no ad loaded within the last three hours; load again. */
    void onExpired();
}
