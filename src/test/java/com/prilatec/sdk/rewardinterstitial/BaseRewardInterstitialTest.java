/*
 * Runs a reward interstitial through the base class's fail-then-fill zone, shows it, and checks
 * the callbacks and logs.
 */
package com.prilatec.sdk.rewardinterstitial;

import static org.junit.Assert.assertEquals;

import com.prilatec.sdk.AdTestBase;

import org.junit.Test;

import java.util.List;

public class BaseRewardInterstitialTest extends AdTestBase {
    /** The first network has no fill, the second loads; show() reports shown, completed, closed. */
    @Test
    public void loadsFromTheSecondNetworkAndRewards() throws Exception {
        putFailThenFill("ri-1");
        BaseRewardInterstitial ad = new BaseRewardInterstitial(activity);
        ad.setAdInfo("ri-1");
        ad.setRewardInterstitialListener(recorder(RewardInterstitialListener.class));
        ad.load();
        awaitResults(1);
        ad.show();
        // The expected total is four results: the load plus show, complete and close. Unlike the
        // reward format, there is no open callback and no zone name.
        awaitResults(4);
        assertEquals(List.of("onLoadAd", "onShowAd", "onCompleteAd", "onCloseAd"), results);
        assertEquals(List.of("rewardinterstitial fail", "rewardinterstitial req", "rewardinterstitial load",
                "rewardinterstitial show", "rewardinterstitial complete"), logs("ri-1", 5));
    }
}
