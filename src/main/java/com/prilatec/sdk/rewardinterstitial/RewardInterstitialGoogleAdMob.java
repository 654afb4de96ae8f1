/*
 * Loads one Google AdMob rewarded interstitial for a BaseRewardInterstitial owner and shows it
 * later, turning the ad SDK's callbacks into calls on that owner. loadRewardInterstitial keeps the
 * owner and entry, drops any earlier ad and starts the load. On fill it keeps the ad, attaches the
 * full-screen callback, sets the owner's nSuccesCode to the entry's ad type and calls loadAd; a
 * failed load calls loadFailed instead. Show acts only while an ad is held, so a load has to fill
 * before it. Its reward callback sets earned, and the dismissal callback reads that flag.
 */
package com.prilatec.sdk.rewardinterstitial;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;

/**
 * Reward interstitial adapter for Google AdMob: loads the entry's ad unit (adcode), sets the
 * owner's nSuccesCode on fill, and reports the reward as completed, or skipped when the ad closes
 * before it was earned.
 */
public class RewardInterstitialGoogleAdMob {
    private BaseRewardInterstitial mOwner;
    private AdEntry mEntry;
    private RewardedInterstitialAd mAd;
    /**
     * Reset at each Show and set only by that showing's reward callback, so one dismissal never
     * sees a reward from an earlier showing.
     */
    private boolean earned;

    public void loadRewardInterstitial(final BaseRewardInterstitial owner, final AdEntry entry, AdOption adOpt, ARPMEntry labelInfo) {
        mOwner = owner;
        mEntry = entry;
        // Cleared before loading, so Show does nothing until this load fills; a failed load leaves
        // it null.
        mAd = null;
        adOpt.applyToGoogle(true);
        RewardedInterstitialAd.load(owner.getContext(), entry.getAdcode(), new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedInterstitialAd ad) {
                mAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        owner.showAd();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // A dismissal without a reward reports the skip first; the close that
                        // follows is reported in both cases.
                        if (!earned) {
                            owner.loadSkipped(entry);
                        }
                        owner.loadClose();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        LogUtil.write_Log("RewardInterstitialGoogleAdMob", "show failed : " + error.getMessage());
                    }
                });
                owner.nSuccesCode = entry.getAdtype();
                owner.loadAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.write_Log("RewardInterstitialGoogleAdMob", "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
            }
        });
    }

    public void Show() {
        if (mAd != null) {
            earned = false;
            mAd.show(mOwner.getCurrentActivity(), reward -> {
                earned = true;
                mOwner.loadCompleted(mEntry);
            });
        }
    }
}
