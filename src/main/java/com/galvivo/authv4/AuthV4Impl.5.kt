package com.galvivo.authv4

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide sign-in state. The entry points check isSetup first, then the other preconditions,
 * and report each rejection through the listener.
 */
object AuthV4Impl {
    /**
     * Listener callbacks for early rejections are posted here. They always run on the main thread
     * and after the calling method has returned.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())
    internal var isSetup = false
    private var playerInfo: AuthV4.PlayerInfo? = null
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    internal var recentCustomSignInAuthKey: String? = null

    /**
     * Blocks a second showSignIn or showConflictSelection. It is set to true only after every
     * precondition has passed, so a rejected call leaves it unchanged.
     */
    internal var isInProgressSign = false
    
    fun getProfile(playerIdList: ArrayList<Long>?, listener : AuthV4.AuthV4GetProfileListener?) {
        // Captured before any early return, so every callback log names the caller.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        // Snapshot of the signed-in player. The checks below and the network callback use this
        // value even if the field changes meanwhile.
        val playerInfo = this.playerInfo
        // A null listener is only logged. No callback can be made.
        if(listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }
        if(!this.isSetup) {
            val message =  "[getProfile] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                message)
            this.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, callMethodName, "$result")
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        if(playerInfo == null) {
            val message = "[connect] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(ResultAPI.INVALID_SESSION,
                ResultAPI.Code.AuthV4NeedSignIn,
                message)
            this.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, callMethodName, "$result")
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        // A null list is rejected, but an empty list is passed through to the request.
        if(playerIdList == null) {
            val message = "[getProfile] player id list is null."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidPlayeridList,
                message)
            this.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, callMethodName, "$result")
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        // The callback receives the snapshot, not a later read of playerInfo.
        AuthV4Network.ProfileApi.getPlayer(playerIdList, GetProfileCallback(playerInfo, callMethodName, listener))
    }
    
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if(listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        if(!this.isSetup) {
            val message = "[showSignIn] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                message)
            onSignInFinish(result, null, callMethodName, listener)
            return
        }

        if(this.isInProgressSign) {
            val message = "[showSignIn] Sign is already in progress"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.AuthV4InProgress,
                message)
            onSignInFinish(result, null, callMethodName, listener)
            return
        }

        // Both the persisted serialized player and the in-memory one count as an existing session.
        // Either one blocks a new sign-in.
        val playerInfo = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        if(playerInfo != null || this.playerInfo != null) {
            val message = "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.AuthV4SessionExist,
                message)
            onSignInFinish(result, null, callMethodName, listener)
            return
        }

        this.isInProgressSign = true

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val postJson = putCI(JSONObject())
        val jsonString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // Blank, missing or unparsable agreement data is treated as absent. It is then sent as
        // JSON null, so the agreement key is always present.
        val agreedDataJSONArray = try {
            if (!jsonString.isNullOrBlank()) {
                JSONArray(jsonString)
            } else {
                null
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }
        try {
            postJson.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postJson.put(HiveKeys.KEY_did, did)
            // The same SDK version literal is sent by showConflictSelection. Both must change
            // together.
            postJson.put(HiveKeys.KEY_sdk_version, "4.16.2.0")
            postJson.put(HiveKeys.KEY_os_version, Android.OSVersion)
            postJson.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            postJson.put(HiveKeys.KEY_os, Platform.getPlatform())
            postJson.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postJson.put(HiveKeys.KEY_country, Android.country)
            postJson.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            postJson.put(HiveKeys.KEY_agreement, agreedDataJSONArray ?: JSONObject.NULL)

        } catch (e: Exception) {
            val message = "[showSignIn] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4JsonException,
                message
            )
            onSignInFinish(result, null, callMethodName, listener)
            return
        }
        val postData = postJson.toString()
        /** @see HiveUiActivity.launch */
        HiveUiActivity.launch(
            HiveActivity.recentActivity as Context,
            ShowSignInLifecycle(postData, callMethodName, listener))
    }
    
    /** 
     * 로그인 선택 화면
     * 
     * 서버에서 사용자의 playerId가 상충되었을 경우 로그인 선택 화면을 띄웁니다.
     * 
     * @param currentPlayerData : 현재 로그인한 사용자 player_id에 해당하는 사용자 데이터를 의미합니다.
     * 
     * @param conflictPlayerData : 상충되는 player_id에 해당하는 사용자 데이터를 의미합니다.
     * 
     * @param listener : 로그인 콜백. 로그인 결과를 전달 받습니다.
     * 
     * */
    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo

        // The conflicting player comes from recentConflictPlayerInfo, not from the parameters. The
        // two maps only supply display data.
        val conflictPlayerInfo = this.recentConflictPlayerInfo

        // NOTE: Custom Login : ProviderType을 표시하기 위한 custom key
        val customLoginProviderCustomKeyForView = this.recentCustomSignInAuthKey

        if(listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        if(!(this.isSetup)) {
            val message = "[showConflictSelection] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )
            onSignInFinish(result, null, callMethodName, listener)
            return
        }
        if(this.isInProgressSign) {
            val message = "[showConflictSelection] Sign is already in progress"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.AuthV4InProgress,
                message
            )
            onSignInFinish(result, null, callMethodName, listener)
            return
        }
        if(playerInfo == null) {
            val message = "[showConflictSelection] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.AuthV4NeedSignIn,
                message
            )

            onSignInFinish(result, null, callMethodName, listener)
            return
        }
        if(conflictPlayerInfo == null) {
            val message = "[showConflictSelection] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                message
            )

            onSignInFinish(result, null, callMethodName, listener)
            return
        }
        if(currentPlayerData == null && conflictPlayerData == null) {
            val message = "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                message
            )

            onSignInFinish(result, null, callMethodName, listener)
            return
        }

        // A non-blank custom sign-in key selects the custom provider map. Only the first entry of
        // the chosen map is used, and an empty map is rejected below.
        val providerInfo = if(customLoginProviderCustomKeyForView.isNullOrBlank()) {
            conflictPlayerInfo.providerInfoData.values.firstOrNull()
        } else {
            // NOTE: Custom Login
            conflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        }

        if(providerInfo == null) {
            val message = "[showConflictSelection] Conflict ProviderInfo is null. "
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                message
            )

            onSignInFinish(result, null, callMethodName, listener)
            return
        }
        val providerType = providerInfo.providerType

        // Set before the payload is built, so a failure in the try block must still end through
        // onSignInFinish.
        this.isInProgressSign = true

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val postJson = putCI(JSONObject())
        try {
            var beforePlayerData: JSONObject? = null
            var afterPlayerData: JSONObject? = null
            // Each map is sorted by its player_id, not by which parameter it came from. With
            // current id 100 and conflict id 200, a currentPlayerData holding player_id 200
            // becomes afterPlayerData.
            if(currentPlayerData != null) {
                // player_id must be a Long. A missing or differently typed value makes the cast
                // throw, which the catch below reports as AuthV4JsonException.
                val currentPlayerId = currentPlayerData["player_id"] as Long
                if(playerInfo.playerId == currentPlayerId) {
                    beforePlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
                } else if(conflictPlayerInfo.playerId == currentPlayerId) {
                    afterPlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
                }
            }
            // If both maps carry the same matching id, this map overwrites the slot set above, and
            // only one side is sent.
            if(conflictPlayerData != null) {
                val conflictPlayerId = conflictPlayerData["player_id"] as Long
                if(playerInfo.playerId == conflictPlayerId) {
                    beforePlayerData = Android.mapToJSON(conflictPlayerData) as JSONObject
                } else if(conflictPlayerInfo.playerId == conflictPlayerId) {
                    afterPlayerData = Android.mapToJSON(conflictPlayerData) as JSONObject
                }
            }

            postJson.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postJson.put(HiveKeys.KEY_did, did)
            postJson.put(HiveKeys.KEY_sdk_version, "4.16.2.0")
            postJson.put(HiveKeys.KEY_os_version, Android.OSVersion)
            postJson.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            postJson.put(HiveKeys.KEY_os, Platform.getPlatform())
            postJson.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postJson.put(HiveKeys.KEY_country, Android.country)
            postJson.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

            // Screen type depends on which players' data matched: both, only the current one, or only the conflicting one.
            if(beforePlayerData != null && afterPlayerData != null) {
                postJson.put(HiveKeys.KEY_view_id, "bs")
            } else if(beforePlayerData != null && afterPlayerData == null) {
                postJson.put(HiveKeys.KEY_view_id, "bind")
            } else if(beforePlayerData == null && afterPlayerData != null) {
                postJson.put(HiveKeys.KEY_view_id, "switch")
            } else {
                // ERROR
                throw Exception("currentPlayerData and conflictPlayerData are invaild.")
            }

            // Order is fixed: the signed-in player's data first, the conflicting player's data
            // second.
            val dataItems = JSONArray()
            if(beforePlayerData != null) {
                dataItems.put(beforePlayerData)
            }
            if(afterPlayerData != null) {
                dataItems.put(afterPlayerData)
            }
            postJson.put(HiveKeys.KEY_data, dataItems)
        } catch (e: Exception) {
            if(Configuration.useLog) e.printStackTrace()
            val message = "[selectLogin] invalid post data: $e"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4JsonException,
                message
            )

            onSignInFinish(result, null, callMethodName, listener)
            return
        }
        val postData = postJson.toString()
        /** @see HiveUiActivity.launch */
        HiveUiActivity.launch(
            HiveActivity.recentActivity as Context,
            ShowConflictLifecycle(postData, providerType, listener, callMethodName))
    }
    
    /**
     * Unlike the sign-in screens, this does not check or set isInProgressSign.
     */
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo
        if(listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }
        if(!(this.isSetup)) {
            val message = "[showProfile] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                message)
            this.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, callMethodName, "$result")
                listener.onAuthV4ShowProfile(result)
            }
            return
        }
        // Zero and negative ids are rejected.
        if(playerId <= 0) {
            val message = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                message)
            this.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, callMethodName, "$result")
                listener.onAuthV4ShowProfile(result)
            }
            return
        }
        // A linked HIVE provider with no stored HIVE session needs a session fetched before the
        // profile can be shown. Otherwise the profile is shown directly.
        if(playerInfo != null) {
            val hiveProviderInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
            val hiveSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
            if(hiveProviderInfo != null && hiveSession.isNullOrBlank()) {
                AuthV4Network.Membership.getSession(playerInfo, ShowProfileSessionCallback(callMethodName, playerInfo, playerId, listener))
            } else {
                // NOTE: HIVE 로그인 정보가 있거나, hiveProviderInfo가 없는 경우.
                internalShowProfile(callMethodName, HiveActivity.recentActivity, playerInfo, playerId, listener)
            }
            return
        }
        // No signed-in player: handled on the main thread by showProfileLambda27.
        this.mainLooperHandler.post { showProfileLambda27(callMethodName, listener) }
    }
}

/**
 * Continues showProfile after the HIVE session request. The profile is shown only if that request
 * succeeded.
 */
private class ShowProfileSessionCallback(
    private val mApiName: String,
    private val mPlayerInfo: AuthV4.PlayerInfo,
    private val mTargetPlayerId: Long,
    private val mListener: AuthV4.AuthV4ShowProfileListener) : AuthResultCallback {
    /**
     * The activity is taken when the callback is created, that is, when the session request
     * starts, not when it completes.
     */
    private val mActivity = HiveActivity.recentActivity
    override fun onCallback(result: ResultAPI, data: JSONObject?) {
        if(result.isSuccess) {
            AuthV4Impl.internalShowProfile(this.mApiName, this.mActivity, this.mPlayerInfo, this.mTargetPlayerId, this.mListener)
        } else {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, this.mApiName, "$result")
            this.mListener.onAuthV4ShowProfile(result)
        }
    }
}
