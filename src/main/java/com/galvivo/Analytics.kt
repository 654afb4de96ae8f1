package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONObject

object Analytics {
    /** Sends one analytics log (e.g. the ad kit's ad-watch log) to the platform's analytics server. */
    fun sendAnalyticsLog(json: JSONObject) = AnalyticsImpl.sendAnalyticsLog(json)
}
