package com.galvivo.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.repayment.Repayment
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import org.json.JSONObject

// The callbacks that join Auth v1's initialize chain and its login family (AuthImpl calls the
// steps; these pass the answers on). Network answers arrive on a worker thread.

internal fun postMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

private fun saveDid(json: JSONObject) = json.optString("did").takeIf { it.isNotEmpty() }?.let {
    Property.INSTANCE.setValue(AuthKeys.DID, it)
    Property.INSTANCE.writeProperties()
}

/** Wraps the game's initialize listener: initialize has ended, so it may run again; answers on the main thread. */
class InitializeCallback(private val apiName: String, private val listener: Auth.AuthInitializeListener?) : Auth.AuthInitializeListener {
    override fun onAuthInitialize(result: ResultAPI, initResult: Auth.AuthInitResult?) {
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false
        postMain {
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$result", initResult?.toString())
            listener?.onAuthInitialize(result, initResult)
        }
    }
}

/** The install referrer was reported: not again. */
object ReferrerCallback : AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) {
        if (!result.isSuccess) return
        Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
        Property.INSTANCE.writeProperties()
    }
}

/** The whitelist step is over (whatever its outcome): initialize goes on with the agreement. */
class WhitelistFinishCallback(private val initListener: AuthImpl.AuthInitListener?) : () -> Unit {
    override fun invoke() { initListener?.onFinish(0) }
}

/** The whitelist answered: initialize goes on in every outcome. */
class WhitelistDomainCallback(private val onFinish: () -> Unit) : AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) = onFinish()
}

/**
 * Initialize from the whitelist on: the agreement (decision table, then the screen or not), the
 * verifier, the promotion info and the login type; v1 and v4 differ in the last step only.
 */
abstract class AuthInitChain : AuthImpl.AuthInitListener {
    /** After the agreement: verifier, promotion, login type (or the exit when it was refused). */
    private val afterAgreement = object : AuthImpl.AfterAgreementListener {
        override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) =
            AuthImpl.onAgreementUIFinish(isAgreementSuccess, object : AuthImpl.AgreementUIFinishListener {
                override fun onFinish(resultCode: Int) {
                    if (resultCode == AuthImpl.ON_AGREEMENT_UI_FINISH_REQUEST_PROMOTION_DOWNLOAD_INFO) AuthImpl.requestPromotionDownloadInfo()
                    else loginTypeStep()
                }
            })
    }

    override fun onFinish(resultCode: Int) {
        // An agreement screen answered: consent marks the agreement checked (COMPLETED), then the
        // chain goes on as when nothing had to be shown.
        AuthImpl.setInternalAfterAgreementListener(object : AuthImpl.AfterAgreementListener {
            override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) =
                if (isAgreementSuccess) AuthImpl.withoutLocalAgreeShow(afterAgreement) else afterAgreement.onFinish(resultCode, false)
        })
        AuthImpl.requestGetAgreement(object : AuthImpl.GetAgreementListener {
            override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse) =
                AuthImpl.processAgreement(responseGetAgreementData, object : AuthImpl.ProcessAgreementListener {
                    override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean) =
                        when (resultCode) {
                            AuthImpl.PROCESS_AGREEMENT_SHOW_AGREEMENT -> AuthImpl.needAgreementShowing(responseGetAgreementData)
                            AuthImpl.PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT ->
                                AuthImpl.ignoreAgreementShowing(responseGetAgreementData, needToSave, afterAgreement)
                            else -> afterAgreement.onFinish(AuthImpl.USER_AGREE_SUCCESS, true)
                        }
                })
        })
    }

    protected abstract fun loginTypeStep()
}

/** `initializeV4`: the login type through [AuthImpl.pgsLoginProc]. */
class AuthInitListenerV4 : AuthInitChain() {
    override fun loginTypeStep() = AuthImpl.pgsLoginProc()
}

