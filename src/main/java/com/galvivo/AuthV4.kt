/*
 * Defines Auth v4's data types and listener shapes, and converts players and providers to and from
 * JSON. PlayerInfo.serialize writes toJSON as text, and deserialize reads it back through
 * fromJSON, which rebuilds both provider maps with ProviderInfo.fromJSON. Absent fields are
 * written as JSON null; on reading, JSON null, a missing key and an empty string all come back as
 * Kotlin null.
 */
package com.galvivo

import org.json.JSONObject

/** Public types of Auth v4 (the calls are on `com.galvivo.authv4.AuthV4Impl`). */
object AuthV4 {
    const val TAG = "AuthV4"

    enum class ProviderType(val value: String) {
        AUTO("AUTO"), GUEST("GUEST"), APPLE("APPLE"), FACEBOOK("FACEBOOK"), GOOGLE("GOOGLE"), HIVE("HIVE"),
        LINE("LINE"), QQ("QQ"), VK("VK"), WECHAT("WECHAT"), WEVERSE("WEVERSE"), SIGNIN_APPLE("SIGNIN_APPLE"),
        HUAWEI("HUAWEI"), WEIBO("WEIBO"), CUSTOM("CUSTOM");

        companion object {
            /** The type of that name (case-insensitive), or null for any other name. */
            fun getProviderType(name: String?): ProviderType? = values().firstOrNull { it.value.equals(name, ignoreCase = true) }
        }
    }

    /** A provider account bound to a player. */
    class ProviderInfo(val providerType: ProviderType, val providerUserId: String?) {
        /**
         * A missing user id is written as JSON null, which fromJSON reads back as null.
         */
        fun toJSON(): JSONObject = JSONObject().put("type", providerType.value).put("user_id", providerUserId ?: JSONObject.NULL)
        override fun toString() = "ProviderInfo($providerType, $providerUserId)"

        companion object {
            /**
             * An unknown or missing type makes the whole entry null. A user_id that is empty or
             * JSON null becomes null. Example: {"type":"guest","user_id":""} gives
             * ProviderInfo(GUEST, null).
             */
            fun fromJSON(json: JSONObject) = ProviderType.getProviderType(json.optString("type"))?.let {
                ProviderInfo(it, json.optString("user_id").takeIf { id -> id.isNotEmpty() && !json.isNull("user_id") })
            }
        }
    }

