/*
 * Checks the banner view end to end against the test server: a priced waterfall, a house-image
 * fallback, an unknown zone and a cross-call round answered by the host. banner() builds a view
 * for a zone, records its load, click and failure callbacks as strings in the shared results list,
 * and makes it the activity's content. The assertions then reach the shown ad inside the wrapper
 * that is the banner's first child, and compare the recorded log strings with the server's
 * captured requests and events.
 */
package com.prilatec.sdk.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdTestBase;
import com.prilatec.sdk.defined.ADS;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseAdViewTest extends AdTestBase {

    private BaseAdView banner(String zone) {
        BaseAdView banner = new BaseAdView(activity);
        banner.setAdInfo(zone);
        // Load results carry the network name, so the expected strings tell which source filled:
        // AdManager, HouseAd or CrossCall.
        banner.setAdViewListener(new AdViewListener() {
            public void onLoadAd(String networkName) { results.add("load " + networkName); }
            public void onClickAd() { results.add("click"); }
            public void onFailedAd() { results.add("failed"); }
        });
        // Each call replaces the activity's content, so only the latest banner is attached at a
        // time.
        activity.setContentView(banner);
        return banner;
    }

    /** The best-priced network fails, the next one fills and is shown; an absent adapter's row is dropped. */
    @Test
    public void bannerWaterfallShowsTheSecondNetwork() throws Exception {
        // Worked trace: the Vungle row (price 9.0) is passed over, and the AdMob row with a blank
        // code (2.5) logs "banner fail" with no request. The Ad Manager row (1.5) then logs
        // "banner req" and "banner load", and the click adds "banner click".
        server.putZone("zone-2", "{}",
                "{'adtype':'" + VUNGLE + "','adcode':'v1','order':1,'adv_price':'9.0','areaidx':'77'}",
                "{'adtype':'" + AD_MANAGER + "','adcode':'/42/banner','order':3,'adv_price':'1.5','width':'320','height':'50'}",
                "{'adtype':'" + ADMOB + "','adcode':' ','order':2,'adv_price':'2.5','width':'320','height':'50'}");
        BaseAdView banner = banner("zone-2");
        banner.setInterval(90);
        banner.load();
        await(() -> !results.isEmpty());

        assertEquals(List.of("load AdManager"), results);
        ViewGroup wrapper = (ViewGroup) banner.getChildAt(0);
        assertTrue(wrapper.getChildAt(0) instanceof AdManagerAdView);
        // The assertion right after the click does not wait, so onClickAd must be reached
        // synchronously.
        wrapper.getChildAt(0).performClick();
        assertEquals(List.of("load AdManager", "click"), results);
        banner.onPause();

        assertEquals(List.of("banner fail", "banner req", "banner load", "banner click"), logs("zone-2", 4));
        // The first captured request must carry the zone id and the country US.
        Map<String, String> request = server.requests().get(0);
        assertEquals("zone-2", request.get("zoneid"));
        assertEquals("US", request.get("country"));
        // The first recorded event must carry, as its realzoneid, the areaidx value given in the
        // zone's rows.
        assertEquals("77", server.events().get(0).get("realzoneid"));

        // resuming after the pause starts a new round at once
        banner.onResume();
        // The expected total is two captured requests: the first round's and the one the resume
        // starts.
        await(() -> server.requests().size() == 2);
        banner.onPause();
    }

    /** A round with no fill shows the house image; an unknown zone fails. */
    @Test
    public void failedRoundsFallBackToTheHouseImageOrFail() throws Exception {
        // This zone has one AdMob row with an empty code and no price. The expected logs are a
        // fail, a noshow and then the house entry, with no request logged.
        server.putZone("zone-1", null, "{'adtype':'" + ADMOB + "','adcode':'','order':1}");
        BaseAdView house = banner("zone-1");
        house.setHouseImg(android.R.drawable.ic_menu_gallery);
        house.onceLoad();
        await(() -> !results.isEmpty());
        assertEquals(List.of("load HouseAd"), results);
        // The fallback puts an ImageView inside the same wrapper the network ads use.
        assertTrue(((ViewGroup) house.getChildAt(0)).getChildAt(0) instanceof ImageView);
        assertEquals(List.of("banner fail", "banner noshow", "banner house"), logs("zone-1", 3));

        // This banner has no house image set, so the unknown zone ends in onFailedAd as the second
        // result.
        banner("no-such-zone").onceLoad();
        await(() -> results.size() == 2);
        assertEquals("failed", results.get(1));
    }

    /** A cross-call entry goes to the host, whose result ends the round either way. */
    @Test
    public void crossCallEntryIsHandedToTheHost() throws Exception {
        // No zone-x rows are put on the server; instead, the round is driven by feeding
        // executeDataTask a reply directly.
        BaseAdView banner = banner("zone-x");
        List<AdEntry> called = new ArrayList<>();
        banner.setCrossCallListener(called::add);
        AdEntry host = new AdEntry("zone-x");
        // The cuid set on the host entry must reappear on the entry handed to the cross-call
        // listener.
        host.setCuid("player-7");
        host.setObhversion("3.1");
        JSONObject data = new JSONObject("{'command':'ok','ads':{'0':{'adtype':'" + CROSS_CALL + "','adcode':'ca-1','order':1}}}");

        banner.executeDataTask(host, data);
        await(() -> called.size() == 1);
        AdEntry entry = called.get(0);
        assertTrue(entry.isCrossCall());
        assertEquals("player-7", entry.getCuid());
        // The test plays the host and reports back with the load log type's name, which ends the
        // round as a CrossCall load.
        banner.processCallResult(ADS.LOGTYPE.TYPE_LOAD.getName(), entry);
        assertEquals(List.of("load CrossCall"), results);

        banner.executeDataTask(host, data);
        await(() -> called.size() == 2);
        // Any other result string, here no_fill, ends the round in onFailedAd; the same string is
        // logged as "banner no_fill" before "banner noshow".
        banner.processCallResult("no_fill", called.get(1));
        assertEquals(List.of("load CrossCall", "failed"), results);
        assertEquals(List.of("banner load", "banner no_fill", "banner noshow"), logs("zone-x", 3));
    }
}
