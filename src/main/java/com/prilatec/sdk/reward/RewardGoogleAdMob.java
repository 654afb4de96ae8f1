/*
 * Loads one Google rewarded ad per loadReward call and plays it through Show(). On fill, the
 * callback stores the ad, sets owner.nSuccesCode to the entry's adtype, then calls
 * owner.loadAd(entry). On failure it calls owner.loadFailed with the entry. During playback the
 * full-screen callback and reward handler drive BaseReward in order: loadOpened and showAd,
 * loadClicked, loadCompleted on reward, loadSkipped if none was earned, then loadClosed. The
 * earned flag is shared between Show() and the dismiss callback.
 */
package com.prilatec.sdk.reward;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;

/**
 * Rewarded ad adapter for Google AdMob: loads the entry's ad unit (adcode), sets the owner's
 * nSuccesCode on fill, and reports opened and shown, clicks, then completed (or skipped when the ad
 * closes before the reward was earned), then closed.
 */
public class RewardGoogleAdMob {
    /**
     * getClass() gives the runtime class, so the Ad Manager subclass logs under its own name; that
     * subclass also reads this field.
     */
    protected final String tag = getClass().getSimpleName();
    private BaseReward mOwner;
    /**
     * Protected so the Ad Manager subclass can release it in onDestroy.
     */
    protected RewardedAd mRewardedAd;
    /**
     * Reset by each Show(), set by the reward handler and read on dismissal to choose whether a
     * skip is reported.
     */
    private boolean earned;

    public void loadReward(final BaseReward owner, final AdEntry entry, AdOption adOpt, ARPMEntry labelInfo) {
        mOwner = owner;
        mRewardedAd = null;
        adOpt.applyToGoogle(true);
        RewardedAd.load(owner.getContext(), entry.getAdcode(), request(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                mRewardedAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        owner.loadOpened();
                        // showAd puts BaseReward back to IDLE and resets nSuccesCode, so a load()
                        // during playback starts a new fetch.
                        owner.showAd();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Example: the user closes the ad before the reward handler runs, so
                        // earned is still false, and skipped is reported before closed; after a
                        // reward only closed follows.
                        if (!earned) {
                            owner.loadSkipped();
                        }
                        owner.loadClosed();
                    }

                    @Override
                    public void onAdClicked() {
                        owner.loadClicked();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        LogUtil.write_Log(tag, "show failed : " + error.getMessage());
                    }
                });
                owner.nSuccesCode = entry.getAdtype();
                owner.loadAd(entry);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.write_Log(tag, "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                // Passing the entry, not null, keeps BaseReward from ending the round: with an
                // entry it hands the failure to the waterfall.
                owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), entry);
            }
        });
    }

    protected AdRequest request() {
        return new AdRequest.Builder().build();
    }

    public void Show() {
        if (mRewardedAd != null) {
            // Reset for each showing so that a reward earned in an earlier showing cannot hide a
            // skip in this one.
            earned = false;
            mRewardedAd.show(mOwner.getCurrentActivity(), reward -> {
                earned = true;
                // The dismiss check relies on this handler having run before dismissal to suppress
                // the skipped report.
                mOwner.loadCompleted();
            });
        }
    }
}
