package com.prilatec.sdk.interstitial;

/** Results of an interstitial (BaseInterstitial). */
public interface InterstitialListener {
    void onLoadAd();

    void onShowAd();

    /** The waterfall ended with no ad, or the ad list could not be had. */
    void onFailedAd();

    void onCloseAd();
}