/** `initializeV1`: the login type through [AuthImpl.processLoginTypeForV1]; initialize ends as SDK v1. */
class AuthInitListenerV1 : AuthInitChain() {
    override fun loginTypeStep() = AuthImpl.processLoginTypeForV1(false, null, null, object : AuthImpl.PreLoginListener {
        override fun onPreLoginFinish(result: ResultAPI, jsonData: JSONObject) {
            if (!result.isSuccess) return AuthImpl.onInitializeFail(result)
            val authorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
            val loginType = Auth.LoginType.find(jsonData.optString("loginType")) ?: Auth.LoginType.GUEST
            AuthImpl.onInitializeSuccess(Auth.AuthInitResult(authorized, loginType, AuthImpl.getDID(), false, null, null), true)
        }
    })
}

/** The agreement answer: keeps the terms page and the country the server assigned, then decides. */
class GetAgreementCallback(private val listener: AuthImpl.GetAgreementListener) : AuthNetwork.Callback<GetAgreement.GetAgreementResponse> {
    override fun onResponse(result: ResultAPI, response: GetAgreement.GetAgreementResponse) {
        if (result.isSuccess) {
            response.agreement_review_url?.takeIf { it.isNotBlank() }?.let { Property.INSTANCE.setValue(AuthKeys.AGREEMENT_REVIEW_URL, it) }
            response.hive_country?.takeIf { it.isNotBlank() }?.let { ConfigurationImpl.hiveCountry = it }
        }
        listener.onFinish(response.errno, response)
    }
}

/** The verifier's go-ahead: first the promotion (download) info, then the login type. */
class AgreementVerifiedCallback(private val listener: AuthImpl.AgreementUIFinishListener?) {
    fun onVerified() {
        listener?.onFinish(AuthImpl.ON_AGREEMENT_UI_FINISH_REQUEST_PROMOTION_DOWNLOAD_INFO)
        listener?.onFinish(AuthImpl.ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC)
    }
}

/** Pre-login of a device with no session (so a GUEST one): the server issues (or confirms) the DID; initialize ends. */
class PreLoginCallback(
    private val authorized: Boolean, private val did: String?, private val isPGSLogin: Boolean,
    private val playerName: String?, private val playerId: String?,
) : AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) {
        if (!result.isSuccess) return AuthImpl.onInitializeFail(result)
        saveDid(response.json)
        AuthImpl.onInitializeSuccess(Auth.AuthInitResult(authorized, Auth.LoginType.GUEST, AuthImpl.getDID() ?: did, isPGSLogin, playerName, playerId))
    }
}

/** Pre-login for SDK v1 (a GUEST device): the DID is kept and the login facts go to [listener] as JSON. */
class PreLoginV1Callback(
    private val listener: AuthImpl.PreLoginListener, private val authorized: Boolean,
    private val guestToken: String?, private val accountToken: String?,
) : AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) {
        if (result.isSuccess) saveDid(response.json)
        LoggerImpl.d(Auth.TAG, "[PreLoginV1Callback] $result, authorized: $authorized")
        val json = JSONObject().put("vid", response.json.optString("vid")).put("uid", "").put("platform", "")
            .put("loginType", Auth.LoginType.GUEST.value)
            .put("guestSession", guestToken).put("authSession", accountToken)
        listener.onPreLoginFinish(result, json)
    }
}

/**
 * Ends a login with the server's answer: `vid`, `vid_type`, `session_key` (the device's user),
 * for a member also `uid`, `uid_session`; `login_type`; SELECT with `select_url` and `used_vid` when
 * the member already plays another user. Stores the keys, makes the account current and reports.
 */
