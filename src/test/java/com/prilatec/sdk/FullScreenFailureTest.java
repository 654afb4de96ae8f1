/*
 * Pushes every full-screen format, including the app-open helper from the ad.helper.openbidding
 * package, into its failure path and checks that each attempt ends in exactly one onFailedAd. All
 * listeners are recorders that write into the one shared results list, so each awaitResults count
 * is a running total and the final assertion checks all twelve outcomes in order. Reward entries
 * carry their zone name and the other formats' entries carry none, as the expected list shows. The
 * logs assertions pin the events recorded for the three zones that reach a network row.
 */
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

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class FullScreenFailureTest extends AdTestBase {
    /**
     * Unknown zones fail in every format; so does a reward zone whose only network has no adapter
     * (the waterfall gets no list) or no case to load it, a waterfall whose every network is unfilled,
     * and the helper's single AdMob entry without fill. So do loads before setAdInfo, and a cross-call
     * entry with no host listener.
     */
    @Test
    public void failuresReachOnFailedAd() throws Exception {
        BaseInterstitial interstitial = new BaseInterstitial(activity);
        interstitial.setAdInfo("none");
        interstitial.setInterstitialListener(recorder(InterstitialListener.class));
        interstitial.load();
        // Each failure is awaited before the next ad starts, which keeps the order of results
        // fixed for the final assertion.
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

        // This helper shares the simple name BaseAppOpen with the imported class, so it needs its
        // full name; it still takes an AppOpenListener.
        ad.helper.openbidding.appopen.BaseAppOpen helper = new ad.helper.openbidding.appopen.BaseAppOpen(activity);
        helper.setAdInfo("none");
        helper.setAppOpenListener(recorder(AppOpenListener.class));
        helper.load();
        awaitResults(4);

        server.putZone("obh-blank", null, row(ADMOB, "", 1, "1.0"));
        // The same helper instance is reused for a second zone, and its recorder from the first
        // load stays set, so this failure is result 5.
        helper.setAdInfo("obh-blank");
        helper.load();
        awaitResults(5);

        server.putZone("rw-vungle", null, row(VUNGLE, "v-1", 1, "1.0"));
        // Worked trace for rw-blank, as the last logs assertion expects: the " " row logs only
        // "reward fail", the "" row logs "reward req" then "reward fail", and the empty round ends
        // with "reward noshow".
        server.putZone("rw-blank", null, row(ADMOB, " ", 1, "2.0"), row(ADMOB, "", 2, "1.0"));
        server.putZone("rw-fnc", null, row("2d4833cf-330b-11e8-bbc3-02c31b446301", "f-1", 1, "1.0"));
        for (String zone : new String[]{"none", "rw-vungle", "rw-blank", "rw-fnc"}) {
            BaseReward reward = new BaseReward(activity);
            reward.setAdInfo(zone);
            reward.setRewardListener(recorder(RewardListener.class));
            reward.load();
            // Each reward waits for one more result than it started with, so the four zones land
            // as results 6 to 9.
            awaitResults(results.size() + 1);
        }

        // This ad never gets setAdInfo, so its load fails as result 10; the same instance then
        // receives a hand-built reply.
        BaseInterstitial noZone = new BaseInterstitial(activity);
        noZone.setInterstitialListener(recorder(InterstitialListener.class));
        noZone.load();
        awaitResults(10);
        // The reply is written with single quotes, which org.json's parser accepts, and it holds a
        // single cross-call row; it must end in failure 11.
        noZone.executeDataTask(new AdEntry("cc"), new JSONObject("{'command':'ok','ads':{'0':" + row(CROSS_CALL, "ca-x", 1, "1.0") + "}}"));
        awaitResults(11);
        ad.helper.openbidding.appopen.BaseAppOpen noZoneHelper = new ad.helper.openbidding.appopen.BaseAppOpen(activity);
        noZoneHelper.setAppOpenListener(recorder(AppOpenListener.class));
        noZoneHelper.load();
        awaitResults(12);

        assertEquals(List.of("onFailedAd", "onFailedAd", "onFailedAd", "onFailedAd", "onFailedAd",
                "onFailedAd none", "onFailedAd rw-vungle", "onFailedAd rw-blank", "onFailedAd rw-fnc",
                "onFailedAd", "onFailedAd", "onFailedAd"), results);
        // The rw-fnc row logs "reward fail" with no "reward req" before it, and the emptied round
        // then ends with "reward noshow".
        assertEquals(List.of("reward fail", "reward noshow"), logs("rw-fnc", 2));
        assertEquals(List.of("appopen req", "appopen fail", "appopen noshow"), logs("obh-blank", 3));
        assertEquals(List.of("reward fail", "reward req", "reward fail", "reward noshow"), logs("rw-blank", 4));
    }
}
