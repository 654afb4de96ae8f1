package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import kotlin.concurrent.thread

/** The devices a player uses: each signed-in device is registered with the server. */
object DeviceManagement {
    private fun body(account: HiveAccount, showIntro: Boolean) = JSONObject()
        .put("vid", account.vid ?: "").put("player_token", account.accessToken ?: "")
        .put("did", account.did ?: Property.INSTANCE.getValue(AuthV4Keys.DID) ?: "")
        .put("device_model", Android.deviceModel).put("show_intro", showIntro)

    private fun request(url: String, body: JSONObject, done: (ResultAPI, JSONObject) -> Unit) = thread {
        val response = (HiveProtocol.Plain(url, body).request() as HiveProtocol.Plain).response
        val result = if (response.isSuccess) ResultAPI()
            else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError, response.resultMessage)
        Handler(Looper.getMainLooper()).post { done(result, response.json) }
    }

    /** Registers this device for the signed-in account, then calls back whatever the server said. */
    fun checkDevice(activity: Activity, account: HiveAccount, showIntro: Boolean, callback: () -> Unit) {
        LoggerImpl.i("[DeviceManagement] checkDevice ${account.vid} on ${activity.localClassName}")
        request(UrlManager.AuthV4.deviceCheck, body(account, showIntro)) { result, _ ->
            LoggerImpl.i("[DeviceManagement] checkDevice: $result")
            callback()
        }
    }

    /** The device management of the account (job V11): the server's device list for now. */
    fun show(activity: Activity, account: HiveAccount, showIntro: Boolean, callback: (ResultAPI) -> Unit) {
        LoggerImpl.i("[DeviceManagement] show ${account.vid} on ${activity.localClassName}")
        request(UrlManager.AuthV4.deviceList, body(account, showIntro)) { result, _ -> callback(result) }
    }
}
