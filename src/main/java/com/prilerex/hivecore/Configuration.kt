package com.prilerex.hivecore

import org.json.JSONObject

/** Core settings shared by the platform's modules. */
object Configuration {
    /** The server zone the game runs against. */
    enum class ZoneType { SANDBOX, REAL }

    /** True once the agreement said the user is under 13 (sign-in intro and device management read it). */
    var ageGateU13: Boolean = false

    /** The game's meta data (e.g. `community`, `community_url`); null when the game gives none. */
    var metaData: JSONObject? = null

    /** Community page set by the game; blank when unset. */
    var hiveCommunityUrl: String = ""

    /** Permissions asked for on a Facebook sign-in. */
    var facebookPermissionList: List<String> = listOf("public_profile")
        private set

    @JvmName("setFacebookPermissions")
    fun setFacebookPermissionList(list: List<String>) { facebookPermissionList = ArrayList(list) }

    @JvmName("hiveCommunityUrlValue")
    fun getHiveCommunityUrl(): String = hiveCommunityUrl
}
