package com.prilerex.hivecore

import android.content.Context
import android.content.Intent
import android.content.ActivityNotFoundException
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

/** Puts [value] under [key]; a null value is stored as JSON null, so the key is always present. */
fun put(json: JSONObject, key: String, value: Any?) {
    json.put(key, value ?: JSONObject.NULL)
}

/** Puts the client identity (`ci`: platform, SDK version) into [json] and returns it for further filling. */
fun JSONObject.putCI(): JSONObject = put("ci", JSONObject().put("platform", Platform.getPlatform()).put("sdk", BuildConfig.SDK_VERSION_NAME))

/** Starts [intent]; a missing activity is logged instead of thrown. */
fun Context.startActivityCatching(intent: Intent) {
    try {
        startActivity(if (this is android.app.Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        LoggerImpl.w("startActivity failed: $e")
    }
}
