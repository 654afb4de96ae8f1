package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

/** Answer of a platform-server call made for a screen or a query. */
interface AuthResultCallback {
    fun onCallback(result: ResultAPI, data: JSONObject?)
}

/** A provider's profile of the signed-in user. */
class Profile(val name: String?, val imageUrl: String?)

/** Answers getProfile with the players of the server's answer (`players`). */
internal class GetProfileCallback(
    private val playerInfo: AuthV4.PlayerInfo,
    private val apiName: String,
    private val listener: AuthV4.AuthV4GetProfileListener,
) : AuthResultCallback {
    override fun onCallback(result: ResultAPI, data: JSONObject?) {
        val players = data?.optJSONArray("players")?.let { a ->
            (0 until a.length()).mapNotNullTo(ArrayList()) { AuthV4.PlayerInfo.fromJSON(a.optJSONObject(it)) }
        }
        LoggerImpl.d(AuthV4.TAG, "[getProfile] for ${playerInfo.playerId}: ${players?.size}")
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, "$result")
            listener.onAuthV4GetProfile(result, if (result.isSuccess) players else null)
        }
    }
}

/** Opens the inquiry once the member session was fetched. */
internal class InquirySessionCallback(private val apiName: String, private val listener: AuthV4.AuthV4ShowInquiryListener) : AuthResultCallback {
    override fun onCallback(result: ResultAPI, data: JSONObject?) {
        if (result.isSuccess) AuthV4Impl.mainLooperHandler.post { AuthV4Impl.internalShowInquiry(apiName, listener) }
        else AuthV4Impl.mainLooperHandler.post { LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, "$result"); listener.onAuthV4ShowInquiry(result) }
    }
}

/** Opens the user's inquiries once the member session was fetched. */
internal class MyInquirySessionCallback(private val apiName: String, private val listener: AuthV4.AuthV4ShowMyInquiryListener) : AuthResultCallback {
    override fun onCallback(result: ResultAPI, data: JSONObject?) {
        if (result.isSuccess) AuthV4Impl.mainLooperHandler.post { AuthV4Impl.internalShowMyInquiry(apiName, listener) }
        else AuthV4Impl.mainLooperHandler.post { LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, "$result"); listener.onAuthV4ShowMyInquiry(result) }
    }
}

/** Opens the chatbot inquiry once the member session was fetched. */
internal class ChatbotInquirySessionCallback(
    private val apiName: String, private val additionalInfo: String, private val listener: AuthV4.AuthV4ShowChatbotInquiryListener,
) : AuthResultCallback {
    override fun onCallback(result: ResultAPI, data: JSONObject?) {
        if (result.isSuccess) AuthV4Impl.mainLooperHandler.post { AuthV4Impl.internalShowChatbotInquiry(apiName, additionalInfo, listener) }
        else AuthV4Impl.mainLooperHandler.post { LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, "$result"); listener.onAuthV4ShowChatbotInquiry(result) }
    }
}

/** The maintenance (or block) popup over the game, outside setup: it only informs. */
internal object Dialog {
    fun maintenance(list: ArrayList<AuthV4.AuthV4MaintenanceInfo>) {
        val info = list.firstOrNull() ?: return
        com.galvivo.auth.MaintenanceDialog(HiveActivity.recentActivity, info, {
            if (list.size > 1) maintenance(ArrayList(list.drop(1)))
        }) { }.show()
    }
}
