package com.prilatec.sdk.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prilatec.sdk.AdTestBase;

import org.junit.Test;

import java.util.List;

public class BaseInterstitialTest extends AdTestBase {
    /** A2: the first network has no fill, the second loads; show() reports shown, then closed. */
    @Test
    public void loadsFromTheSecondNetworkAndShows() throws Exception {
        putFailThenFill("int-1");
        BaseInterstitial ad = new BaseInterstitial(activity);
        ad.setAdInfo("int-1");
        ad.setInterstitialListener(recorder(InterstitialListener.class));
        ad.load();
        awaitResults(1);
        assertEquals(List.of("onLoadAd"), results);

        ad.show();
        awaitResults(3);
        assertEquals(List.of("onLoadAd", "onShowAd", "onCloseAd"), results);
        assertFalse(ad.isLoaded());
        assertEquals(List.of("interstitial fail", "interstitial req", "interstitial load", "interstitial show"), logs("int-1", 4));
    }
}
