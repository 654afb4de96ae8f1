/*
 * Tests the native ad against the game's own layout in three cases: an AdMob fill into the game's
 * views with a click, a reload after a pause midway through a waterfall, and the house-ad
 * fallback. nativeAd() builds the view for a zone, binds the layout's view ids, records load,
 * failure and click as strings in the shared results list, and makes the view the activity's
 * content. The getters then return the bound views, and their text and drawables tell which source
 * filled them.
 */
package com.prilatec.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.prilatec.sdk.AdTestBase;
import com.prilerex.hivecore.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class BaseNativeAdTest extends AdTestBase {
    static final String PANGLE = "640ab9f2-d8b8-11eb-8e02-021baddf8c08";

    /** A game's native ad in its own layout (example_native_ad), as the example sets it up. */
    private BaseNativeAd nativeAd(String zone) {
        BaseNativeAd ad = new BaseNativeAd(activity);
        ad.setAdInfo(zone);
        // The five ids come from the example layout in this order: main image, icon, body, title,
        // call to action.
        ad.setViewForInteraction(R.layout.example_native_ad, R.id.example_native_main, R.id.example_native_icon,
                R.id.example_native_body, R.id.example_native_title, R.id.example_native_action);
        ad.setNativeListener(new NativeListener() {
            public void onLoadAd() { results.add("load"); }
            public void onFailedAd() { results.add("failed"); }
            public void onClickAd() { results.add("click"); }
        });
        // Attaching the view to the activity is what lets isShown() return true in the checks,
        // since it needs the view attached and its ancestors visible.
        activity.setContentView(ad);
        return ad;
    }

    /** The best-priced row's adapter (Pangle) is absent, AdMob fills the game's views; a click is reported. */
    @Test
    public void nativeAdFillsTheGameLayout() throws Exception {
        // The Pangle row has the best price (9.0) and order 1. Even so, the expected logs open
        // with a fail, followed by the AdMob row's request, load and click.
        server.putZone("n-1", "{}",
                "{'adtype':'" + ADMOB + "','adcode':'ca-native-1','order':2,'adv_price':'2.0'}",
                "{'adtype':'" + PANGLE + "','adcode':'p-1','order':1,'adv_price':'9.0'}");
        BaseNativeAd ad = nativeAd("n-1");
        ad.load();
        await(() -> !results.isEmpty());

        assertEquals(List.of("load"), results);
        // The texts contain the ad code ca-native-1, which is how the test tells that the AdMob
        // row filled.
        assertEquals("Ad ca-native-1", ad.getTitleText().getText().toString());
        assertEquals("Sponsored by ad unit ca-native-1", ad.getBodyText().getText().toString());
        assertEquals("Open ca-native-1", ad.getAdCallToAction().getText().toString());
        assertNotNull(ad.getIconImage().getDrawable());
        assertNotNull(ad.getMainImage().getDrawable());
        // The filled container must become the native view's first child and be visible.
        assertSame(ad.getNativeAdContainer(), ad.getChildAt(0));
        assertEquals(View.VISIBLE, ad.getNativeAdContainer().getVisibility());
        assertTrue(ad.getTitleText().isShown());

        ad.getAdCallToAction().performClick();
        assertEquals(List.of("load", "click"), results);
        assertEquals(List.of("native fail", "native req", "native load", "native click"), logs("n-1", 4));
        ad.onPause();
    }

    /** A pause midway through a waterfall, then a resume: the reload starts at the new list's head. */
    @Test
    public void resumeAfterAPauseMidWaterfallLoadsAgain() throws Exception {
        // The first row's blank code fails; the second row (ca-native-3) would fill if the
        // waterfall went on.
        server.putZone("n-3", "{}", "{'adtype':'" + ADMOB + "','adcode':' ','order':1,'adv_price':'3.0'}",
                "{'adtype':'" + ADMOB + "','adcode':'ca-native-3','order':2,'adv_price':'1.0'}");
        BaseNativeAd ad = nativeAd("n-3");
        ad.load();
        // The private failure counter marks the moment the first row has failed.
        Field fails = BaseNativeAd.class.getDeclaredField("nFailCount");
        fails.setAccessible(true);
        // Runs the main looper one task at a time with 10 ms sleeps until a failure is counted,
        // giving up after 500 tries, which is about 5 seconds.
        for (int i = 0; i < 500 && fails.getInt(ad) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The ad is paused after the first failure, and the zone is then replaced by a single
        // ca-native-4 row.
        ad.onPause();
        server.putZone("n-3", "{}", "{'adtype':'" + ADMOB + "','adcode':'ca-native-4','order':1,'adv_price':'1.0'}");
        ad.onResume();
        await(() -> !results.isEmpty());
        assertEquals(List.of("load"), results);
        // The title reads ca-native-4, not ca-native-3, so the resumed load fetched the new list
        // instead of going on to the old list's second row.
        assertEquals("Ad ca-native-4", ad.getTitleText().getText().toString());
    }

    /** No network fills: the house ad is shown in the game's layout; an unknown zone fails, or shows the house ad. */
    @Test
    public void nothingFillsFallsBackToTheHouseAd() throws Exception {
        // Worked trace of the expected logs: the AdMob row's blank code fails without a request,
        // and the Ad Manager row's empty code logs a request and then a fail. The round ends with
        // noshow and house.
        server.putZone("n-2", null,
                "{'adtype':'" + ADMOB + "','adcode':' ','order':1,'adv_price':'3.0'}",
                "{'adtype':'" + AD_MANAGER + "','adcode':'','order':2,'adv_price':'1.0'}");
        BaseNativeAd ad = nativeAd("n-2");
        // The house texts and drawables replace the network content in the same game layout.
        ad.setHouseTitleText("Our next game");
        ad.setHouseBodyText("Play it now");
        ad.setHouseIconImage(android.R.drawable.ic_menu_gallery);
        ad.setHouseMainImage(android.R.drawable.ic_menu_camera);
        ad.setHouseAdCallToActionText("Install");
        ad.load();
        await(() -> !results.isEmpty());

        assertEquals(List.of("load"), results);
        assertEquals("Our next game", ad.getTitleText().getText().toString());
        assertEquals("Install", ad.getAdCallToAction().getText().toString());
        assertNotNull(ad.getMainImage().getDrawable());
        assertTrue(ad.getTitleText().isShown());
        assertEquals(List.of("native fail", "native req", "native fail", "native noshow", "native house"), logs("n-2", 5));

        // This view has no house assets, so the unknown zone reports onFailedAd as result 2.
        nativeAd("no-zone").load();
        await(() -> results.size() == 2);
        assertEquals("failed", results.get(1));

        BaseNativeAd house = nativeAd("no-zone-2");
        // Only a house main image is set, yet the unknown zone now yields a load, and the only log
        // for the zone is "native house".
        house.setHouseMainImage(android.R.drawable.ic_menu_camera);
        house.load();
        await(() -> results.size() == 3);
        assertEquals("load", results.get(2));
        assertEquals(List.of("native house"), logs("no-zone-2", 1));
    }
}
