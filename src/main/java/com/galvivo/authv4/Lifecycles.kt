package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.HiveGraph
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.prilerex.hiveprotocol.UrlManager

// The web screens of Auth v4, hosted by HiveUiActivity. Each loads the platform's page
// full screen (POSTing its post data, if any). The page answers with `hiveauth://` links: `close`
// closes the screen; the others are the screen's answer (a provider, a player, a confirmation) and
// close it too. When the host goes, the screen reports once.

/** The page of the screens whose callers build no post data: the device, the player and HiveGraph's default data. */
private fun playerPostData(player: AuthV4.PlayerInfo?, vararg extra: Pair<String, String>): String =
    AuthV4Network.playerBody(player).apply { (HiveGraph.defaultData + extra).forEach { (k, v) -> put(k, v) } }.toString()

private fun canceled(apiName: String) = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[$apiName] closed")

/** A platform page at [url] with [postData] on the host. */
internal abstract class AuthV4WebLifecycle(private val url: String, private val postData: String) : OnActivityLifecycle() {
    private var ui: HiveUi? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        LoggerImpl.d(AuthV4.TAG, "[${javaClass.simpleName}] $url")
        val client = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                if (scheme.scheme != "hiveauth") return super.schemeEvent(view, scheme)
                if (scheme.host == "close" || onAnswer(scheme)) ui?.close()
                return true
            }
        }
        ui = HiveUi(activity, HiveFullscreenViewData(url, postData, client, WebChromeClient()))
            .addOnClosedListener { activity.finish() }.also { it.show() }
    }

    override fun onDestroy(activity: Activity) {
        ui?.close()
        onClosed()
    }

    /** A `hiveauth://` link other than `close`; true when it answers the screen, which then closes. */
    open fun onAnswer(scheme: Scheme): Boolean = false

    /** The screen closed: reports it. */
    abstract fun onClosed()

    protected fun report(apiName: String, result: ResultAPI, call: (ResultAPI) -> Unit) {
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, "$result")
            call(result)
        }
    }
}

/** The sign-in page; [postData] is the device's JSON the page is loaded with. The chosen provider signs in. */
internal class ShowSignInLifecycle(postData: String, val apiName: String, val listener: AuthV4.AuthV4SignInListener) :
    AuthV4WebLifecycle(UrlManager.AuthV4Web.signIn, postData) {
    private var chosen: AuthV4.ProviderType? = null
    private var token: String? = null

    /** `signin?provider=<type>[&token=<the page's reCAPTCHA token>]` */
    override fun onAnswer(scheme: Scheme): Boolean {
        if (scheme.host != "signin") return false
        chosen = AuthV4.ProviderType.getProviderType(scheme.parameter["provider"] as String?)
        token = scheme.parameter["token"] as String?
        return true
    }

    override fun onClosed() {
        // showSignIn held the sign flag for the page; the sign-in takes it again.
        AuthV4Impl.isInProgressSign = false
        chosen?.let { AuthV4Impl.signIn(it, token, listener) } ?: AuthV4Impl.onSignInFinish(canceled(apiName), null, apiName, listener)
    }
}

/** The page to choose between the signed-in player and the conflicting one (of [providerType]); the choice goes to selectConflict. */
internal class ShowConflictLifecycle(postData: String, val providerType: AuthV4.ProviderType, val listener: AuthV4.AuthV4SignInListener, val apiName: String) :
    AuthV4WebLifecycle("${UrlManager.AuthV4Web.conflict}?provider_type=${providerType.value}", postData) {
    private var selected: Long? = null

    /** `select?player_id=<id>` */
    override fun onAnswer(scheme: Scheme) =
        (scheme.host == "select").also { if (it) selected = (scheme.parameter["player_id"] as String?)?.toLongOrNull() }

    override fun onClosed() {
        AuthV4Impl.isInProgressSign = false
        selected?.let { AuthV4Impl.selectConflict(it, listener) } ?: AuthV4Impl.onSignInFinish(canceled(apiName), null, apiName, listener)
    }
}

/** A player's profile page: [targetPlayerId]'s, seen by the signed-in [playerInfo]. */
internal class ShowProfileLifecycle(val targetPlayerId: Long, postData: String, val playerInfo: AuthV4.PlayerInfo, val apiName: String, val listener: AuthV4.AuthV4ShowProfileListener) :
    AuthV4WebLifecycle("${UrlManager.AuthV4Web.profile}?target_player_id=$targetPlayerId", postData) {
    override fun onClosed() = report(apiName, ResultAPI()) { listener.onAuthV4ShowProfile(it) }
}

/** The customer inquiry page. */
internal class InquiryLifecycle(val apiName: String, val listener: AuthV4.AuthV4ShowInquiryListener) :
    AuthV4WebLifecycle(UrlManager.AuthV4Web.inquiry, playerPostData(AuthV4Impl.playerInfo)) {
    override fun onClosed() = report(apiName, ResultAPI()) { listener.onAuthV4ShowInquiry(it) }
}

/** The user's own inquiries. */
internal class MyInquiryLifecycle(val apiName: String, val listener: AuthV4.AuthV4ShowMyInquiryListener) :
    AuthV4WebLifecycle(UrlManager.AuthV4Web.myInquiry, playerPostData(AuthV4Impl.playerInfo)) {
    override fun onClosed() = report(apiName, ResultAPI()) { listener.onAuthV4ShowMyInquiry(it) }
}

/** The chatbot inquiry page, given the game's [additionalInfo]. */
internal class ChatbotInquiryLifecycle(val additionalInfo: String, val apiName: String, val listener: AuthV4.AuthV4ShowChatbotInquiryListener) :
    AuthV4WebLifecycle(UrlManager.AuthV4Web.chatbot, playerPostData(AuthV4Impl.playerInfo, "additional_info" to additionalInfo)) {
    override fun onClosed() = report(apiName, ResultAPI()) { listener.onAuthV4ShowChatbotInquiry(it) }
}

/** The terms page at [reviewUrl] (the platform's terms page without one). */
internal class TermsLifecycle(val reviewUrl: String, val listener: AuthV4.AuthV4ShowTermsListener, val apiName: String) :
    AuthV4WebLifecycle(reviewUrl.ifBlank { UrlManager.AuthV4Web.terms }, "") {
    override fun onClosed() {
        AuthV4Impl.isInProgressTerms = false
        report(apiName, ResultAPI()) { listener.onAuthV4ShowTerms(it) }
    }
}

/** The adult confirmation page; its `adultconfirm` link confirms, closing it otherwise cancels. */
internal class AdultConfirmLifecycle(val playerInfo: AuthV4.PlayerInfo, val apiName: String, val listener: AuthV4.AuthV4AdultConfirmListener) :
    AuthV4WebLifecycle(UrlManager.AuthV4Web.adultConfirm, playerPostData(playerInfo)) {
    private var confirmed = false

    override fun onAnswer(scheme: Scheme) = (scheme.host == "adultconfirm").also { confirmed = it }

    override fun onClosed() = report(apiName, if (confirmed) ResultAPI() else canceled(apiName)) { listener.onAuthV4AdultConfirm(it) }
}

/** The account's device management page; [postData] names the account and this device. */
internal class DeviceManagementLifecycle(postData: String, val callback: (ResultAPI) -> Unit) :
    AuthV4WebLifecycle(UrlManager.AuthV4Web.devices, postData) {
    override fun onClosed() = report("showDeviceManagement", ResultAPI(), callback)
}
