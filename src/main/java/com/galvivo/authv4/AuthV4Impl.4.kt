package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.TAG
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android

object AuthV4Impl {

    /**
     * Every public call below rejects with NEED_INITIALIZE until this is true.
     */
    internal var isSetup = false
    /**
     * Only one sign, connect, disconnect or conflict operation may run at a time. Each public call
     * rejects with IN_PROGRESS while this is set.
     */
    internal var isInProgressSign = false

    private var playerInfo: AuthV4.PlayerInfo? = null
    /**
     * Conflict player kept for selectConflict and resolveConflict. A null or guest value makes
     * both of them reject.
     */
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    /**
     * Auth key of the custom sign-in that caused the stored conflict. Null or blank means the
     * conflict came from a provider sign-in.
     */
    internal var recentCustomSignInAuthKey: String? = null


    internal fun internalConnect(playerInfo: AuthV4.PlayerInfo, loginProvider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.i(TAG, "[internalConnect]")

        AuthV4Network.connect(playerInfo, loginProvider) { resultAPI, _, conflictPlayerInfo ->
            onConnectFinish(resultAPI, conflictPlayerInfo, fApiName, listener)
        }
    }


    @Synchronized
    fun connectWithAuthKey(authKey: String?, listener: AuthV4.AuthV4ConnectListener?) {
        // Captured before any check so that every result, including early rejections, is reported
        // against the same calling method name.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        // One snapshot of the session is used for the checks and the request, so a sign-out during
        // the call cannot swap the PlayerInfo halfway through.
        val session = playerInfo

        // With no listener there is nowhere to report a result, so the call ends silently with
        // only a log entry.
        if (listener == null ) {
            LoggerImpl.e(TAG, "[connectWithAuthKey] AuthV4ConnectListener is null.")
            return
        }
        if(!isSetup){
            val message = "[connectWithAuthKey] Need AuthV4 setup first."
            LoggerImpl.w(TAG, message)
            onConnectFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, message), null, callMethodName, listener)
            return
        }
        // check auth key
        if(authKey.isNullOrBlank() == true) {
            val message = "[connectWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.w(TAG, message)
            onConnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidParam, message), null, callMethodName, listener)
            return
        }
        if(isInProgressSign) {
            val message = "[connectWithAuthKey] Sign is already in progress."
            LoggerImpl.w(TAG, message)
            onConnectFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, message), null, callMethodName, listener)
            return
        }
        if (session == null ) {
            val message = "[connectWithAuthKey] Need sign in first."
            LoggerImpl.w(TAG, message)
            onConnectFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, message), null, callMethodName, listener)
            return
        }

        // Set only after every check passes, so a rejected call never leaves later sign operations
        // blocked as in progress.
        isInProgressSign = true

        internalCustomConnect(session, authKey, callMethodName, listener)
    }

    private fun internalCustomConnect(playerInfo: AuthV4.PlayerInfo, authKey: String?, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.i(TAG, "[internalCustomConnect]")

        AuthV4Network.customAuthConnect(playerInfo, authKey) { resultAPI, _, conflictPlayerInfo, _ ->
            onConnectFinish(resultAPI, conflictPlayerInfo, fApiName, listener)
        }
    }


    @Synchronized
    fun disconnect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4DisconnectListener?) {
        // A null ProviderType becomes a null name, which the blank check below rejects as an
        // invalid provider type.
        disconnect(providerType?.value, listener)
    }

    @Synchronized
    fun disconnect(providerName: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val session = playerInfo

        if (listener == null ) {
            LoggerImpl.e(TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }
        if(!isSetup){
            val message = "[disconnect] Need AuthV4 setup first."
            LoggerImpl.w(TAG, message)
            onDisconnectFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, message), callMethodName, listener)
            return
        }
        if(providerName.isNullOrBlank() == true ) {
            val message = "[disconnect] ProviderType is null."
            LoggerImpl.w(TAG, message)
            onDisconnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, message), callMethodName, listener)
            return
        }
        if(isInProgressSign) {
            val message = "[disconnect] Sign is already in progress."
            LoggerImpl.w(TAG, message)
            onDisconnectFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, message), callMethodName, listener)
            return
        }
        if (session == null ) {
            val message = "[disconnect] Need sign in first."
            LoggerImpl.w(TAG, message)
            onDisconnectFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, message), callMethodName, listener)
            return
        }

        val providerType = AuthV4.ProviderType.getProviderType(providerName)
        // Names that map to a known ProviderType are looked up in providerInfoData, and any other
        // name in customProviderInfoData. No entry means the provider is not connected to this
        // player.
        val providerInfo = if(providerType != null) session.providerInfoData[providerType] else session.customProviderInfoData[providerName]
        if (providerInfo == null) {
            val message = "[disconnect] this provider type is already disconnected, connect first."
            LoggerImpl.w(TAG, message)
            onDisconnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, message), callMethodName, listener)
            return
        }

        isInProgressSign = true

        AuthV4Network.disconnect(session, providerInfo) { resultAPI, _ ->
            onDisconnectFinish(resultAPI, callMethodName, listener)
        }
    }


    // Binds the conflicting provider to the current player, or switches to the selected player.
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val session = playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo
        val customSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null ) {
            LoggerImpl.e(TAG, "[selectConflict] AuthV4SignInListener is null.")
            return
        }
        if(!isSetup){
            val message = "[selectConflict] Need AuthV4 setup first."
            LoggerImpl.w(TAG, message)
            onSignInFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, message), null, callMethodName, listener)
            return
        }
        if(isInProgressSign) {
            val message = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(TAG, message)
            onSignInFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, message), null, callMethodName, listener)
            return
        }
        if (session == null ) {
            val message = "[selectConflict] Need sign in first."
            LoggerImpl.w(TAG, message)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, message), null, callMethodName, listener)
            return
        }
        // A guest conflict player is rejected the same way as a missing one.
        if (conflictPlayerInfo == null || conflictPlayerInfo.isGuest) {
            val message = "[selectConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(TAG, message)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, message), null, callMethodName, listener)
            return
        }
        // a blank auth key means the conflict came from a provider sign-in, otherwise from a custom sign-in
        val conflictProviderInfo =
            if(customSignInAuthKey.isNullOrBlank())
                // Only the first provider entry of the conflict player is used. An empty map gives
                // null and is rejected below.
                conflictPlayerInfo.providerInfoData.values.firstOrNull()
            else
                conflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        if (conflictProviderInfo == null) {
            val message = "[selectConflict] Conflict ProviderInfo is null. "
            LoggerImpl.w(TAG, message)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, message), null, callMethodName, listener)
            return
        }

        isInProgressSign = true
        // Choosing the current player's id binds the conflicting provider to this player. Any
        // other id switches to the conflict player by signing in again through that provider.
        if (session.playerId == selectedPlayerId) {
            internalSelectConflictBind(session, conflictPlayerInfo, conflictProviderInfo, callMethodName, listener)
        } else {
            internalSelectConflictSwitch(session, conflictProviderInfo, customSignInAuthKey, callMethodName, listener)
        }
    }


    private fun internalSelectConflictBind(localPlayerInfo: AuthV4.PlayerInfo, localRecentConflictPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSelectConflictBind")

        AuthV4Network.selectIdp(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo) { resultAPI, selectedPlayerInfo, _ ->
            onSignInFinish(resultAPI, selectedPlayerInfo, fApiName, listener)
        }
    }

    private fun internalSelectConflictSwitch(localPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, customSignInAuthKey: String?, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSelectConflictSwitch")

        // Every provider of the current player except the conflicting one is logged out before the
        // switch. The logout results are ignored and do not delay the sign-in.
        for (provider in localPlayerInfo.providerInfoData.keys) { // logout
            if (provider == conflictProviderInfo.providerType) continue
            AuthV4ProviderAdapter.getInstance(provider)?.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onLogout(resultAPI: ResultAPI) {
                }
            })
        }

        // The stored conflict is cleared before the new sign-in starts, so a later selectConflict
        // or resolveConflict cannot act on it again.
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null

        // A blank stored key means a provider sign-in produced the conflict, so the switch repeats
        // that path. Otherwise the custom sign-in is repeated with the stored key.
        if (customSignInAuthKey.isNullOrBlank()) {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        } else {
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        }
    }


    /**
     * Logs out of the provider of the recent conflict and clears the stored conflict state.
     */
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        LoggerImpl.i(TAG, "resolveConflict")

        val callMethodName = LoggerImpl.getCallMethodName(2)
        val session = playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo
        val customSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null ) {
            LoggerImpl.e(TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }
        if(!isSetup){
            val message = "[resolveConflict] Need AuthV4 setup first."
            LoggerImpl.w(TAG, message)
            val resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, message)
            // Unlike the other calls, resolveConflict reports errors by calling the listener
            // directly on the main thread.
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                listener.onAuthV4ResolveConflict(resultAPI)
            }
            return
        }
        if(isInProgressSign) {
            val message = "[resolveConflict] Sign is already in progress."
            LoggerImpl.w(TAG, message)
            val resultAPI = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, message)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                listener.onAuthV4ResolveConflict(resultAPI)
            }
            return
        }
        if (session == null) {
            val message = "[resolveConflict] Need sign in first."
            LoggerImpl.w(TAG, message)
            val resultAPI = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, message)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                listener.onAuthV4ResolveConflict(resultAPI)
            }
            return
        }
        if (conflictPlayerInfo == null || conflictPlayerInfo.isGuest) {
            val message = "[resolveConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(TAG, message)
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                listener.onAuthV4ResolveConflict(resultAPI)
            }
            return
        }
        // a blank auth key means the conflict came from a provider sign-in, otherwise from a custom sign-in
        val conflictProviderInfo =
            if(customSignInAuthKey.isNullOrBlank())
                conflictPlayerInfo.providerInfoData.values.firstOrNull()
            else
                conflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        if (conflictProviderInfo == null) {
            val message = "[resolveConflict] Conflict ProviderInfo is null. "
            LoggerImpl.w(TAG, message)
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                listener.onAuthV4ResolveConflict(resultAPI)
            }
            return
        }

        val providerType = conflictProviderInfo.providerType

        isInProgressSign = true

        // With no adapter for the conflict provider there is nothing to log out. The conflict
        // state is cleared and success is reported.
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val message = "[resolveConflict] $providerType Success (not instance)"
            recentConflictPlayerInfo = null
            recentCustomSignInAuthKey = null
            isInProgressSign = false
            LoggerImpl.w(TAG, message)
            val resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                listener.onAuthV4ResolveConflict(resultAPI)
            }
        } else {
            // The conflict state and the in-progress flag are cleared when logout finishes,
            // whatever its result. The logout result is passed to the listener unchanged.
            provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onLogout(resultAPI: ResultAPI) {
                    recentConflictPlayerInfo = null
                    recentCustomSignInAuthKey = null
                    isInProgressSign = false
                    Android.runOnMainThread {
                        LoggerImpl.apiCallbackLog(TAG, callMethodName, resultAPI.toString())
                        listener.onAuthV4ResolveConflict(resultAPI)
                    }
                }
            })
        }
    }

}
