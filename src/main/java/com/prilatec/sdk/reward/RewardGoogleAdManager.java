package com.prilatec.sdk.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.prilatec.sdk.LogUtil;

/** Rewarded ad adapter for Google Ad Manager: the AdMob adapter with an Ad Manager request. */
public class RewardGoogleAdManager extends RewardGoogleAdMob {
    @Override
    protected AdRequest request() {
        return new AdManagerAdRequest.Builder().build();
    }

    /** A loaded rewarded ad runs nothing until it is shown, so pausing and resuming only log. */
    public void onPause() {
        LogUtil.write_Log(tag, "onPause");
    }

    public void onResume() {
        LogUtil.write_Log(tag, "onResume");
    }

    /** Releases the loaded ad; it can no longer be shown. */
    public void onDestroy() {
        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(null);
            mRewardedAd = null;
        }
    }
}
