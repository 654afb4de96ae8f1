package com.prilatec.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.prilatec.standin.AdServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The ad server stand-in, an Activity, and a record of listener calls for the ad format tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    protected static final String ADMOB = "ce56da00-1a18-11e9-9ed2-02c31b446301";
    protected static final String CROSS_CALL = "e2678be7-2fbf-11ec-8e02-021baddf8c08";
    protected static final String VUNGLE = "1e1947d2-eff2-11e9-9e1d-02c31b446301";
    protected static final String AD_MANAGER = "41350b05-4415-44b2-8e17-b5fe52d1bd6e";

    protected AdServer server;
    protected Activity activity;
    protected final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = AdServer.start();
        System.setProperty("prilatec.ad.server", server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        System.clearProperty("prilatec.ad.server");
        server.close();
    }

    /** A listener that records each call as "method" or "method firstArg". */
    protected <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(this, a);
            results.add(m.getName() + (a == null ? "" : " " + a[0]));
            return null;
        }));
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected void awaitResults(int count) throws InterruptedException {
        await(() -> results.size() >= count);
    }

    /** The events logged for zone ("<ad type> <log type>"), once there are count of them. */
    protected List<String> logs(String zone, int count) throws InterruptedException {
        await(() -> logsNow(zone).size() >= count);
        return logsNow(zone);
    }

    private List<String> logsNow(String zone) {
        return server.events().stream().filter(e -> zone.equals(e.get("zoneid")))
                .map(e -> e.get("ad") + " " + e.get("log")).collect(Collectors.toList());
    }

    protected static String row(String adtype, String adcode, int order, String price) {
        return "{'adtype':'" + adtype + "','adcode':'" + adcode + "','order':" + order + ",'adv_price':'" + price + "','areaidx':'a" + order + "'}";
    }

    /** Makes an app-open ad's load (its loadTime) a second over the three hours after which it expires. */
    protected static void loadedOverThreeHoursAgo(Object appOpen) throws ReflectiveOperationException {
        Field loadTime = appOpen.getClass().getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        loadTime.setLong(appOpen, System.currentTimeMillis() - 3 * 3600_000L - 1000);
    }

    /** A zone whose best-priced AdMob unit is blank (no fill) and whose next one fills. */
    protected void putFailThenFill(String zone) throws JSONException {
        server.putZone(zone, "{}", row(ADMOB, "ca-app/2", 2, "1.0"), row(ADMOB, "", 1, "2.5"));
    }
}
