/*
 * Tests AuthImpl's agreement handling. Initialization must fail on a missing or unreadable app
 * config file. processAgreement must decide correctly from an agreement answer and the saved
 * state. The v1 agreement screen must ask for SMS consent. A GameActivity whose application
 * context wraps the test's own lets each test change what the SDK reads from its XML config,
 * because every parser call is routed through a lambda.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.AuthV4Impl.Agreement
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standin.authV1
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hiveprotocol.activeuser.GetAgreement.GetAgreementResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParserException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class AuthAgreementTest : AuthTestBase() {
    /**
     * Its application context can be replaced after creation, which game() does to hand over a
     * context whose resources the test controls; null falls back to the real one.
     */
    class GameActivity : Activity() {
        var app: Context? = null
        override fun getApplicationContext(): Context = app ?: super.getApplicationContext()
    }

    /** The game, its app's config file read through [read] (a call on the shipped file's parser). */
    private fun game(read: (XmlResourceParser, Method, Array<Any?>?) -> Any? = { p, m, a -> m.invoke(p, *a.orEmpty()) }): GameActivity {
        // The activity is set up and recorded as HiveActivity.recentActivity before its context is
        // swapped.
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        HiveActivity.recentActivity = game
        val base = activity.applicationContext
        // Only getXml is intercepted. Each parser it returns is a proxy that passes every call,
        // with its method and arguments, to read. A test can therefore answer chosen calls itself
        // and forward the rest to the real parser, as the default read does.
        game.app = object : ContextWrapper(base) {
            val res = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
                override fun getXml(id: Int) = base.resources.getXml(id).let { p ->
                    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, a -> read(p, m, a) } as XmlResourceParser
                }
            }
            override fun getResources() = res
        }
        return game
    }

    @Test fun w1_missingOrBrokenConfigFileFailsInitialize() {
        // Throwing from next makes the file unreadable, and every other call answers null. The
        // second context reports another package name, so the file is looked up where there is
        // none.
        val game = game { _, m, _ -> if (m.name == "next") throw XmlPullParserException("broken") else null }
        val missing = object : ContextWrapper(activity.applicationContext) { override fun getPackageName() = "com.gamestudio.other" }
        // Each context in turn becomes the game's application context, and each must make
        // initialize fail with AuthInvalidConfigurationXml.
        for (context in listOf(missing, game.app)) {
            game.app = context
            assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidConfigurationXml, initialize().first)
        }
    }

    /**
     * Runs processAgreement on an answer built from json, with result_code defaulting to 0 when
     * absent, and returns what the listener got. The !! relies on the listener being called before
     * processAgreement returns.
     */
    private fun decide(json: JSONObject): Triple<Int, GetAgreementResponse, Boolean> {
        var answer: Triple<Int, GetAgreementResponse, Boolean>? = null
        AuthImpl.processAgreement(GetAgreementResponse(json.put("result_code", json.optInt("result_code"))), object : AuthImpl.ProcessAgreementListener {
            override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreementResponse, needToSave: Boolean) {
                answer = Triple(resultCode, responseGetAgreementData, needToSave)
            }
        })
        return answer!!
    }

    @Test fun agreementDecisionTable() {
        val show = JSONObject().put("agreement_show", 1).put("agreement_version", 4).put("agreement_url", "u")
        // With nothing saved yet, an answer offering version 4 is shown.
        assertEquals(AuthImpl.PROCESS_AGREEMENT_SHOW_AGREEMENT, decide(show).first)

        // checked before; the country's saved version decides, whatever the case of the country
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, """{"KR":{"version":3,"vid":[]}}""")
        ConfigurationImpl.hiveCountry = "kr"
        // The saved version 3 is older than the offered 4, so the agreement is shown again.
        assertEquals(AuthImpl.PROCESS_AGREEMENT_SHOW_AGREEMENT, decide(show).first)
        // An offer equal to the saved 3 is not shown, keeps version 3 and needs no save.
        assertEquals(Triple(AuthImpl.PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, 3, false),
            decide(JSONObject(show.toString()).put("agreement_version", 3)).let { Triple(it.first, it.second.agreement_version, it.third) })
        // Same version, but with the SMS consent to show: the screen is shown again, agreement_url
        // comes back empty, and the answer needs saving.
        val sms = decide(JSONObject(show.toString()).put("agreement_version", 3).put("agreement_ex_show", 1).put("agreement_ex_url", "ex"))
        assertEquals(Triple(AuthImpl.PROCESS_AGREEMENT_SHOW_AGREEMENT, "", true), Triple(sms.first, sms.second.agreement_url, sms.third))
        ConfigurationImpl.hiveCountry = "jp"
        // jp has no saved version, so nothing is shown, yet the answer must be saved.
        assertEquals(AuthImpl.PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT to true, decide(show).let { it.first to it.third })

        // nothing to show: push consent from the scheme, version 0; a failed answer does nothing
        val push = android.util.Base64.encodeToString("""{"item":{"push":true,"night_push":true}}""".toByteArray(), android.util.Base64.NO_WRAP)
        // The scheme carries the Base64 of the push consent JSON, URL-encoded because Base64 can
        // contain +, / and =.
        val none = decide(JSONObject().put("agreement_version", 5).put("agreement_scheme", "hive://agreement?agreement=" + java.net.URLEncoder.encode(push, "UTF-8")))
        assertEquals(Triple(AuthImpl.PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, 0, true), Triple(none.first, none.second.agreement_version, none.third))
        // The scheme's night_push item ends up stored as push.agree_night.
        assertEquals("true", Property.INSTANCE.getValue("push.agree_night"))
        assertEquals(AuthImpl.PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING, decide(JSONObject().put("result_code", 500)).first)
    }

    @Test fun v1AgreementScreenAsksForTheSmsConsent() {
        // The server is told to ask US devices for SMS consent, so the v1 answer for this device
        // asks for it.
        server.authV1.smsCountries += "US"
        // Any parser call whose second argument is authV1Agreement answers true, so an attribute
        // lookup of that name reads as true; every other call goes to the real parser.
        game { p, m, a -> if (a?.getOrNull(1) == "authV1Agreement") true else m.invoke(p, *a.orEmpty()) }
        val told = ArrayList<Int>()
        AuthImpl.setUserAgreeListener(object : AuthImpl.UserAgreeListener { override fun onUserAgreeResult(callbackMsg: Int) { told += callbackMsg } })
        var answer: ResultAPI? = null
        AuthImpl.initializeV1(ZoneType.SANDBOX, { r, _ -> answer = r }, null)
        // The agreement screen is only started as an intent on the application, so the test awaits
        // that intent and builds UserAgreeDialog from it, because Robolectric does not launch
        // started activities.
        val dialog = Robolectric.buildActivity(UserAgreeDialog::class.java, await { shadowOf(activity.application).nextStartedActivity }).setup()
        val web = dialog.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The page must offer exactly one link, the consent answer.
        val link = links(web.page()).single()
        web.click(link)
        assertTrue("${await { answer }}", answer!!.isSuccess)
        // Privacy success is reported before the overall user-agree success.
        assertEquals(listOf(AuthImpl.USER_AGREE_PRIVACY_SUCCESS, AuthImpl.USER_AGREE_SUCCESS), told)
        assertEquals("1", Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE))
        // The clicked link itself is stored as the SMS consent's scheme data.
        assertEquals(link, Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA))
    }
}
