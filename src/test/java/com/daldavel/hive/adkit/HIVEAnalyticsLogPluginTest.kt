/*
 * Checks that one ad-watch log from HIVEAnalyticsLogPlugin reaches the test server's analytics
 * endpoint with its fields. It also checks that a non-JSON extra-info string does not replace the
 * JSON one set before it.
 */
package com.daldavel.hive.adkit

import com.galvivo.standin.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HIVEAnalyticsLogPluginTest {
    private val server = PlatformServer().start()

    @After fun stop() = server.stop()

    /**
     * Polls up to 500 times at 10 ms, about five seconds. On timeout it returns quietly, so the
     * later single() call is what fails.
     */
    private fun awaitLogs(n: Int) {
        repeat(500) { if (server.analyticsLogs.size >= n) return; Thread.sleep(10) }
    }

    @Test fun adLogReachesTheAnalyticsServerWithTheExtraInfo() {
        HIVEAnalyticsLogPlugin.SetAdditionalInfo("""{"stage":3}""")
        HIVEAnalyticsLogPlugin.SetAdditionalInfo("not json")
        val key = HIVEAnalyticsLogPlugin.CreateUniqueSessionKey()
        HIVEAnalyticsLogPlugin.AdLog("reward", "unit-1", key, "admob", "shop", "gold", 1.5)
        awaitLogs(1)
        val log = server.analyticsLogs.single()
        assertEquals("hive_ad_watch_log", log.getString("category"))
        assertEquals("reward", log.getString("eventType"))
        assertEquals("unit-1", log.getString("adUnitId"))
        assertEquals(key, log.getString("uniqueSessionKey"))
        assertEquals(32, key.length)
        assertEquals("gold", log.getString("rewardType"))
        assertEquals(1.5, log.getDouble("rewardAmount"), 0.0)
        assertEquals(3, log.getJSONObject("extraLogBody").getInt("stage"))
        assertTrue(log.has("adSource"))
    }
}
