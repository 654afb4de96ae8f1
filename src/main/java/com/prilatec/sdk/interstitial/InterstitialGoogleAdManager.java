package com.prilatec.sdk.interstitial;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

/** Interstitial adapter for Google Ad Manager: the AdMob adapter with an Ad Manager request. */
public class InterstitialGoogleAdManager extends InterstitialGoogleAdMob {
    @Override
    protected AdRequest request() {
        return new AdManagerAdRequest.Builder().build();
    }
}
