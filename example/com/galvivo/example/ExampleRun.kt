/*
 * Runs the example end to end on the JVM. It starts the platform and ad servers, points the ad SDK
 * at the ad server through a system property, and registers the two zones the Activity uses. It
 * then builds the Activity and pumps the main looper so callbacks can run. Finally it prints what
 * each server received, and the finally block stops both servers even if a step throws.
 */
package com.galvivo.example

import android.os.Looper
import com.galvivo.standin.PlatformServer
import com.prilatec.standin.AdServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in servers on 127.0.0.1, then the example Activity under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test fun run() {
        val platform = PlatformServer().start()
        val ads = AdServer.start()
        // This is set before the Activity is built, because the ads start loading from onCreate.
        System.setProperty("prilatec.ad.server", ads.baseUrl())
        // the banner zone: AdMob with no unit id fails, then Ad Manager fills
        ads.putZone(ExampleActivity.BANNER_ZONE, null,
            "{'adtype':'ce56da00-1a18-11e9-9ed2-02c31b446301','adcode':'','order':1,'adv_price':'2.0'}",
            "{'adtype':'41350b05-4415-44b2-8e17-b5fe52d1bd6e','adcode':'/42/banner','order':2,'adv_price':'1.0'}")
        ads.putZone(ExampleActivity.REWARD_ZONE, null,
            "{'adtype':'ce56da00-1a18-11e9-9ed2-02c31b446301','adcode':'','order':1,'adv_price':'2.0'}",
            "{'adtype':'ce56da00-1a18-11e9-9ed2-02c31b446301','adcode':'ca-app/reward','order':2,'adv_price':'1.0'}")
        try {
            Robolectric.buildActivity(ExampleActivity::class.java).setup()
            // 300 rounds of a 10 ms sleep and a main-looper idle allow about three seconds for
            // answers to reach their callbacks.
            repeat(300) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
            println("analytics server received: ${platform.analyticsLogs}")
            println("ad server received events: ${ads.events().map { it["log"] }}")
        } finally {
            platform.stop()
            ads.close()
        }
    }
}
