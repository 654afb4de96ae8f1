/*
 * Loads one Google app-open ad for an app-open owner and shows it on request. loadAppOpen
 * remembers the owner, drops the previous ad and loads with the option's orientation. On fill it
 * attaches the show callbacks, records the entry's adtype in nSuccesCode and calls loadAd; on
 * failure it calls loadFailed. Show works only after a fill and must follow loadAppOpen, which
 * sets the owner it uses.
 */
package com.prilatec.sdk.appopen;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;

/**
 * App-open adapter for Google AdMob: loads the entry's ad unit (adcode), sets the owner's
 * nSuccesCode on fill, and keeps the owner's isShowingAd true while the ad is on screen.
 */
public class AppOpenGoogleAdMob {
    private BaseAppOpen mOwner;
    private AppOpenAd mAppOpenAd;

    public void loadAppOpen(final BaseAppOpen owner, final AdEntry entry, AdOption adOpt, ARPMEntry labelInfo) {
        mOwner = owner;
        // Cleared, so Show does nothing until this load fills.
        mAppOpenAd = null;
        // false: no mute setting is applied for this format.
        adOpt.applyToGoogle(false);
        AppOpenAd.load(owner.getCurrentActivity(), entry.getAdcode(), new AdRequest.Builder().build(), adOpt.getOrientation(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                mAppOpenAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        owner.showAd();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Cleared on dismiss and on show failure, so the owner no longer counts
                        // the ad as on screen.
                        owner.isShowingAd = false;
                        owner.loadClose();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        owner.isShowingAd = false;
                        LogUtil.write_Log("AppOpenGoogleAdMob", "show failed : " + error.getMessage());
                    }
                });
                // Set before loadAd is called, so it is already in place when the owner hears of
                // the fill.
                owner.nSuccesCode = entry.getAdtype();
                owner.loadAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.write_Log("AppOpenGoogleAdMob", "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
            }
        });
    }

    public void Show() {
        if (mAppOpenAd != null) {
            // Set before show, because the showed callback arrives only later.
            mOwner.isShowingAd = true;
            mAppOpenAd.show(mOwner.getCurrentActivity());
        }
    }
}
