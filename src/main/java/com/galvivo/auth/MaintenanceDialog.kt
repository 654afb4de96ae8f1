package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.authv4.AuthV4Impl
import com.prilerex.hivecore.startActivityCatching

/**
 * A maintenance (or block) notice. Its button does the notice's action: DONE closes it
 * ([OnDismissListener.onDismiss], the game goes on); OPEN_URL opens the url, EXIT ends; both, and
 * the end of `remainingTime`, go to [onExit] instead (by default: close the host screen and fail
 * the Auth v4 setup with the matching `…_DoExit` code). The customer button opens its link.
 */
class MaintenanceDialog(
    private val activity: Activity,
    private val info: AuthV4.AuthV4MaintenanceInfo,
    private val listener: OnDismissListener,
    private val onExit: (Auth.AuthMaintenanceActionType) -> Unit = { activity.finish(); AuthV4Impl.onMaintenanceFail(it) },
) {
    fun interface OnDismissListener { fun onDismiss() }

    private var dialog: AlertDialog? = null
    private val handler = Handler(Looper.getMainLooper())
    private val timeover = Runnable { dialog?.dismiss(); onExit(Auth.AuthMaintenanceActionType.TIMEOVER) }

    fun show() {
        val builder = AlertDialog.Builder(activity).setTitle(info.title).setMessage(info.message).setCancelable(false)
            .setPositiveButton(info.button.ifBlank { "OK" }) { _, _ -> onButton() }
        if (info.customerButton.isNotBlank()) builder.setNeutralButton(info.customerButton, null)
        dialog = builder.create().apply {
            setOnShowListener { getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { open(info.customerLink) } }
            show()
        }
        if (info.remainingTime > 0) handler.postDelayed(timeover, info.remainingTime * 1000L)
    }

    private fun open(url: String) {
        if (url.isNotBlank()) activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun onButton() {
        handler.removeCallbacks(timeover)
        when (info.action) {
            AuthV4.AuthV4MaintenanceActionType.DONE -> listener.onDismiss()
            AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> { open(info.url); onExit(Auth.AuthMaintenanceActionType.OPEN_URL) }
            AuthV4.AuthV4MaintenanceActionType.EXIT -> onExit(Auth.AuthMaintenanceActionType.EXIT)
        }
    }

    fun dismiss() {
        handler.removeCallbacks(timeover)
        dialog?.dismiss()
    }
}
