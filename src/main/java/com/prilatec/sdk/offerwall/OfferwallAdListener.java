package com.prilatec.sdk.offerwall;

/** What the offerwall reports about its ad (BaseOfferwall.setOfferwallAdListener). */
public interface OfferwallAdListener {
    void onLoadAd();

    void onShowAd();

    void onFailedAd();

    void onCloseAd();
}
