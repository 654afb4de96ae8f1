/*
 * Lists the permissions the game's manifest requests and hands them to a listener on the main
 * thread, as a notice text plus the full names.
 */
package com.galvivo.permission

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.galvivo.Configuration
import com.galvivo.Permission
import com.galvivo.ResultAPI

object PermissionImpl {
    /** The permissions the game's manifest asks for, for the permission notice; answered on the main thread. */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val ctx = Configuration.getContext()
        val permissions = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.toList() ?: emptyList()
        // Each notice line is the name after its last dot: android.permission.CAMERA becomes
        // CAMERA, and no permissions give an empty text.
        val data = Permission.PermissionViewData(permissions.joinToString("\n") { it.substringAfterLast('.') }, permissions)
        Handler(Looper.getMainLooper()).post {
            listener.onResult(ResultAPI(), data)
            listener.onPermissionViewData(data)
        }
    }
}
