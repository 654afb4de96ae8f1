package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.content.Intent
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.DeviceManagementLifecycle
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** The devices a player uses: each signed-in device is registered with the server. */
object DeviceManagement {
    private fun body(account: HiveAccount, showIntro: Boolean) = JSONObject()
        .put("vid", account.vid ?: "").put("player_token", account.accessToken ?: "")
        .put("did", account.did ?: Property.INSTANCE.getValue(AuthV4Keys.DID) ?: "")
        .put("device_model", Android.deviceModel).put("show_intro", showIntro)

    /** Registers this device for the signed-in account, then calls back (on a worker thread) whatever the server said. */
    fun checkDevice(activity: Activity, account: HiveAccount, showIntro: Boolean, callback: () -> Unit) {
        LoggerImpl.i("[DeviceManagement] checkDevice ${account.vid} on ${activity.localClassName}")
        AuthV4Network.call(UrlManager.AuthV4.deviceCheck, body(account, showIntro)) { result, _ ->
            LoggerImpl.i("[DeviceManagement] checkDevice: $result")
            callback()
        }
    }

    /** Opens the account's device management page over [activity]; [callback] once it closes. */
    fun show(activity: Activity, account: HiveAccount, showIntro: Boolean, callback: (ResultAPI) -> Unit) {
        LoggerImpl.i("[DeviceManagement] show ${account.vid} on ${activity.localClassName}")
        val intent = Intent().putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(activity, intent, DeviceManagementLifecycle(body(account, showIntro).toString(), callback))
    }
}
