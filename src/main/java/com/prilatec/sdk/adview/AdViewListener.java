package com.prilatec.sdk.adview;

/** Results of a banner (BaseAdView). */
public interface AdViewListener {
    /** A network filled the banner (its name, ADS.getNetworkName), or "HouseAd" for the house image. */
    void onLoadAd(String networkName);

    void onClickAd();

    /** The round ended with no ad and no house image. */
    void onFailedAd();
}
