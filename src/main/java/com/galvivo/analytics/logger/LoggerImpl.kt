package com.galvivo.analytics.logger

import android.util.Log
import com.galvivo.Configuration
import org.json.JSONArray
import org.json.JSONObject

/**
 * The platform's logger. `L` variants carry details (player data, whole answers) and are written
 * only when [Configuration.useLog] is on; `R` variants are the short form that is always written.
 */
object LoggerImpl {
    private const val DEFAULT_TAG = "Hive"

    fun i(msg: String) = i(DEFAULT_TAG, msg)
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun d(msg: String) = d(DEFAULT_TAG, msg)
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun w(msg: String) = w(DEFAULT_TAG, msg)
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun e(tag: String, msg: String) { Log.e(tag, msg) }

    fun iL(tag: String, msg: String) { if (Configuration.useLog) Log.i(tag, msg) }
    fun iR(tag: String, msg: String) { Log.i(tag, msg) }
    fun dL(tag: String, msg: String) { if (Configuration.useLog) Log.d(tag, msg) }
    fun dR(tag: String, msg: String) { Log.d(tag, msg) }
    fun wL(tag: String, msg: String) { if (Configuration.useLog) Log.w(tag, msg) }
    fun wR(tag: String, msg: String) { Log.w(tag, msg) }

    /** Name of the method [depth] frames up the current stack: 2 is the method that calls this one. */
    fun getCallMethodName(depth: Int): String {
        val frames = Thread.currentThread().stackTrace
        return frames.getOrNull(depth)?.methodName ?: "unknown"
    }

    /** Logs the result an API hands to its listener. */
    fun apiCallbackLog(tag: String, apiName: String?, result: String, data: String? = null) {
        Log.i(tag, "[$apiName] callback: $result" + (data?.let { "\n$it" } ?: ""))
    }

    /** Indented form of a JSON text for the log; other text is returned unchanged. */
    fun jsonValue(text: String): String = try {
        if (text.trimStart().startsWith("[")) JSONArray(text).toString(2) else JSONObject(text).toString(2)
    } catch (e: Exception) {
        text
    }
}
