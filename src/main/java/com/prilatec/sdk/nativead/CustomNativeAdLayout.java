package com.prilatec.sdk.nativead;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * The frame BaseNativeAd shows its ad in. The Google adapters put the game's detail layout into
 * its NativeAdView (getAdmobLayout), which registers the asset views, and place that in here.
 */
public class CustomNativeAdLayout extends FrameLayout {
    private final NativeAdView admobLayout;

    public CustomNativeAdLayout(Context context) {
        super(context);
        admobLayout = new NativeAdView(context);
    }

    public NativeAdView getAdmobLayout() {
        return admobLayout;
    }
}
