/*
 * Loads one Google interstitial per loadInterstitial call and shows it later through Show(). The
 * load callback stores the ad and wires its full-screen callback to owner.showAd and
 * owner.loadClose. It then sets owner.nSuccesCode before calling owner.loadAd. A failed load goes
 * to owner.loadFailed with the fail log name.
 */
package com.prilatec.sdk.interstitial;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;

/**
 * Interstitial adapter for Google AdMob: loads the entry's ad unit (adcode); on fill it sets the
 * owner's nSuccesCode to the entry's adtype so that show() reaches Show().
 */
public class InterstitialGoogleAdMob {
    private final String tag = getClass().getSimpleName();
    private BaseInterstitial mOwner;
    private InterstitialAd mInterstitialAd;

    public void loadInterstitial(final BaseInterstitial owner, final AdEntry entry, AdOption adOpt, ARPMEntry labelInfo) {
        mOwner = owner;
        // Clearing the previous ad first makes Show() do nothing until this load succeeds, even if
        // an earlier ad was held.
        mInterstitialAd = null;
        adOpt.applyToGoogle(true);
        // Only request() differs in the Ad Manager subclass; the load and show paths are shared.
        InterstitialAd.load(owner.getContext(), entry.getAdcode(), request(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                mInterstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        owner.showAd();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        owner.loadClose();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        // A show failure is only logged; the owner is told neither of a show nor
                        // of a close.
                        LogUtil.write_Log(tag, "show failed : " + error.getMessage());
                    }
                });
                // Set before loadAd so that whatever reacts to the load already sees which adtype
                // holds the ad.
                owner.nSuccesCode = entry.getAdtype();
                owner.loadAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.write_Log(tag, "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
            }
        });
    }

    protected AdRequest request() {
        return new AdRequest.Builder().build();
    }

    public void Show() {
        if (mInterstitialAd != null) {
            // A non-null ad means loadInterstitial ran, so mOwner is set here.
            mInterstitialAd.show(mOwner.getCurrentActivity());
        }
    }
}
