package com.galvivo.analytics

import android.util.Log
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object AnalyticsImpl {
    private val executor = Executors.newSingleThreadExecutor()

    /** Posts the log to the analytics endpoint off the caller's thread; a failure is logged and dropped. */
    fun sendAnalyticsLog(json: JSONObject) {
        val body = json.toString()
        executor.execute {
            try {
                val conn = URL(UrlManager.Analytics.log).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(body.toByteArray()) }
                Log.d("Analytics", "sendAnalyticsLog: ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                Log.w("Analytics", "sendAnalyticsLog failed: $e")
            }
        }
    }
}
