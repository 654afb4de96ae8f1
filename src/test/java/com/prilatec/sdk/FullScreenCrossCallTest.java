/*
 * Checks that each of the four full-screen formats hands a cross-call ad entry to its cross-call
 * listener, then reports the result given to processCallResult through its own listener and the
 * server log. The interstitial, reward interstitial and app-open formats get zone data directly
 * through executeDataTask with a host entry of zone "cc". The reward format loads zone "cc-rw"
 * from the AdServer. AdTestBase's recorder writes listener calls to results, and logs reads server
 * events by zone.
 */
package com.prilatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.ArrayList;
import java.util.List;

public class FullScreenCrossCallTest extends AdTestBase {
    /** Each format hands a cross-call entry to its host and ends the round with the host's result. */
    @Test
    public void crossCallEntriesGoToTheHost() throws Exception {
        // Entries arrive in order; each await waits for one more before that entry is passed back
        // to processCallResult.
        List<AdEntry> called = new ArrayList<>();
        AdEntry host = new AdEntry("cc");
        // The host's cuid carries over to the cross-call entry, as checked below.
        host.setCuid("player-7");
        // A single cross-call row built by row, with order 1 and price 1.0.
        JSONObject data = new JSONObject("{'command':'ok','ads':{'0':" + row(CROSS_CALL, "ca-x", 1, "1.0") + "}}");

        BaseInterstitial interstitial = new BaseInterstitial(activity);
        interstitial.setInterstitialListener(recorder(InterstitialListener.class));
        interstitial.setCrossCallListener(called::add);
        interstitial.executeDataTask(host, data);
        await(() -> called.size() == 1);
        interstitial.processCallResult("load", called.get(0));

        BaseRewardInterstitial rewardInterstitial = new BaseRewardInterstitial(activity);
        rewardInterstitial.setRewardInterstitialListener(recorder(RewardInterstitialListener.class));
        rewardInterstitial.setCrossCallListener(called::add);
        rewardInterstitial.executeDataTask(host, data);
        await(() -> called.size() == 2);
        // no_fill ends the round with onFailedAd and logs both no_fill and noshow.
        rewardInterstitial.processCallResult("no_fill", called.get(1));

        BaseAppOpen appOpen = new BaseAppOpen(activity);
        appOpen.setAppOpenListener(recorder(AppOpenListener.class));
        appOpen.setCrossCallListener(called::add);
        appOpen.executeDataTask(host, data);
        await(() -> called.size() == 3);
        appOpen.processCallResult("load", called.get(2));

        server.putZone("cc-rw", null, row(CROSS_CALL, "ca-y", 1, "1.0"));
        BaseReward reward = new BaseReward(activity);
        reward.setAdInfo("cc-rw");
        reward.setRewardListener(recorder(RewardListener.class));
        reward.setCrossCallListener(called::add);
        reward.load();
        await(() -> called.size() == 4);
        reward.processCallResult("load", called.get(3));

        // The recorder writes "method firstArg", so the reward's onLoadAd carries its zone id; the
        // other calls have no arguments.
        assertEquals(List.of("onLoadAd", "onFailedAd", "onLoadAd", "onLoadAd cc-rw"), results);
        for (AdEntry entry : called) {
            assertTrue(entry.isCrossCall());
            assertEquals(CROSS_CALL, entry.getAdtype());
        }
        assertEquals("player-7", called.get(0).getCuid());
        // The reward interstitial's no_fill accounts for two of the four "cc" events.
        assertEquals(List.of("interstitial load", "rewardinterstitial no_fill", "rewardinterstitial noshow", "appopen load"), logs("cc", 4));
        assertEquals(List.of("reward load"), logs("cc-rw", 1));
    }
}
