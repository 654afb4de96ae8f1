package com.prilatec.sdk.adview;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;

/** Banner adapter for Google Ad Manager: loads the entry's ad unit (adcode) into an AdManagerAdView. */
public class AdViewGoogleAdManager {
    private AdManagerAdView mAdView;

    public void loadAdview(final BaseAdView owner, final AdEntry entry, ARPMEntry labelInfo) {
        onDestroy();
        final AdManagerAdView adView = new AdManagerAdView(owner.getContext());
        adView.setAdSize(AdViewGoogleAdMob.bannerSize(entry));
        adView.setAdUnitId(entry.getAdcode());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                try {
                    owner.addView(owner.setPlaceCenter(adView, entry));
                } catch (RuntimeException e) {
                    LogUtil.write_Log("AdViewGoogleAdManager", "place error : " + e);
                    owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), entry);
                    return;
                }
                owner.loadSuccess(entry);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.write_Log("AdViewGoogleAdManager", "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), entry);
            }

            @Override
            public void onAdClicked() {
                owner.loadClicked(entry);
            }
        });
        mAdView = adView;
        adView.loadAd(new AdManagerAdRequest.Builder().build());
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
