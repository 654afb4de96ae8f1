/*
 * Runs an interstitial through the base class's fail-then-fill zone and shows it. It also checks
 * the game settings forwarded to Google Mobile Ads and a later cross-call reply. The mute and
 * child-directed checks read MobileAds' process-wide state after the load.
 */
package com.prilatec.sdk.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdTestBase;

import org.json.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BaseInterstitialTest extends AdTestBase {
    /**
     * The first network has no fill, the second loads; show() reports shown, then closed. The
     * game's mute and child-directed settings reach Google Mobile Ads. A later cross-call list starts
     * at its own head.
     */
    @Test
    public void loadsFromTheSecondNetworkAndShows() throws Exception {
        putFailThenFill("int-1");
        BaseInterstitial ad = new BaseInterstitial(activity);
        ad.setAdInfo("int-1");
        ad.setInterstitialListener(recorder(InterstitialListener.class));
        // Both settings are made before load(), and the assertions after the load read them back
        // from MobileAds.
        ad.setMute(true);
        ad.setChildDirected(true);
        ad.load();
        awaitResults(1);
        assertEquals(List.of("onLoadAd"), results);
        assertTrue(MobileAds.isAppMuted());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());

        ad.show();
        // The expected total is three results: the load plus the show and close callbacks.
        awaitResults(3);
        assertEquals(List.of("onLoadAd", "onShowAd", "onCloseAd"), results);
        // A shown and closed ad no longer counts as loaded.
        assertFalse(ad.isLoaded());
        // The first row logs only a fail, with no request, before the second row logs its request,
        // load and show.
        assertEquals(List.of("interstitial fail", "interstitial req", "interstitial load", "interstitial show"), logs("int-1", 4));

        List<AdEntry> called = new ArrayList<>();
        ad.setCrossCallListener(called::add);
        ad.executeDataTask(new AdEntry("int-1"), new JSONObject("{'command':'ok','ads':{'0':" + row(CROSS_CALL, "ca-x", 1, "1.0") + "}}"));
        await(() -> called.size() == 1);
    }
}