internal fun finishLogin(result: ResultAPI, json: JSONObject, type: Auth.LoginType, apiName: String, listener: Auth.AuthLoginListener?) {
    val p = Property.INSTANCE
    AuthImpl.isLoginInProgress = false
    if (!result.isSuccess) {
        LoggerImpl.w(Auth.TAG, "[$apiName] login failed: $result")
        listener?.let { AuthImpl.onLoginFail(result, type, apiName, it) }
        return
    }
    saveDid(json)
    val loginType = Auth.LoginType.find(json.optString("login_type")) ?: type
    val uid = json.optString("uid")
    if (uid.isNotEmpty()) {
        p.setValue(SocialKeys.UID, uid)
        p.setValue(SocialKeys.UID_SESSION_TOKEN, json.optString("uid_session"))
        p.setValue(AuthKeys.IS_AUTHORIZED, "true")
    }
    if (loginType == Auth.LoginType.SELECT) {
        p.writeProperties()
        AuthImpl.recentSelectAccountUrl = json.optString("select_url")
        AuthImpl.loginType = loginType
        val current = Auth.Account(p.getValue(AuthKeys.GUEST_VID), uid, AuthImpl.getDID(), p.getValue(AuthKeys.GUEST_SESSION_KEY))
        AuthImpl.currentAccount = current
        return AuthImpl.onLoginFinish(result, loginType, current, Auth.Account(json.optString("used_vid"), uid, AuthImpl.getDID(), null), apiName, listener)
    }
    val vid = json.optString("vid")
    val session = json.optString("session_key")
    // The device's user: the one AUTO resumes.
    p.setValue(AuthKeys.GUEST_VID, vid)
    p.setValue(AuthKeys.GUEST_VID_TYPE, json.optString("vid_type"))
    p.setValue(AuthKeys.GUEST_SESSION_KEY, session)
    if (uid.isNotEmpty()) {
        p.setValue(AuthKeys.ACCOUNT_VID, vid)
        p.setValue(AuthKeys.ACCOUNT_VID_TYPE, json.optString("vid_type"))
        p.setValue(AuthKeys.ACCOUNT_SESSION_KEY, session)
    }
    p.writeProperties()
    val account = Auth.Account(vid, uid.ifEmpty { null }, AuthImpl.getDID(), session)
    AuthImpl.currentAccount = account
    AuthImpl.loginType = loginType
    val refund = if (json.optBoolean("refund")) ResultAPI(ResultAPI.Code.RefundUser, "refund user") else result
    AuthImpl.onLoginFinish(refund, loginType, account, null, apiName, listener)
}

/** Guest login: a new guest, or (AUTO) the stored user resumed with its session. */
class GuestLoginCallback(private val apiName: String, private val listener: Auth.AuthLoginListener) : AuthNetwork.Callback<HiveProtocol.Response> {
    private val type = if (Property.INSTANCE.getValue(AuthKeys.GUEST_VID).isNullOrBlank()) Auth.LoginType.GUEST else Auth.LoginType.AUTO

    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) = finishLogin(result, response.json, type, apiName, listener)
}

/** The selected user is now the member's and the device's; the selection is over. */
class UpdateCallback(private val apiName: String, private val listener: Auth.AuthLoginListener?) : AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) {
        if (result.isSuccess) AuthImpl.recentSelectAccountUrl = null
        finishLogin(result, response.json, Auth.LoginType.ACCOUNT, apiName, listener)
    }
}

/**
 * The member's profile is known: the selection page shows the current and the used user; the one
 * picked (`hive://select?vid=`) is bound through [AuthImpl.requestUpdate].
 */
class ProfileCallback(
    private val cur: Map<String, Any>, private val used: Map<String, Any>,
    private val apiName: String, private val listener: Auth.AuthLoginListener,
) : SocialHiveImpl.MyProfileListener {
    override fun onMyProfile(result: ResultAPI, profile: JSONObject?) {
        if (!result.isSuccess) return finishLogin(result, JSONObject(), Auth.LoginType.SELECT, apiName, listener)
        val query = JSONObject().put("current_vid", cur["vid"] ?: "").put("used_vid", used["vid"] ?: "").put("name", profile?.optString("name") ?: "")
        val url = (AuthImpl.recentSelectAccountUrl ?: "") + "?" + AuthNetwork.query(query)
        postMain {
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : AuthWebLifecycle(url) {
                override fun onScheme(uri: Uri) {
                    AuthImpl.isLoginInProgress = false
                    AuthImpl.requestUpdate(uri.getQueryParameter("vid") ?: "", listener, apiName)
                }

                override fun onClosed() = finishLogin(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthCanceled, "selection closed"),
                    JSONObject(), Auth.LoginType.SELECT, apiName, listener)
            })
        }
    }
}

