/*
 * Sends Auth v4's requests to the platform server and turns the answers into ResultAPI values,
 * players and maintenance notices. Every body starts from deviceBody, and playerBody adds the
 * player's id and token to it. The Provision steps and getIdpList call request() directly and
 * return a Triple of result, protocol and notices. The other calls go through call, which answers
 * on a pool thread. Answers carrying a player pass through signedIn, which makes that player the
 * session and stores it, so signInPlayer can resume it on a later launch.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.BuildConfig
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * Auth v4's client of the platform server. The setup steps answer synchronously (setup runs them on
 * its io dispatcher); the other calls run on a worker thread and answer through their callback there.
 */
internal object AuthV4Network {
    /**
     * A cached pool makes threads as they are needed and reuses idle ones, so concurrent calls do
     * not queue behind one another.
     */
    private val executor = Executors.newCachedThreadPool()

    /** The game and device facts every request carries. */
    private fun deviceBody(): JSONObject = JSONObject()
        .put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        .put(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID) ?: "")
        .put(HiveKeys.KEY_sdk_version, BuildConfig.SDK_VERSION_NAME)
        .put(HiveKeys.KEY_os, Platform.getPlatform())
        .put(HiveKeys.KEY_os_version, Android.OSVersion)
        .put(HiveKeys.KEY_device_model, Android.deviceModel)
        .put(HiveKeys.KEY_country, Android.country)
        .put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

    /**
     * A null player sends id 0 and an empty token, which is how blacklist and
     * Membership.getSession run before anyone has signed in.
     */
    internal fun playerBody(p: PlayerInfo?): JSONObject =
        deviceBody().put(HiveKeys.KEY_player_id, p?.playerId ?: 0L).put(HiveKeys.KEY_player_token, p?.playerToken ?: "")

    /**
     * Only SUCCESS counts as success, and the server's message is kept in every case; for example,
     * a CONFLICT answer becomes INVALID_PARAM with AuthV4ConflictPlayer, while any code not listed
     * becomes RESPONSE_FAIL with AuthV4ServerResponseError.
     */
    private fun resultOf(r: HiveProtocol.Response): ResultAPI = when (r.resultCode) {
        HiveProtocol.SUCCESS -> ResultAPI()
        HiveProtocol.NETWORK_ERROR -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, r.resultMessage)
        HiveProtocol.INVALID_SESSION -> ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, r.resultMessage)
        HiveProtocol.CONFLICT -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ConflictPlayer, r.resultMessage)
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError, r.resultMessage)
    }

    /** POSTs [body] to [url] on a worker thread and answers the result and the answer. */
    internal fun call(url: String, body: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) = executor.execute {
        // request() runs here on the pool thread, so the caller's thread is not held while the
        // server answers.
        val response = (HiveProtocol.Plain(url, body).request() as HiveProtocol.Plain).response
        LoggerImpl.dL(com.galvivo.AuthV4.TAG, "[AuthV4Network] $url -> $response")
        // The callback runs on this worker thread and always gets the answer's JSON, even on
        // failure, so it must check the result before trusting the fields.
        callback(resultOf(response), response.json)
    }

    /** The maintenance notices of an answer (`maintenance`: title, message, button, action, url, …). */
    internal fun maintenanceList(json: JSONObject): ArrayList<AuthV4MaintenanceInfo> {
        val list = ArrayList<AuthV4MaintenanceInfo>()
        // An answer without the array gives an empty list, never null; getMaintenance and
        // blacklist turn that empty list into null with ifEmpty.
        val array = json.optJSONArray("maintenance") ?: return list
        // Entries that are not JSON objects are skipped, so the list can be shorter than the
        // array.
        for (i in 0 until array.length()) array.optJSONObject(i)?.let { m ->
            val action = AuthV4MaintenanceActionType.values().firstOrNull { it.name == m.optString("action").uppercase() }
                ?: AuthV4MaintenanceActionType.EXIT
            // The action is matched by its uppercased name, so "open_url" becomes OPEN_URL, and a
            // missing or unknown action becomes EXIT. A missing remaining_time becomes 0, which
            // MaintenanceDialog treats as no countdown.
            list.add(AuthV4MaintenanceInfo(m.optString("title"), m.optString("message"), m.optString("button"), action,
                m.optString("url"), m.optInt("remaining_time"), m.optString("start_date"), m.optString("end_date"),
                m.optString("customer_button"), m.optString("customer_link")))
        }
        return list
    }

    /** A signed-in player becomes the session, kept across restarts for the auto sign-in. */
    private fun signedIn(result: ResultAPI, json: JSONObject): PlayerInfo? {
        // A failed answer is never read, and null comes back, so the session already in memory and
        // on disk stays as it was.
        val player = if (result.isSuccess) PlayerInfo.fromJSON(json.optJSONObject("player")) else null
        if (player != null) {
            // Memory is set first, then the serialized player is written to disk so the next
            // launch can resume it.
            AuthV4Impl.setPlayerInfo(player)
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, player.serialize())
            Property.INSTANCE.writeProperties()
        }
        return player
    }

    /**
     * A connect's answer: on success the player with the new binding becomes the session; a conflict
     * player is kept, with the auth key of a custom connect, for selectConflict and resolveConflict.
     */
    private fun connected(result: ResultAPI, json: JSONObject, authKey: String?): PlayerInfo? {
        // This call is made only to store the signed-in player; its return value is dropped,
        // because this method returns the conflict player.
        signedIn(result, json)
        // The conflict player is read whatever the result is, so even a failed answer can record
        // one for selectConflict and resolveConflict.
        return PlayerInfo.fromJSON(json.optJSONObject("conflict_player"))?.also {
            AuthV4Impl.setRecentConflictPlayerInfo(it)
            // A provider connect passes null here, which clears any auth key left over from an
            // earlier custom connect.
            AuthV4Impl.recentCustomSignInAuthKey = authKey
        }
    }

    /**
     * The player is already the session, and stored, by the time the callback runs.
     */
    private fun signInCall(url: String, body: JSONObject, callback: (ResultAPI, PlayerInfo?) -> Unit) =
        call(url, body) { result, json -> callback(result, signedIn(result, json)) }

    object Provision {
        /**
         * This only builds the protocol with the device body; the caller sends it.
         */
        fun addDownload() = AddDownload(deviceBody())

        /**
         * Notices are read from the same answer, so a failed step still returns the maintenance it
         * carried.
         */
        fun metadataInitInteraction(): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = MetadataInitInteraction(deviceBody()).request() as MetadataInitInteraction
            return Triple(resultOf(protocol.response), protocol, maintenanceList(protocol.response.json))
        }

        fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = GetAgreement(deviceBody()).request() as GetAgreement
            // A country sent by the server replaces the configured one whether or not the call
            // succeeded.
            protocol.response.hiveCountry?.let { ConfigurationImpl.hiveCountry = it }
            return Triple(resultOf(protocol.response), protocol, maintenanceList(protocol.response.json))
        }

        /** Sends the agreements accepted on this device until the server has them. */
        fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>> {
            val body = deviceBody()
            // Any value other than exactly "true", including a missing one, means the stored
            // agreements go with this request.
            if (Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN) != "true") {
                // The stored agreements must parse as a JSON array; if they do not, runCatching
                // drops them and the request goes on without agreements.
                Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { runCatching { body.put(HiveKeys.KEY_agreement, JSONArray(it)) } }
            }
            val protocol = Integration(body).request() as Integration
            return Triple(resultOf(protocol.response), protocol, maintenanceList(protocol.response.json))
        }

        /**
         * The callback gets null rather than an empty list when there are no notices, and the raw
         * answer in both cases.
         */
        fun getMaintenance(callback: (ResultAPI, ArrayList<AuthV4MaintenanceInfo>?, JSONObject?) -> Unit) =
            call(UrlManager.Provision.maintenance, deviceBody()) { r, json -> callback(r, maintenanceList(json).ifEmpty { null }, json) }
    }

    fun getIdpList(): Triple<ResultAPI, Idp?, ArrayList<ProviderType>> {
        val protocol = Idp(deviceBody()).request() as Idp
        // Provider names that getProviderType does not recognise are dropped, so the list can be
        // shorter than what the server sent.
        val types = protocol.response.providers.mapNotNullTo(ArrayList()) { ProviderType.getProviderType(it) }
        return Triple(resultOf(protocol.response), protocol, types)
    }

    /** Guest sign-in: the server creates a player for this device. */
    fun signIn(recaptchaToken: String?, callback: (ResultAPI, PlayerInfo?, JSONObject?) -> Unit) =
        signInCall(UrlManager.AuthV4.signInGuest, deviceBody().put("recaptcha_token", recaptchaToken ?: "")) { r, p -> callback(r, p, null) }

    /** Auto sign-in with the stored player; a session the server no longer knows answers AuthV4NeedSignIn. */
    fun signInPlayer(playerInfo: PlayerInfo, callback: (ResultAPI, PlayerInfo?, JSONObject?) -> Unit) =
        signInCall(UrlManager.AuthV4.signInPlayer, playerBody(playerInfo)) { r, p -> callback(r, p, null) }

    /** Which player the provider account is bound to: answers the IdP token and that player's id (null: none). */
    fun isGamerId(provider: AuthV4ProviderAdapter, callback: (ResultAPI, String?, String?, JSONObject?) -> Unit) =
        call(UrlManager.AuthV4.gamerId, deviceBody().put("provider", provider.providerType.value)
            .put("user_id", provider.userId ?: "").put("provider_token", provider.accessToken ?: "")) { r, json ->
            callback(r, json.optString("idp_user_token").ifEmpty { null }, json.optString("player_id").ifEmpty { null }, json)
        }

    /**
     * The IdP token and player id come from isGamerId; a null one is sent as an empty string, and
     * the last callback argument is always null.
     */
    fun signInIdp(provider: AuthV4ProviderAdapter, idpUserToken: String?, player: String?, callback: (ResultAPI, PlayerInfo?, JSONObject?) -> Unit) =
        signInCall(UrlManager.AuthV4.signInIdp, deviceBody().put("provider", provider.providerType.value)
            .put("idp_user_token", idpUserToken ?: "").put(HiveKeys.KEY_player_id, player ?: "")) { r, p -> callback(r, p, null) }

    /**
     * A custom auth key has no IdP token, so the second argument to the callback is always null.
     */
    fun isGamerId(authKey: String, callback: (ResultAPI, String?, String?, JSONObject?) -> Unit) =
        call(UrlManager.AuthV4.customGamerId, deviceBody().put("auth_key", authKey)) { r, json ->
            callback(r, null, json.optString("player_id").ifEmpty { null }, json)
        }

    /**
     * Both trailing callback arguments are always null; the player is handled as in the other
     * sign-ins.
     */
    fun customAuthSignInIdp(authKey: String?, player: String?, callback: (ResultAPI, PlayerInfo?, JSONObject?, JSONObject?) -> Unit) =
        signInCall(UrlManager.AuthV4.signInCustom, deviceBody().put("auth_key", authKey ?: "")
            .put(HiveKeys.KEY_player_id, player ?: "")) { r, p -> callback(r, p, null, null) }

    /** Deletes the player on the server; on success the session is cleared here too. */
    fun playerDelete(playerInfo: PlayerInfo, callback: (ResultAPI, JSONObject?) -> Unit) =
        call(UrlManager.AuthV4.playerDelete, playerBody(playerInfo)) { r, json ->
            if (r.isSuccess) {
                // The player is cleared in memory and its stored copy is set to empty, so the next
                // launch finds no player to resume.
                AuthV4Impl.setPlayerInfo(null)
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
                Property.INSTANCE.writeProperties()
            }
            // The callback runs on failure too, with the answer's JSON.
            callback(r, json)
        }

    /**
     * The callback's third value is the conflict player, or null, and not the signed-in player,
     * which connected has already made the session.
     */
    fun connect(playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter, callback: (ResultAPI, JSONObject?, PlayerInfo?) -> Unit) =
        call(UrlManager.AuthV4.connect, playerBody(playerInfo).put("provider", provider.providerType.value)
            .put("user_id", provider.userId ?: "").put("provider_token", provider.accessToken ?: "")) { r, json ->
            callback(r, json, connected(r, json, null))
        }

    /**
     * The auth key is kept together with any conflict player, so a later resolve can sign in with
     * the same custom key.
     */
    fun customAuthConnect(playerInfo: PlayerInfo, authKey: String?, callback: (ResultAPI, JSONObject?, PlayerInfo?, JSONObject?) -> Unit) =
        call(UrlManager.AuthV4.connectCustom, playerBody(playerInfo).put("auth_key", authKey ?: "")) { r, json ->
            callback(r, json, connected(r, json, authKey), null)
        }

    /**
     * A successful answer that carries a player replaces the session, so the stored player matches
     * the binding after the disconnect.
     */
    fun disconnect(playerInfo: PlayerInfo, providerInfo: ProviderInfo, callback: (ResultAPI, JSONObject?) -> Unit) =
        call(UrlManager.AuthV4.disconnect, playerBody(playerInfo).put("provider", providerInfo.providerType.value)
            .put("user_id", providerInfo.providerUserId ?: "")) { r, json -> signedIn(r, json); callback(r, json) }

    /**
     * The local player's body is sent along with the conflict player's id, and the player in the
     * answer becomes the session.
     */
    fun selectIdp(local: PlayerInfo, conflict: PlayerInfo, providerInfo: ProviderInfo, callback: (ResultAPI, PlayerInfo?, JSONObject?) -> Unit) =
        signInCall(UrlManager.AuthV4.selectIdp, playerBody(local).put("conflict_player_id", conflict.playerId)
            .put("provider", providerInfo.providerType.value).put("user_id", providerInfo.providerUserId ?: "")) { r, p -> callback(r, p, null) }

    /**
     * A null player is allowed here and is sent as id 0 with an empty token.
     */
    fun blacklist(playerInfo: PlayerInfo?, callback: (ResultAPI, ArrayList<AuthV4MaintenanceInfo>?, JSONObject?) -> Unit) =
        call(UrlManager.AuthV4.blacklist, playerBody(playerInfo)) { r, json -> callback(r, maintenanceList(json).ifEmpty { null }, json) }

    fun getPolicy(playerInfo: PlayerInfo, type: String, callback: (ResultAPI, JSONObject?) -> Unit) =
        call(UrlManager.AuthV4.policy, playerBody(playerInfo).put(HiveKeys.KEY_type, type)) { r, json -> callback(r, json) }

    /**
     * The answer's players object is read as a map from key to long; a value that is not a number
     * becomes 0, and a missing object gives an empty map.
     */
    fun getIdpUid(playerInfo: PlayerInfo, type: ProviderType, uid: String, callback: (ResultAPI, JSONObject?, Map<String, Long>) -> Unit) =
        call(UrlManager.AuthV4.idpUid, playerBody(playerInfo).put("provider", type.value).put("user_id", uid)) { r, json ->
            val map = HashMap<String, Long>()
            json.optJSONObject("players")?.let { o -> o.keys().forEach { map[it] = o.optLong(it) } }
            callback(r, json, map)
        }

    /**
     * An empty or missing token is passed on as null.
     */
    fun getHiveTalkPlusLoginToken(playerInfo: PlayerInfo, callback: (ResultAPI, String?) -> Unit) =
        call(UrlManager.AuthV4.talkPlusToken, playerBody(playerInfo)) { r, json -> callback(r, json.optString("token").ifEmpty { null }) }

    /**
     * The whole answer is passed on as a string, whatever the result.
     */
    fun provisionProfile(playerInfo: PlayerInfo, profile: Profile, callback: (ResultAPI, String?) -> Unit) =
        call(UrlManager.AuthV4.provisionProfile, playerBody(playerInfo).put("player_name", profile.name ?: "")
            .put("player_image_url", profile.imageUrl ?: "")) { r, json -> callback(r, json.toString()) }

    object ProfileApi {
        /**
         * The ids go out as a JSON array, sent with the player that is currently the session in
         * AuthV4Impl.
         */
        fun getPlayer(playerIdList: ArrayList<Long>, callback: AuthResultCallback) =
            call(UrlManager.AuthV4.profile, playerBody(AuthV4Impl.playerInfo).put("player_id_list", JSONArray(playerIdList))) { r, json -> callback.onCallback(r, json) }
    }

    object Membership {
        /** Fetches the HIVE membership sessions of the player and stores them. */
        fun getSession(playerInfo: PlayerInfo?, callback: AuthResultCallback) =
            call(UrlManager.AuthV4.session, playerBody(playerInfo)) { r, json ->
                if (r.isSuccess) {
                    // Missing fields are stored as empty strings, which replace any sessions
                    // stored before.
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, json.optString("session_key"))
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, json.optString("member_session"))
                    Property.INSTANCE.writeProperties()
                }
                callback.onCallback(r, json)
            }
    }

    /** Paces the friends' uid lookups of getProviderFriendsList one at a time. */
    object GetIdpUidCountDown {
        @Volatile var loopLatch: CountDownLatch? = null
    }
}
