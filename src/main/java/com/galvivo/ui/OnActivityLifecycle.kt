package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** What a screen hosted by [HiveUiActivity] does when the host is created and destroyed. */
open class OnActivityLifecycle {
    /** True once the host was finished through [Activity.finish]. */
    var isCalledFinish: Boolean = false
        internal set

    /** Called by the host; passes on to the [Activity] form unless overridden. */
    open fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) {
        onCreate(activity as Activity, savedInstanceState)
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onDestroy(activity: Activity) {}

    /** The result of an Activity the screen started for a result. */
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /** The user's answer to a permission request the screen made. */
    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    /** Back key on the host; closes it unless overridden. */
    open fun onBackPressed(activity: Activity) { activity.finish() }
}
