package com.prilatec.sdk.adview;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

/** Banner adapter for Google Ad Manager: the AdMob adapter with an AdManagerAdView and an Ad Manager request. */
public class AdViewGoogleAdManager extends AdViewGoogleAdMob {
    @Override
    protected com.google.android.gms.ads.BaseAdView newAdView(Context context) {
        return new AdManagerAdView(context);
    }

    @Override
    protected AdRequest request() {
        return new AdManagerAdRequest.Builder().build();
    }
}
