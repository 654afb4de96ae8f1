package com.galvivo.auth

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl.Agreement
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

// The web screens of Auth v1, hosted by HiveUiActivity: pages of the platform server whose links of
// the `hive` scheme hand the screen's answer back to the SDK.

/**
 * Loads [url] in a web view; a `hive:` link closes the screen with [onScheme], closing it otherwise
 * (the back key) is [onClosed]. Each screen answers once.
 */
abstract class AuthWebLifecycle(private val url: String) : OnActivityLifecycle() {
    private var answered = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        val web = WebView(activity)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme != SCHEME) return false
                LoggerImpl.d(Auth.TAG, "[AuthWebLifecycle] scheme: $url")
                if (!answered) {
                    answered = true
                    activity.finish()
                    onScheme(uri)
                }
                return true
            }
        }
        activity.setContentView(web)
        web.loadUrl(url)
    }

    override fun onDestroy(activity: Activity) {
        if (!answered) {
            answered = true
            onClosed()
        }
    }

    protected abstract fun onScheme(uri: Uri)
    protected abstract fun onClosed()

    companion object {
        const val SCHEME = "hive"

        /** The query parameters of a `hive:` link, as a flat JSON object. */
        fun queryOf(uri: Uri) = JSONObject().apply { uri.queryParameterNames.forEach { put(it, uri.getQueryParameter(it)) } }
    }
}

/**
 * The agreement page (or, for the SMS consent alone, the ex page). Its link carries the consent
 * (`agreement=` or `agreement_ex=`), kept as the agreement's parameter and scheme for
 * [AuthImpl.onAgreementUiResult]; closing the page (the back key) is no consent: the agreement failed.
 */
open class AgreementUiLifecycle(private val validAgreements: ArrayList<Agreement>) :
    AuthWebLifecycle(validAgreements[0].url.takeUnless { it.isNullOrBlank() } ?: validAgreements[0].agreementExUrl ?: "") {
    override fun onScheme(uri: Uri) {
        val agreement = validAgreements[0]
        agreement.parameter = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
        agreement.scheme = uri.toString()
        AuthImpl.onAgreementUiResult(validAgreements)
    }

    override fun onClosed() {
        AuthImpl.getInternalAfterAgreementListener()?.onFinish(AuthImpl.USER_AGREE_SUCCESS, false)
    }
}

/**
 * The v1-style agreement screen (config `authV1Agreement`), an Activity of its own, started with the
 * extras `agreement_version`, `url`, `agreement_ex_url`. Consent goes on as the agreement UI's does
 * and tells the user-agree listener; leaving without consent reports the agreement failed.
 */
class UserAgreeDialog : Activity() {
    private var screen: AgreementUiLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val agreement = Agreement("", ConfigurationImpl.hiveCountry, true, Agreement.ViewMode.REQUIRE, "terms",
            intent.getStringExtra("url"), "", intent.getIntExtra("agreement_version", 0), null, null, intent.getStringExtra("agreement_ex_url"))
        screen = object : AgreementUiLifecycle(arrayListOf(agreement)) {
            override fun onScheme(uri: Uri) {
                AuthImpl.getUserAgreeListener()?.onUserAgreeResult(AuthImpl.USER_AGREE_PRIVACY_SUCCESS)
                super.onScheme(uri)
            }
        }.also { it.onCreate(this, savedInstanceState) }
    }

    override fun onDestroy() {
        screen?.onDestroy(this)
        super.onDestroy()
    }
}

/** The member sign-in page; its `hive://login` link carries the server's sign-in answer. */
class AccountLoginLifecycle(private val apiName: String, private val listener: Auth.AuthLoginListener) :
    AuthWebLifecycle(AuthNetwork.pageUrl("account/page")) {
    override fun onScheme(uri: Uri) = finishLogin(ResultAPI(), queryOf(uri), Auth.LoginType.ACCOUNT, apiName, listener)

    override fun onClosed() = finishLogin(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthCanceled, "account login closed"),
        JSONObject(), Auth.LoginType.ACCOUNT, apiName, listener)
}

/** The terms page; it answers when it closes, by its link or the back key. */
class TermsLifecycle(reviewUrl: String, private val listener: Auth.AuthShowTermsListener, private val apiName: String) : AuthWebLifecycle(reviewUrl) {
    override fun onScheme(uri: Uri) = onClosed()

    override fun onClosed() {
        AuthImpl.isInProgressTerms = false
        postMain {
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "${ResultAPI()}")
            listener.onAuthShowTerms(ResultAPI())
        }
    }
}

/** The adult confirmation page of the signed-in user; its link says `confirmed=1` or not. */
class AdultConfirmLifecycle(private val apiName: String, private val listener: Auth.AuthAdultConfirmListener) :
    AuthWebLifecycle(AuthNetwork.pageUrl("adult/page")) {
    override fun onScheme(uri: Uri) = answer(if (uri.getQueryParameter("confirmed") == "1") ResultAPI()
        else ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthCanceled, "not confirmed as an adult"))

    override fun onClosed() = answer(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthCanceled, "adult confirm closed"))

    private fun answer(result: ResultAPI) = postMain {
        LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$result")
        listener.onAuthAdultConfirm(result)
    }
}
