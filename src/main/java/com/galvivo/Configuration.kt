package com.galvivo

import android.content.Context
import com.prilerex.hivecore.BuildConfig

/** The platform's public settings. */
object Configuration {
    /** Detailed logs (and debug toasts); off unless the game turns it on. */
    var useLog: Boolean = false

    /** Version of another SDK embedding this one (e.g. an engine plug-in), set by that SDK. */
    var referenceVersion: String? = null

    fun getHiveSDKVersion(): String = BuildConfig.SDK_VERSION_NAME
    fun getReferenceSDKVersion(): String? = referenceVersion
    fun getContext(): Context = HiveActivity.recentActivity.applicationContext
}
