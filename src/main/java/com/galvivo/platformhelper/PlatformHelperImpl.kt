package com.galvivo.platformhelper

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI

object PlatformHelperImpl {
    private const val REQUEST_CODE = 0x4856

    /**
     * Asks the system for the [request]ed permissions not granted yet (on the game's Activity) and
     * answers, on the main thread, which are granted and which are still denied at the time of asking.
     */
    fun requestUserPermissions(request: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        val activity = HiveActivity.getRecentActivity()
        val (granted, denied) = request.partition { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (denied.isNotEmpty()) activity.requestPermissions(denied.toTypedArray(), REQUEST_CODE)
        Handler(Looper.getMainLooper()).post { listener.onRequestUserPermissions(ResultAPI(), granted, denied) }
    }
}
