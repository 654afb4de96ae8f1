/*
 * Loads one Google banner for a banner owner and reports the outcome back to it. loadAdview
 * destroys any earlier view and applies the owner's child-directed option without mute. It then
 * builds the view through newAdView and request, which subclasses replace, and starts loading. The
 * listener adds the view to the owner and calls loadSuccess, loadFailed or loadClicked. onPause
 * and onDestroy act on the last view made.
 */
package com.prilatec.sdk.adview;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;

/** Banner adapter for Google AdMob: loads the entry's ad unit (adcode) into an AdView. */
public class AdViewGoogleAdMob {
    private final String tag = getClass().getSimpleName();
    private com.google.android.gms.ads.BaseAdView mAdView;

    public void loadAdview(final BaseAdView owner, final AdEntry entry, ARPMEntry labelInfo) {
        // The previous view is destroyed before a new one is made, so each adapter keeps at most
        // one view.
        onDestroy();
        owner.adOpt.applyToGoogle(false);
        final com.google.android.gms.ads.BaseAdView adView = newAdView(owner.getContext());
        adView.setAdSize(bannerSize(entry));
        adView.setAdUnitId(entry.getAdcode());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                try {
                    // A placing error is reported as a failed load instead of being thrown from
                    // the SDK callback.
                    owner.addView(owner.setPlaceCenter(adView, entry));
                } catch (RuntimeException e) {
                    LogUtil.write_Log(tag, "place error : " + e);
                    owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), entry);
                    return;
                }
                owner.loadSuccess(entry);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.write_Log(tag, "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), entry);
            }

            @Override
            public void onAdClicked() {
                owner.loadClicked(entry);
            }
        });
        // Kept before loadAd, so onPause and onDestroy also reach a view that is still loading.
        mAdView = adView;
        adView.loadAd(request());
    }

    protected com.google.android.gms.ads.BaseAdView newAdView(Context context) {
        return new AdView(context);
    }

    protected AdRequest request() {
        return new AdRequest.Builder().build();
    }

    /** The entry's width x height in dp when both are numbers, else the standard 320x50 banner. */
    private static AdSize bannerSize(AdEntry entry) {
        try {
            // Width "300" and height "250" give a 300x250 dp size. AdEntry's empty defaults throw
            // here and fall back.
            return new AdSize(Integer.parseInt(entry.getWidth()), Integer.parseInt(entry.getHeight()));
        } catch (NumberFormatException e) {
            return AdSize.BANNER;
        }
    }

    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }
}
