package com.galvivo.promotion

import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import kotlin.concurrent.thread

object PromotionImpl {
    /** What the server knows of how this install came (the campaign, for CPI), once asked. */
    @Volatile var downloadInfo: JSONObject? = null
        private set

    /** Asks the server for the install's download info, from Auth "v1" or "v4" (whose DID it sends). */
    fun requestDownloadInfo(authVersion: String) {
        val did = Property.INSTANCE.getValue(if (authVersion == "v1") AuthKeys.DID else AuthV4Keys.DID) ?: ""
        val body = JSONObject().put("appid", ConfigurationImpl.appId).put("did", did).put("auth", authVersion)
        thread {
            val response = (HiveProtocol.Plain(UrlManager.Promotion.downloadInfo, body).request() as HiveProtocol.Plain).response
            if (response.isSuccess) downloadInfo = response.json
        }
    }

    /** The game's listener for engagement events (set by Auth v1 initialize); no engagement event is raised here. */
    fun setEngagementListener(listener: com.galvivo.Promotion.EngagementListener?) {}

    /** Whether a user is signed in (the promotion data is then the user's). */
    internal var loggedIn = false
    fun setLoggedIn(isLoggedIn: Boolean) { loggedIn = isLoggedIn }

    /** Asks again for the promotion (download) info, now for the signed-in Auth v1 user. */
    fun updatePromotionData() { if (loggedIn) requestDownloadInfo("v1") }
}
