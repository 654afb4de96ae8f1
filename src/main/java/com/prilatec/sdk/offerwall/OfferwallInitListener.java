package com.prilatec.sdk.offerwall;

/** How the offerwall's network SDK came up (given to the BaseOfferwall constructor). */
public interface OfferwallInitListener {
    void onInitSuccess();

    /** The zone's list could not be had, or the network SDK did not connect. */
    void onInitFail(String message);
}
