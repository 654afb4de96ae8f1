package com.prilerex.hivecore

import android.content.pm.PackageManager
import org.json.JSONObject

/** Core settings shared by the platform's modules. */
object Configuration {
    /** The server zone the game runs against. */
    enum class ZoneType { SANDBOX, REAL }

    /** True once the agreement said the user is under 13 (sign-in intro and device management read it). */
    var ageGateU13: Boolean = false

    /**
     * The game's meta data (e.g. `community`, `community_url`): the `<meta-data>` of the app's manifest,
     * each with its raw value (empty when there is none), unless the game set its own; null before the
     * SDK has a context.
     */
    var metaData: JSONObject? = null
        get() = field ?: manifestMetaData()

    private fun manifestMetaData(): JSONObject? {
        val context = runCatching { com.galvivo.Configuration.getContext() }.getOrNull() ?: return null
        val bundle = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        return JSONObject().apply { bundle?.keySet()?.forEach { @Suppress("DEPRECATION") put(it, bundle.get(it)) } }
    }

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
