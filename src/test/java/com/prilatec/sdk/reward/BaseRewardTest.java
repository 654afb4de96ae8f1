/*
 * Loads a reward ad through the base class's fail-then-fill zone and shows it. The same instance
 * is then reloaded from an Ad Manager zone and shown after a pause and resume. Every callback
 * string carries the zone name.
 */
package com.prilatec.sdk.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prilatec.sdk.AdTestBase;

import org.junit.Test;

import java.util.List;

public class BaseRewardTest extends AdTestBase {
    /**
     * The zone's waterfall skips the unfilled network; show() reports opened, shown, completed, closed.
     * An ad loaded through the Ad Manager adapter can still be shown after a pause and resume.
     */
    @Test
    public void waterfallLoadsTheSecondNetworkAndRewards() throws Exception {
        putFailThenFill("rw-1");
        BaseReward reward = new BaseReward(activity);
        reward.setAdInfo("rw-1");
        // This cuid must reach the first ad request.
        reward.setCUID("player-1");
        reward.setRewardListener(recorder(RewardListener.class));
        reward.load();
        awaitResults(1);
        assertEquals(List.of("onLoadAd rw-1"), results);

        reward.show();
        // The expected total is five results: the load plus open, show, complete and close.
        awaitResults(5);
        assertEquals(List.of("onLoadAd rw-1", "onOpenAd rw-1", "onShowAd rw-1", "onCompleteAd rw-1", "onCloseAd rw-1"), results);
        assertFalse(reward.isLoaded());
        assertEquals(List.of("reward fail", "reward req", "reward load", "reward show", "reward complete"), logs("rw-1", 5));
        assertEquals("player-1", server.requests().get(0).get("cuid"));

        server.putZone("rw-am", null, row(AD_MANAGER, "am-1", 1, "1.0"));
        reward.setAdInfo("rw-am");
        reward.load();
        // Result 6 is the second load, and subList(5, 10) then picks the second round's five
        // results.
        awaitResults(6);
        reward.onPause();
        reward.onResume();
        reward.show();
        awaitResults(10);
        assertEquals(List.of("onLoadAd rw-am", "onOpenAd rw-am", "onShowAd rw-am", "onCompleteAd rw-am", "onCloseAd rw-am"),
                results.subList(5, 10));
    }
}
