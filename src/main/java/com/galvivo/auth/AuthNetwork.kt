package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.prilerex.hivecore.BuildConfig
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Auth v1's client of the platform server (`<galvivo.server>/auth/v1/…`). Each request is built when
 * sent, from the settings and the stored keys, runs on a worker thread and answers its callback there.
 */
object AuthNetwork {
    private val executor = Executors.newCachedThreadPool()

    fun interface Callback<R : HiveProtocol.Response> {
        fun onResponse(result: ResultAPI, response: R)
    }

    class Request<R : HiveProtocol.Response> internal constructor(
        private val path: String, private val parse: (JSONObject) -> R, private val body: () -> JSONObject,
    ) {
        fun request(callback: Callback<R>) = executor.execute {
            val response = parse(HiveProtocol.post(url(path), body()))
            LoggerImpl.dL(Auth.TAG, "[AuthNetwork] $path -> $response")
            callback.onResponse(resultOf(response), response)
        }
    }

    internal fun url(path: String) = "${UrlManager.server}/auth/v1/$path"

    /** A web page of the server, with [query] (a flat JSON object) as its query string. */
    internal fun pageUrl(path: String, query: JSONObject = sessionBody()) = url(path) + "?" + query(query)

    internal fun query(q: JSONObject) = q.keys().asSequence().joinToString("&") { "$it=" + URLEncoder.encode(q.optString(it), "UTF-8") }

    private fun resultOf(r: HiveProtocol.Response): ResultAPI = when (r.resultCode) {
        HiveProtocol.SUCCESS -> ResultAPI()
        HiveProtocol.NETWORK_ERROR -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkError, r.resultMessage)
        HiveProtocol.INVALID_SESSION -> ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidAccountSession, r.resultMessage)
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseError, r.resultMessage)
    }

    private fun prop(key: String) = Property.INSTANCE.getValue(key) ?: ""

    /** The game and device facts every request carries. */
    internal fun deviceBody(): JSONObject = JSONObject()
        .put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        .put(HiveKeys.KEY_did, prop(AuthKeys.DID))
        .put(HiveKeys.KEY_sdk_version, BuildConfig.SDK_VERSION_NAME)
        .put(HiveKeys.KEY_os, Platform.getPlatform())
        .put(HiveKeys.KEY_country, Android.country)
        .put(HiveKeys.KEY_language, ConfigurationImpl.hiveLanguage)
        .put("zone", ConfigurationImpl.zone.name.lowercase())

    /** The device facts plus the stored user ids and sessions. */
    internal fun sessionBody(): JSONObject = deviceBody()
        .put("guest_vid", prop(AuthKeys.GUEST_VID)).put("guest_session", prop(AuthKeys.GUEST_SESSION_KEY))
        .put("account_vid", prop(AuthKeys.ACCOUNT_VID)).put("account_session", prop(AuthKeys.ACCOUNT_SESSION_KEY))
        .put("uid", prop(SocialKeys.UID)).put("uid_session", prop(SocialKeys.UID_SESSION_TOKEN))

    private fun plain(path: String, body: () -> JSONObject = ::deviceBody) = Request(path, { HiveProtocol.Response(it) }, body)

    object ActiveUser {
        /** Reports this install (the game and the device's DID) while `auth.is_sent_referrer` says it was not sent. */
        fun referrer(callback: Callback<HiveProtocol.Response>) = plain("referrer").request(callback)

        fun getWhiteListDomainByActiveUser(callback: Callback<HiveProtocol.Response>) = plain("whitelist").request(callback)

        fun getAgreement(): Request<GetAgreement.GetAgreementResponse> =
            Request("agreement", { GetAgreement.GetAgreementResponse(it) }) { deviceBody().put("agreement_version", prop(AuthKeys.AGREEMENT_VERSION)) }

        /** The maintenance notices of the game. */
        val notice: Request<HiveProtocol.Response> get() = plain("notice")

        /** Logs the agreement of the user who signed in ([AuthImpl.loginedVid]). */
        fun agreement(): Request<HiveProtocol.Response> = plain("agreement/log") {
            deviceBody().put("vid", AuthImpl.loginedVid).put("scheme", prop(AuthKeys.AGREEMENT_SCHEME_DATA))
                .put("version", prop(AuthKeys.AGREEMENT_VERSION)).put(HiveKeys.KEY_country, ConfigurationImpl.hiveCountry ?: "")
        }
    }

    object LoginCenter {
        fun preLogin(): Request<HiveProtocol.Response> = plain("prelogin")
        fun guestLogin(): Request<HiveProtocol.Response> = plain("guest", ::sessionBody)
        fun update(select: String): Request<HiveProtocol.Response> = plain("update") { sessionBody().put("select_vid", select) }
        fun logout(): Request<HiveProtocol.Response> = plain("logout", ::sessionBody)
        fun signOut(): Request<HiveProtocol.Response> = plain("signout", ::sessionBody)
    }
}
