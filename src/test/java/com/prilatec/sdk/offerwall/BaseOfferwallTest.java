/*
 * Tests the offerwall through a single network row. Construction starts initialisation and reports
 * to the init listener; load, show, close, a currency balance and a failed spend follow.
 * offerwall() builds the wall for a zone and a cuid and records every listener callback as a
 * string in the shared results list, and await(String) waits until a given string appears. A
 * @Before step clears the static initialised flag, so each test starts uninitialised.
 */
package com.prilatec.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilatec.sdk.AdTestBase;
import com.prilatec.adapter.fnc.offerwall.Tapjoy;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class BaseOfferwallTest extends AdTestBase {
    static final String TAPJOY = "6c470ac8-6069-11eb-8e02-021baddf8c08";
    /**
     * This is the single row that both tests put into their zones.
     */
    static final String ROW = "{'adtype':'" + TAPJOY + "','adcode':'tj-sdk-key','order':1,'adv_price':'1.0'}";

    @Before
    public void freshApp() throws Exception {
        // the SDK-initialised flag is process-wide: each test starts as a fresh app would
        Field init = BaseOfferwall.class.getDeclaredField("isSDKInit");
        init.setAccessible(true);
        // The target is null because the field is static.
        init.set(null, false);
    }

    private BaseOfferwall offerwall(String zone, String cuid) {
        BaseOfferwall wall = new BaseOfferwall(activity, zone, new OfferwallInitListener() {
            public void onInitSuccess() { results.add("init"); }
            public void onInitFail(String message) { results.add("init fail"); }
        });
        wall.setCUID(cuid);
        wall.setOfferwallAdListener(new OfferwallAdListener() {
            public void onLoadAd() { results.add("load"); }
            public void onShowAd() { results.add("show"); }
            public void onFailedAd() { results.add("failed"); }
            public void onCloseAd() { results.add("close"); }
        });
        wall.setOfferwallCurrencyListener(new OfferwallCurrencyListener() {
            public void onGetCurrencyBalanceSuccess(String name, int balance) { results.add("balance " + name + " " + balance); }
            public void onGetCurrencyBalanceFail(String message) { results.add("balance fail"); }
            public void onSpendCurrencySuccess(String name, int amount) { results.add("spent " + name + " " + amount); }
            public void onSpendCurrencyFail(String message) { results.add("spend fail"); }
        });
        return wall;
    }

    private void await(String result) throws InterruptedException {
        // This matches the string anywhere in results, so order is checked separately by the list
        // assertions.
        await(() -> results.contains(result));
    }

    /** Init, load, show; the user's balance; spending more than it fails. */
    @Test
    public void offerwallLoadsShowsAndSpendsCurrency() throws Exception {
        server.putZone("ow-1", null, ROW);
        BaseOfferwall wall = offerwall("ow-1", "player-1");
        // No call is needed here, because constructing the wall is enough to lead to init.
        await("init");
        assertTrue(wall.isSDKInit());
        wall.load();
        await("load");
        assertTrue(wall.isLoaded());
        wall.show();
        await("close");
        assertEquals(List.of("init", "load", "show", "close"), results);

        // Credits 50 Gems to player-1 through the adapter class's static earn, so the balance read
        // back must be "balance Gems 50".
        Tapjoy.earn("player-1", "Gems", 50);
        wall.getCurrencyBalance();
        await("balance Gems 50");
        // 80 exceeds the 50 Gems held, so the spend must fail.
        wall.spendCurrency(80);
        await("spend fail");
        assertEquals(List.of("offerwall req", "offerwall load", "offerwall show"), logs("ow-1", 3));
        // The cuid given to offerwall() must reach the first ad request.
        assertEquals("player-1", server.requests().get(0).get("cuid"));
    }

    /** Unknown zone before init: onInitFail; load() before init ends loaded; after init an unknown zone fails the ad. */
    @Test
    public void initFailuresAndEarlyLoad() throws Exception {
        BaseOfferwall unknown = offerwall("no-zone", "player-2");
        await("init fail");
        assertEquals(List.of("init fail"), results);

        server.putZone("ow-2", null, ROW);
        BaseOfferwall early = offerwall("ow-2", "player-2");
        // load() comes right after construction, before init has been reported.
        early.load();
        await("load");
        // both ad-list replies (construction's and load()'s) land, then exactly one ad request
        await(() -> server.requests().stream().filter(r -> "ow-2".equals(r.get("zoneid"))).count() == 2);
        // Idles the main looper for about 200 ms more (20 rounds of 10 ms), so a late duplicate
        // load would show up before the counts below.
        for (int i = 0; i < 20; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(early.isLoaded());
        // Index 0 holds the earlier "init fail", so "init" at index 1 shows that init came before
        // this wall's load.
        assertEquals("init", results.get(1));
        assertEquals(1, Collections.frequency(results, "load"));
        assertEquals(List.of("offerwall req", "offerwall load"), logs("ow-2", 2));

        // The static flag is not reset within a test and is still set from the ow-2 wall's init,
        // so this unknown zone fails the ad rather than the init.
        offerwall("no-zone", "player-2");
        await("failed");
    }
}
