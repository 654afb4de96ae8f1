package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HiveGraph
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject

object AuthV4Impl {

    internal var isInProgressSign = false
    internal var isInProgressTerms = false
    internal var isSetup = false
    private var playerInfo: AuthV4.PlayerInfo? = null

    /**
     * Bound to the main looper, so every result posted through it reaches the listener on the UI
     * thread, whatever thread the API was called from.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    // =============================================================================================
    // MARK: - Show Profile
    // =============================================================================================

    private fun showProfileNeedSignIn(fApiName: String, listener: AuthV4.AuthV4ShowProfileListener) {
        // This result goes to the listener directly on the calling thread, not through
        // mainLooperHandler.
        val needSignInMsg = "[showConflictSelection] Need sign in first."
        LoggerImpl.w(AuthV4.TAG, needSignInMsg)
        val api = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,needSignInMsg)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
        listener.onAuthV4ShowProfile(api)
    }

    internal fun internalShowProfile(
        fApiName: String,
        activity: Activity,
        playerInfo: AuthV4.PlayerInfo,
        targetPlayerId: Long,
        listener: AuthV4.AuthV4ShowProfileListener
    ) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        // This is null when the player has no HIVE provider entry, so non-HIVE players send no
        // user id.
        val userId = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]?.providerUserId
        val sessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

        val postData = JSONObject()
        // Any failure while building the body ends the call with INVALID_PARAM before any UI is
        // launched.
        try {
            put(postData, HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(postData, HiveKeys.KEY_did, did)
            put(postData, HiveKeys.KEY_sdk_version, "4.16.2.0")
            put(postData, HiveKeys.KEY_os_version, Android.getOSVersion())
            // The API level is sent as a string, not as a number.
            put(postData, HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
            put(postData, HiveKeys.KEY_os, Platform.platform)
            put(postData, HiveKeys.KEY_device_model, Android.getDeviceModel())
            put(postData, HiveKeys.KEY_country, Android.country)
            put(postData, HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            put(postData, HiveKeys.KEY_player_id, playerInfo.playerId)
            put(postData, HiveKeys.KEY_authorization, playerInfo.playerToken)
            put(postData, HiveKeys.KEY_user_id, userId)
            put(postData, HiveKeys.KEY_session_key, sessionKey)
            put(postData, HiveKeys.KEY_is_ingame, "Y")
        } catch (e: Exception) {
            val invalidParamMsg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, invalidParamMsg)
            val api = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, invalidParamMsg)
            // The error is posted rather than delivered inline, so the listener is never called
            // before this method returns.
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4ShowProfile(api)
            }
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background",true)
        // The body is serialized to a string here, so the lifecycle receives a fixed snapshot of
        // these values.
        HiveUiActivity.launch(activity, intent, ShowProfileLifecycle(targetPlayerId, postData.toString(), playerInfo, fApiName, listener))
    }

    // =============================================================================================
    // MARK: - Show Inquiry
    // =============================================================================================

    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {

        // The name is taken before any early return, so every callback log below carries the same
        // API name.
        val fApiName = LoggerImpl.getCallMethodName(2)

        // The player info is read once, so the provider check and the session request below see
        // the same value.
        val playerInfo = AuthV4Impl.playerInfo
        // With no listener there is nowhere to report a result, so the call only logs and returns.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (isSetup == false) {
            val needSetup = "[showInquiry] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, needSetup)
            val api = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, needSetup)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4ShowInquiry(api)
            }
            return
        }

        val hiveProviderInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // get membership session
        if (hiveProviderInfo != null && (memberSession.isNullOrBlank())) {
            // The inquiry is opened later from InquirySessionCallback, so this path returns
            // without launching anything.
            AuthV4Network.Membership.getSession(playerInfo, InquirySessionCallback(fApiName, listener))
            return
        }

        internalShowInquiry(fApiName, listener)
    }

    internal fun internalShowInquiry(fApiName: String, listener: AuthV4.AuthV4ShowInquiryListener) {
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        // Only a null session is skipped. A blank one is still attached as default data.
        if (memberSession != null) {
            HiveGraph.addDefaultData("peppermint", memberSession)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background",true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, InquiryLifecycle(fApiName, listener))
    }

    // =============================================================================================
    // MARK: - Show My Inquiry
    // =============================================================================================

    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) {

        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Impl.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }

        if (isSetup == false) {
            val needSetup = "[showMyInquiry] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, needSetup)
            val api = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, needSetup)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4ShowMyInquiry(api)
            }
            return
        }

        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // get membership session
        if (memberSession.isNullOrBlank()) {
            var isCompleted = false
            val hiveProviderInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
            if (hiveProviderInfo != null) {
                isCompleted = true
                AuthV4Network.Membership.getSession(playerInfo, MyInquirySessionCallback(fApiName, listener))
            }
            // Provider not supported MyInquiry show.
            if (!isCompleted) {
                mainLooperHandler.post {
                    // This result carries no message, unlike the other error results.
                    val api = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                    listener.onAuthV4ShowMyInquiry(api)
                }
            }
        } else {
            internalShowMyInquiry(fApiName, listener)
        }
    }

    internal fun internalShowMyInquiry(fApiName: String, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSession != null) {
            HiveGraph.addDefaultData("peppermint", memberSession)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background",true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, MyInquiryLifecycle(fApiName, listener))
    }

    // =============================================================================================
    // MARK: - Show Chatbot Inquiry
    // =============================================================================================

    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) {

        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Impl.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (isSetup == false) {
            val needSetup = "[showChatbotInquiry] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, needSetup)
            val api = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, needSetup)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4ShowChatbotInquiry(api)
            }
            return
        }

        // This follows the same rule as showInquiry: a session is fetched only for HIVE players
        // with no stored session, and additionalInfo is passed through the callback unchanged.
        val hiveProviderInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // get membership session
        if (hiveProviderInfo != null && (memberSession.isNullOrBlank())) {
            AuthV4Network.Membership.getSession(playerInfo, ChatbotInquirySessionCallback(fApiName, additionalInfo, listener))
            return
        }

        internalShowChatbotInquiry(fApiName, additionalInfo, listener)
    }

    internal fun internalShowChatbotInquiry(fApiName: String, additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener) {
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (memberSession != null) {
            HiveGraph.addDefaultData("peppermint", memberSession)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background",true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ChatbotInquiryLifecycle(additionalInfo, fApiName, listener))
    }

    // =============================================================================================
    // MARK: - Show Terms
    // =============================================================================================

    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (isSetup == false) {
            val needSetup = "[showTerms] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, needSetup)
            val api = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, needSetup)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4ShowTerms(api)
            }
            return
        }

        // This result is delivered synchronously on the calling thread, unlike the setup check
        // above.
        if (isInProgressTerms) {
            val inProgressMsg = "[showTerms] is in progress."
            LoggerImpl.w(AuthV4.TAG, inProgressMsg)
            listener.onAuthV4ShowTerms(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, inProgressMsg))
            return
        }
        // The flag is set before the launch, so a repeated call gets IN_PROGRESS until it is
        // cleared again.
        isInProgressTerms = true

        // A missing review URL becomes an empty string, so the lifecycle always receives a
        // non-null value.
        val reviewUrl = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL) ?: ""
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")
        // This launch passes no intent, so the terms screen does not get the
        // hive_ui_clear_background extra that the other screens set.
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), TermsLifecycle(reviewUrl, listener, fApiName))
    }

    // =============================================================================================
    // MARK: - Show Adult Confirm
    // =============================================================================================

    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        // check listener
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        // check setup
        if (!isSetup) {
            val needSetup = "[showAdultConfirm] need setup first"
            LoggerImpl.w(AuthV4.TAG, needSetup)
            val api = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, needSetup)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4AdultConfirm(api)
            }
            return
        }

        // check sign in progression
        if (isInProgressSign) {
            val inProgressSign = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, inProgressSign)
            val api = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, inProgressSign)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4AdultConfirm(api)
            }
            return
        }

        // check player info
        val playerInfo = AuthV4Impl.playerInfo
        // The local snapshot is checked, so the lifecycle receives a non-null player info even if
        // the stored field changes afterwards.
        if (playerInfo == null) {
            val needSignIn = "[selectConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, needSignIn)
            val api = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, needSignIn)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4AdultConfirm(api)
            }
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background",true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, AdultConfirmLifecycle(playerInfo, fApiName, listener))
    }

}
