package com.prilatec.sdk;

import static org.junit.Assert.assertEquals;

import com.prilatec.sdk.appopen.AppOpenListener;
import com.prilatec.sdk.appopen.BaseAppOpen;
import com.prilatec.sdk.interstitial.BaseInterstitial;
import com.prilatec.sdk.interstitial.InterstitialListener;
import com.prilatec.sdk.reward.BaseReward;
import com.prilatec.sdk.reward.RewardListener;
import com.prilatec.sdk.rewardinterstitial.BaseRewardInterstitial;
import com.prilatec.sdk.rewardinterstitial.RewardInterstitialListener;

import org.junit.Test;

import java.util.List;

public class FullScreenFailureTest extends AdTestBase {
    /**
     * Unknown zones fail in every format; so does a reward zone whose only network has no adapter
     * (the waterfall gets no list), a waterfall whose every network is unfilled, and the helper's
     * single AdMob entry without fill.
     */
    @Test
    public void failuresReachOnFailedAd() throws Exception {
        BaseInterstitial interstitial = new BaseInterstitial(activity);
        interstitial.setAdInfo("none");
        interstitial.setInterstitialListener(recorder(InterstitialListener.class));
        interstitial.load();
        awaitResults(1);

        BaseRewardInterstitial rewardInterstitial = new BaseRewardInterstitial(activity);
        rewardInterstitial.setAdInfo("none");
        rewardInterstitial.setRewardInterstitialListener(recorder(RewardInterstitialListener.class));
        rewardInterstitial.load();
        awaitResults(2);

        BaseAppOpen appOpen = new BaseAppOpen(activity);
        appOpen.setAdInfo("none");
        appOpen.setAppOpenListener(recorder(AppOpenListener.class));
        appOpen.load();
        awaitResults(3);

        ad.helper.openbidding.appopen.BaseAppOpen helper = new ad.helper.openbidding.appopen.BaseAppOpen(activity);
        helper.setAdInfo("none");
        helper.setAppOpenListener(recorder(AppOpenListener.class));
        helper.load();
        awaitResults(4);

        server.putZone("obh-blank", null, row(ADMOB, "", 1, "1.0"));
        helper.setAdInfo("obh-blank");
        helper.load();
        awaitResults(5);

        server.putZone("rw-vungle", null, row(VUNGLE, "v-1", 1, "1.0"));
        server.putZone("rw-blank", null, row(ADMOB, " ", 1, "2.0"), row(ADMOB, "", 2, "1.0"));
        for (String zone : new String[]{"none", "rw-vungle", "rw-blank"}) {
            BaseReward reward = new BaseReward(activity);
            reward.setAdInfo(zone);
            reward.setRewardListener(recorder(RewardListener.class));
            reward.load();
            awaitResults(results.size() + 1);
        }

        assertEquals(List.of("onFailedAd", "onFailedAd", "onFailedAd", "onFailedAd", "onFailedAd",
                "onFailedAd none", "onFailedAd rw-vungle", "onFailedAd rw-blank"), results);
        assertEquals(List.of("appopen req", "appopen fail", "appopen noshow"), logs("obh-blank", 3));
        assertEquals(List.of("reward fail", "reward req", "reward fail", "reward noshow"), logs("rw-blank", 4));
    }
}
