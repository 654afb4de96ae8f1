package com.galvivo.base

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.galvivo.Configuration
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Device facts and small helpers of the platform. */
object Android {
    const val HW_IDS_ANDROID_ID = "android_id"
    const val HW_IDS_IMEI = "imei"
    const val HW_IDS_ADVERTISING_ID = "advertising_id"
    const val HW_IDS_IS_LIMIT_AD_TRACKING = "is_limit_ad_tracking"
    const val HW_IDS_VENDOR_ID = "vendor_id"
    const val HW_IDS_DEVICE_TOKEN = "device_token"
    const val HW_IDS_DEVICE_MODEL = "device_model"
    const val HW_IDS_MDN = "mdn"
    const val HW_IDS_MCC = "mcc"
    const val HW_IDS_MNC = "mnc"

    /** Which hardware ids the user agreed to share (set from the agreement's privacy list). */
    val hwIds: MutableMap<String, Boolean> = HashMap()

    @get:JvmName("osVersionProp")
    val OSVersion: String get() = Build.VERSION.RELEASE ?: ""
    fun getOSVersion(): String = OSVersion

    @get:JvmName("osVersionCodeProp")
    val OSVersionCode: Int get() = Build.VERSION.SDK_INT
    fun getOSVersionCode(): Int = OSVersionCode

    @get:JvmName("deviceModelProp")
    val deviceModel: String get() = Build.MODEL ?: ""
    fun getDeviceModel(): String = deviceModel

    @get:JvmName("countryProp")
    val country: String get() = Locale.getDefault().country
    fun getCountry(): String = country

    val language: String get() = Locale.getDefault().language

    val appVersion: String?
        get() = runCatching {
            val ctx = Configuration.getContext()
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull()

    /** The SIM's phone number when readable (needs a permission the SDK does not ask for), else null. */
    val mobileDeviceNumber: String?
        get() = runCatching {
            (Configuration.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
        }.getOrNull()

    /** No advertising-id service is linked into this SDK, so the id is the device's ANDROID_ID when readable. */
    fun getAdvertisingId(): String? = runCatching {
        Settings.Secure.getString(Configuration.getContext().contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()

    fun isEmulator(): Boolean = EmulatorDetector(null).checkEmulator() != null

    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    fun copyToClipboard(ctx: Context?, label: String, text: String?) {
        val cm = ctx?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText(label, text ?: ""))
    }

    /** A map (with nested maps and lists) as JSON; other values are returned as they are. */
    fun mapToJSON(value: Any?): Any? = when (value) {
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), mapToJSON(v) ?: JSONObject.NULL) } }
        is Collection<*> -> JSONArray().apply { value.forEach { put(mapToJSON(it) ?: JSONObject.NULL) } }
        else -> value
    }
}
