package com.galvivo.auth

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.Auth
import com.galvivo.Auth.LoginType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standin.PlatformServer
import com.galvivo.standin.authV1
import com.galvivo.ui.HiveUiActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.util.Locale
import android.os.Looper.getMainLooper

/** Drives Auth v1 as a game does, against the platform server stand-in; AuthImpl's state is reset per test. */
@RunWith(RobolectricTestRunner::class)
abstract class AuthTestBase {
    /**
     * The server starts when the test instance is built, and stop shuts it down after each test.
     */
    protected val server = PlatformServer().start()
    protected lateinit var activity: Activity

    /**
     * Holds the four arguments of one AuthLoginListener callback, so login can return them
     * together.
     */
    class Login(val result: ResultAPI, val type: LoginType?, val current: Auth.Account?, val used: Auth.Account?)

    @Before fun reset() {
        Locale.setDefault(Locale.US)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.recentActivity = activity
        Property.INSTANCE.reload()
        /**
         * These flags are cleared by hand because they live on AuthImpl itself rather than on an
         * instance. isEmergencyMode is private, so it is reached by reflection, and
         * setBoolean(null, ...) only works on a static field.
         */
        AuthImpl.memoryReset()
        AuthImpl.isInitialize = false
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false
        AuthImpl.isInProgressTerms = false
        AuthImpl::class.java.getDeclaredField("isEmergencyMode").apply { isAccessible = true }.setBoolean(null, false)
        ConfigurationImpl.hiveCountry = null
        HiveLifecycle.isStandAlone = true
    }

    @After fun stop() = server.stop()

    /**
     * Null means "no answer yet". Each of up to 500 rounds runs the main looper's queued work,
     * returns the first non-null value, and otherwise sleeps 10 ms, so a callback gets roughly
     * five seconds. A listener that answers with null can never be awaited.
     */
    protected fun <T> await(value: () -> T?): T {
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        // fail throws, but Kotlin sees it as returning normally, so this throw gives the function
        // its non-null result type.
        fail("no answer")
        throw AssertionError()
    }

    protected fun initialize(v1: Boolean = false): Pair<ResultAPI, Auth.AuthInitResult?> {
        var answer: Pair<ResultAPI, Auth.AuthInitResult?>? = null
        // The listener only records the answer; initialize returns once await sees it set.
        val listener = Auth.AuthInitializeListener { r, i -> answer = r to i }
        // With v1 set, initializeV1 runs for the REAL zone; otherwise initializeV4 runs.
        if (v1) AuthImpl.initializeV1(com.prilerex.hivecore.Configuration.ZoneType.REAL, listener, null)
        else AuthImpl.initializeV4(listener, null)
        return await { answer }
    }

    protected fun login(call: (Auth.AuthLoginListener) -> Unit): Login {
        var answer: Login? = null
        // call receives the listener and may drive screens before returning, as accountLogin does;
        // await only starts afterwards.
        call { r, t, c, u -> answer = Login(r, t, c, u) }
        return await { answer }
    }

    protected fun logout(call: (Auth.AuthLogoutListener) -> Unit): ResultAPI {
        var answer: ResultAPI? = null
        call { answer = it }
        return await { answer }
    }

    /** The platform screen just started: its host and its web view. */
    protected fun host(): ActivityController<HiveUiActivity> =
        Robolectric.buildActivity(HiveUiActivity::class.java, await { shadowOf(activity.application).nextStartedActivity }).setup()

    /**
     * The WebView is taken as the first child of the screen's content view, and the cast fails if
     * the screen put anything else there.
     */
    protected fun screen(): Pair<ActivityController<HiveUiActivity>, WebView> =
        host().let { it to it.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView }

    /**
     * Fetches the last loaded URL again with a plain HTTP GET, so the text is whatever the server
     * serves for that URL.
     */
    protected fun WebView.page() = URL(shadowOf(this).lastLoadedUrl).readText()

    /** Fills the page's form: its hidden fields plus [field] = [value]; the answer page. */
    protected fun submit(page: String, field: String, value: String): String {
        // Takes the first action attribute and every hidden input, URL-encoding only the hidden
        // values. Example: action="/in" plus a hidden token "a b", with field name and value Kim,
        // gives server.url + "/in?token=a+b&name=Kim".
        val action = Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val hidden = Regex("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").findAll(page)
            .joinToString("") { "${it.groupValues[1]}=${java.net.URLEncoder.encode(it.groupValues[2], "UTF-8")}&" }
        return URL("${server.url}$action?$hidden$field=$value").readText()
    }

    protected fun links(page: String) = Regex("href=\"(hive://[^\"]+)\"").findAll(page).map { it.groupValues[1] }.toList()

    /**
     * The String form of shouldOverrideUrlLoading is deprecated, hence the suppression. The
     * assertion fails unless the client claims the link.
     */
    @Suppress("DEPRECATION")
    protected fun WebView.click(link: String) = assertTrue(shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, link))

    /** login(ACCOUNT) through the member sign-in page as [name]. */
    protected fun accountLogin(name: String) = login {
        AuthImpl.login(LoginType.ACCOUNT, it)
        val web = screen().second
        web.click(links(submit(web.page(), "name", name)).single())
    }

    protected fun assertResult(base: Int, code: Code, result: ResultAPI) {
        // The message carries the whole result, so a wrong base code shows what actually came
        // back.
        assertEquals("$result", base, result.baseCode)
        assertEquals(code, result.code)
    }
}
