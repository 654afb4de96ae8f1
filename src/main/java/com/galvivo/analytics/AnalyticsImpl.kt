package com.galvivo.analytics

import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import java.util.concurrent.Executors

object AnalyticsImpl {
    private val executor = Executors.newSingleThreadExecutor()

    /** The screens of a user's first steps, for the entry funnel logs. */
    object FunnelsTrack {
        const val PERMISSION_POPUP = "permission_popup"
        const val NOTICE_POPUP = "notice_popup"
        const val AGREEMENT_POPUP = "agreement_popup"
    }

    /** The signed-in user's id, sent with every later log. */
    var customUserId: String? = null
        private set

    @JvmName("setCustomUserIdValue")
    fun setCustomUserId(vid: String) { customUserId = vid }

    /** Logs that the game runs on an emulator ([name]), or no longer does ([cause] empty). */
    fun sendClientEmulatorBaseDataLog(name: String, cause: String) =
        sendAnalyticsLog(JSONObject().put("category", "client_emulator_base_data").put("emulator", name).put("cause", cause))

    /** Logs that the user reached the entry-funnel step [funnelTrack]. */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String? = null) =
        sendAnalyticsLog(JSONObject().put("category", "user_entry_funnels").put("funnel_track", funnelTrack)
            .put("option_tag", optionTag ?: JSONObject.NULL))

    /** Posts the log to the analytics endpoint off the caller's thread; a failure is logged and dropped. */
    fun sendAnalyticsLog(json: JSONObject) {
        customUserId?.let { if (!json.has("custom_user_id")) json.put("custom_user_id", it) }
        val body = JSONObject(json.toString())
        executor.execute {
            val response = (HiveProtocol.Plain(UrlManager.Analytics.log, body).request() as HiveProtocol.Plain).response
            if (response.isSuccess) LoggerImpl.d("Analytics", "sendAnalyticsLog: $response")
            else LoggerImpl.w("Analytics", "sendAnalyticsLog failed: ${response.resultMessage}")
        }
    }
}
