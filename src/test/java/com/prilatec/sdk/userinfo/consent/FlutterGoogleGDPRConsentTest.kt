/*
 * Drives the GDPR consent bridge's method channel as Dart would, using a BinaryMessenger that
 * records the calls sent back to Dart. call() sends one method, requires a reply, and idles the
 * main looper so posted callbacks arrive. It then returns the reply value along with the callbacks
 * sent since. The tests walk the consent status through requesting info, loading and showing the
 * form, and resetting, and check that failures reach Dart with their message and code.
 */
package com.prilatec.sdk.userinfo.consent

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterGoogleGDPRConsentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val dart = BinaryMessenger()
    private val channel = "com.bidmad.sdk.GoogleGDPR/Flutter"

    /**
     * JUnit makes a new instance for each test, so each test gets its own messenger and a freshly
     * registered bridge.
     */
    init {
        FlutterGoogleGDPRConsent(activity).initChannel(dart)
    }

    /** Dart calls [method], which must reply; returns the reply value and the calls sent back since. */
    private fun call(method: String, args: Map<String, Any>? = null): Pair<Any?, List<String>> {
        // Counting first means the result holds only the calls this method caused.
        val before = dart.sentToDart(channel).size
        val reply = dart.callFromDart(channel, method, args)
        assertTrue(method, reply.replied)
        val value = reply.value
        shadowOf(getMainLooper()).idle()
        // Each callback becomes method:arguments, so a callback with no arguments reads
        // "...:null".
        val back = dart.sentToDart(channel).drop(before).map { it.method + ":" + it.arguments }
        return value to back
    }

    @Test
    fun a10_consentFlowFromDart() {
        call("setListener")
        // With isTestEurope true, the status moves from 0 before the update to 2 after it, with a
        // form available.
        call("setDebug", mapOf("testDeviceId" to "TEST-DEVICE", "isTestEurope" to true))
        assertEquals(0, call("getConsentStatus").first)
        assertEquals(listOf("onConsentInfoUpdateSuccess:null"), call("requestConsentInfoUpdate").second)
        assertEquals(true, call("isConsentFormAvailable").first)
        assertEquals(2, call("getConsentStatus").first)
        assertEquals(listOf("onConsentFormLoadSuccess:null"), call("loadForm").second)
        // a dismissal at status 3 stores the SDK's consent flag (as refused)
        val consent = Consent(activity)
        assertFalse(consent.isConsentObtain())
        assertEquals(listOf("onConsentFormDismissed:FormError Instance is Null"), call("showForm").second)
        assertEquals(3, call("getConsentStatus").first)
        assertTrue(consent.isConsentObtain())
        // A second showForm is refused with code 3.
        assertEquals(listOf("onConsentFormDismissed:Error [Message : The consent form has already been shown][Code : 3]"),
            call("showForm").second)

        call("reset")
        assertEquals(0, call("getConsentStatus").first)
        assertEquals(false, call("isConsentFormAvailable").first)
        // This is called directly rather than through call(), because an unimplemented method
        // gives no reply value to check.
        assertTrue(dart.callFromDart(channel, "unknownMethod", null).notImplemented)
    }

    @Test
    fun failuresReachDartWithTheirError() {
        call("setListener")
        // With isTestEurope false, the update gives status 1, and loading a form then fails with
        // code 3.
        call("setDebug", mapOf("testDeviceId" to "TEST-DEVICE", "isTestEurope" to false))
        assertEquals(listOf("onConsentInfoUpdateSuccess:null"), call("requestConsentInfoUpdate").second)
        assertEquals(1, call("getConsentStatus").first)
        assertEquals(listOf("onConsentFormLoadFailure:Error [Message : No consent form is available][Code : 3]"),
            call("loadForm").second)

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network makes the next update report the no-connection error with
        // code 2.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(listOf("onConsentInfoUpdateFailure:Error [Message : No internet connection][Code : 2]"),
            call("requestConsentInfoUpdate").second)
    }
}