/** Forgets the signed-in user: the stored ids and sessions and the one in memory. */
internal fun clearSignIn() {
    val p = Property.INSTANCE
    listOf(AuthKeys.GUEST_VID, AuthKeys.GUEST_VID_TYPE, AuthKeys.GUEST_SESSION_KEY, AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE,
        AuthKeys.ACCOUNT_SESSION_KEY, SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN).forEach { p.setValue(it, "") }
    p.removeValue(AuthKeys.IS_AUTHORIZED)
    p.writeProperties()
    AuthImpl.memoryReset()
}

/** The server ended the sessions (logout) or signed the user out of this device: the user is forgotten here too. */
class LogoutCallback(private val apiName: String, private val listener: Auth.AuthLogoutListener) : AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) {
        if (result.isSuccess) clearSignIn()
        AuthImpl.onLogoutFinish(result, apiName, listener)
    }
}

typealias SignOutCallback = LogoutCallback

/** `reset()` has no listener of the game: the result is only logged. */
class ResetLogoutCallback : Auth.AuthLogoutListener {
    override fun onAuthLogout(result: ResultAPI) = LoggerImpl.i(Auth.TAG, "[reset] logout: $result")
}

/** The agreement was logged for [AuthImpl.loginedVid]: not again for this country's version. */
object AgreementLogCallback : AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) {
        if (result.isSuccess) AuthImpl.setAgreementVidInfo(AuthImpl.loginedVid)
    }
}

/** The repayment screen closed: the login result goes to the game with the account signed in. */
class RepaymentCallback(private val loginType: Auth.LoginType?, private val listener: Auth.AuthLoginListener?) : Repayment.RepaymentListener {
    override fun onRepaymentFinish(result: ResultAPI) = postMain {
        listener?.onAuthLogin(result, loginType, AuthImpl.currentAccount, null)
    }
}

/**
 * The maintenance notices (`notices`): shown one after the other when asked (and notices are
 * allowed, [AuthImpl.showsNoticePopup]), and given to the listener.
 */
class MaintenanceCallback(private val isShow: Boolean, private val apiName: String, private val listener: Auth.AuthMaintenanceListener) :
    AuthNetwork.Callback<HiveProtocol.Response> {
    override fun onResponse(result: ResultAPI, response: HiveProtocol.Response) {
        val list = ArrayList<Auth.AuthMaintenanceInfo>()
        response.json.optJSONArray("notices")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { n ->
                val action = Auth.AuthMaintenanceActionType.values().firstOrNull { it.name == n.optString("action").uppercase() }
                    ?: Auth.AuthMaintenanceActionType.EXIT
                list.add(AuthImpl.AuthMaintenanceInfoInternal(n.optString("title"), n.optString("message"), n.optString("html_message"),
                    n.optString("button"), action, n.optString("url"), n.optInt("remaining_time"), n.optString("customer_button"),
                    n.optString("customer_link")))
            }
        }
        postMain {
            if (isShow && AuthImpl.showsNoticePopup && list.isNotEmpty()) popup(list)
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$result", "$list")
            listener.onAuthMaintenance(result, if (result.isSuccess) list else null)
        }
    }

    private fun popup(list: List<Auth.AuthMaintenanceInfo>) {
        val intent = Intent().putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object : OnActivityLifecycle() {
            override fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) = show(activity, 0)

            fun show(activity: HiveUiActivity, index: Int) {
                val n = list.getOrNull(index) ?: return activity.finish()
                val action = AuthV4.AuthV4MaintenanceActionType.values().firstOrNull { it.name == n.action.name } ?: AuthV4.AuthV4MaintenanceActionType.EXIT
                val info = AuthV4.AuthV4MaintenanceInfo(n.title, n.message, n.button, action, n.url, n.remainingTime, "", "", n.customerButton, n.customerLink)
                MaintenanceDialog(activity, info, { show(activity, index + 1) }) { activity.finish() }.show()
            }
        })
    }
}