    /** A player of the game: its id and token, and the provider accounts bound to it. */
    class PlayerInfo(
        val playerId: Long,
        val playerToken: String?,
        val did: String?,
        val providerInfoData: MutableMap<ProviderType, ProviderInfo> = HashMap(),
        val customProviderInfoData: MutableMap<String, ProviderInfo> = HashMap(),
        var playerName: String? = null,
        var playerImageUrl: String? = null,
    ) {
        /**
         * toJSON writes neither isConnect nor tagInfo, so a serialize and deserialize round trip
         * resets them to false and null.
         */
        var isConnect: Boolean = false
        var tagInfo: String? = null

        /** A guest player has no provider account besides the guest one. */
        val isGuest: Boolean get() = providerInfoData.keys.all { it == ProviderType.GUEST } && customProviderInfoData.isEmpty()

        /**
         * Standard providers go out as an array, and their map keys are rebuilt from each entry's
         * type. Custom providers go out as an object keyed by their map key.
         */
        fun toJSON(): JSONObject = JSONObject()
            .put("player_id", playerId).put("player_token", playerToken ?: JSONObject.NULL).put("did", did ?: JSONObject.NULL)
            .put("player_name", playerName ?: JSONObject.NULL).put("player_image_url", playerImageUrl ?: JSONObject.NULL)
            .put("providers", org.json.JSONArray().apply { providerInfoData.values.forEach { put(it.toJSON()) } })
            .put("custom_providers", JSONObject().apply { customProviderInfoData.forEach { (k, v) -> put(k, v.toJSON()) } })

        fun serialize(): String = toJSON().toString()

        override fun toString() = "PlayerInfo(playerId=$playerId, did=$did, providers=${providerInfoData.keys}, custom=${customProviderInfoData.keys})"

        companion object {
            /**
             * Gives null for a missing key, a JSON null or an empty string, so optional text
             * fields never come back as "".
             */
            private fun JSONObject.str(key: String) = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

            /** The player in a server answer or a stored record; null when [json] holds none. */
            fun fromJSON(json: JSONObject?): PlayerInfo? {
                // A missing or zero player_id means there is no player. For example, {} and
                // {"player_id":0} both give null.
                if (json == null || json.optLong("player_id", 0L) == 0L) return null
                val providers = HashMap<ProviderType, ProviderInfo>()
                // Items that are not objects, or that have an unknown type, are skipped. If two
                // items share a type, the later one replaces the earlier in the map.
                json.optJSONArray("providers")?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.let(ProviderInfo::fromJSON)?.let { providers[it.providerType] = it }
                }
                val custom = HashMap<String, ProviderInfo>()
                json.optJSONObject("custom_providers")?.let { o ->
                    o.keys().forEach { k -> o.optJSONObject(k)?.let(ProviderInfo::fromJSON)?.let { custom[k] = it } }
                }
                // getLong here reads the same key that optLong already found to be non-zero.
                return PlayerInfo(json.getLong("player_id"), json.str("player_token"), json.str("did"), providers, custom,
                    json.str("player_name"), json.str("player_image_url"))
            }

            /**
             * Blank text, text that is not a JSON object, or any exception while parsing gives
             * null instead of an error.
             */
            fun deserialize(text: String?): PlayerInfo? =
                if (text.isNullOrBlank()) null else try { fromJSON(JSONObject(text)) } catch (e: Exception) { null }
        }
    }

    /** What the button of a maintenance notice does. */
    enum class AuthV4MaintenanceActionType { OPEN_URL, EXIT, DONE }

    /** A maintenance (or block) notice from the server. */
    open class AuthV4MaintenanceInfo(
        val title: String, val message: String, val button: String, val action: AuthV4MaintenanceActionType,
        val url: String, val remainingTime: Int, val startDate: String, val endDate: String,
        val customerButton: String, val customerLink: String,
    ) {
        /**
         * toString leaves out the message, the dates and the customer fields, showing only the
         * title, action, url and remaining time.
         */
        override fun toString() = "AuthV4MaintenanceInfo(title=$title, action=$action, url=$url, remainingTime=$remainingTime)"
    }

    fun interface AuthV4SetupListener { fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) }
    fun interface AuthV4SignInListener { fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) }
    fun interface AuthV4SignOutListener { fun onAuthV4SignOut(result: ResultAPI) }
    fun interface AuthV4ConnectListener { fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) }
    fun interface AuthV4DisconnectListener { fun onAuthV4Disconnect(result: ResultAPI) }
    fun interface AuthV4CheckProviderListener { fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?) }
    fun interface AuthV4GetProfileListener { fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<PlayerInfo>?) }
    fun interface AuthV4ShowProfileListener { fun onAuthV4ShowProfile(result: ResultAPI) }
    fun interface AuthV4ShowInquiryListener { fun onAuthV4ShowInquiry(result: ResultAPI) }
    fun interface AuthV4ShowMyInquiryListener { fun onAuthV4ShowMyInquiry(result: ResultAPI) }
    fun interface AuthV4ShowChatbotInquiryListener { fun onAuthV4ShowChatbotInquiry(result: ResultAPI) }
    fun interface AuthV4ShowTermsListener { fun onAuthV4ShowTerms(result: ResultAPI) }
    fun interface AuthV4AdultConfirmListener { fun onAuthV4AdultConfirm(result: ResultAPI) }
    fun interface AuthV4MaintenanceListener { fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?) }
    fun interface AuthV4ResolveConflictListener { fun onAuthV4ResolveConflict(result: ResultAPI) }
    fun interface AuthV4ProviderFriendsListener { fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>?) }
    fun interface AuthV4ShowDeviceManagementListener { fun onAuthV4DeviceManagement(result: ResultAPI) }
    fun interface AuthV4GetHiveTalkPlusLoginTokenListener { fun onAuthV4GetHiveTalkPlusLoginToken(result: ResultAPI, loginToken: String) }
}
