package com.galvivo.platformhelper

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

object PlatformHelperImpl {
    private const val REQUEST_CODE = 0x4856

    private fun isGranted(context: Context, permission: String) =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks the user for the [request]ed permissions not granted yet (the system prompt, on a platform
     * screen) and answers, on the main thread, which are granted and which denied once the user has
     * answered; when all are granted already, at once and without a screen.
     */
    fun requestUserPermissions(request: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        val activity = HiveActivity.getRecentActivity()
        val denied = request.filterNot { isGranted(activity, it) }
        if (denied.isEmpty()) {
            Handler(Looper.getMainLooper()).post { listener.onRequestUserPermissions(ResultAPI(), request, denied) }
            return
        }
        HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) = activity.requestPermissions(denied.toTypedArray(), REQUEST_CODE)

            override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                activity.finish()
                val (granted, stillDenied) = request.partition { isGranted(activity, it) }
                listener.onRequestUserPermissions(ResultAPI(), granted, stillDenied)
            }
        })
    }
}
