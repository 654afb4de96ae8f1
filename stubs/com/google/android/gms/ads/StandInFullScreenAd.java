/*
 * Stand-in for Google Mobile Ads' full-screen ads (interstitial, rewarded, rewarded interstitial,
 * app open). Not a class of the real library: the behaviour those stand-ins share. A load asks
 * StandInAdNetwork; a loaded ad can be shown once, in an Activity: showing reports shown, the
 * reward when the ad carries one, then dismissed, on the main thread. Showing it again, or with no
 * Activity, reports a failure to show.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Consumer;
import java.util.function.Supplier;

public abstract class StandInFullScreenAd {
    private static final int ERROR_CODE_SHOW = 0;

    private FullScreenContentCallback callback;
    private boolean shown;

    /** Requests adUnitId; a fill hands a new ad (make) to loaded, a failure its error to failed. */
    protected static <A> void request(String adUnitId, Supplier<A> make, Consumer<A> loaded, Consumer<LoadAdError> failed) {
        StandInAdNetwork.request(adUnitId, new StandInAdNetwork.Outcome() {
            @Override
            public void filled() {
                loaded.accept(make.get());
            }

            @Override
            public void failed(LoadAdError error) {
                failed.accept(error);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad in activity; reward (null for ads without one) hears of the reward before the dismissal. */
    protected void present(Activity activity, OnUserEarnedRewardListener reward) {
        final String error = activity == null ? "No Activity to show the ad in." : shown ? "The ad has already been shown." : null;
        shown = true;
        final FullScreenContentCallback cb = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_SHOW, error));
                return;
            }
            if (cb != null) cb.onAdShowedFullScreenContent();
            if (reward != null) reward.onUserEarnedReward(new RewardItem() {});
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
