package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Idp
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.AuthV4.TAG
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

/**
 * Shared sign-in state for the process. isInProgressSign lets only one of signIn,
 * signInWithAuthKey, signOut, playerDelete and connect run at a time; each sets it only after its
 * own checks pass.
 */
internal object AuthV4Impl {

    private var hasGoogleProvider = false
    internal var isInProgressSign = false
    internal var isSetup = false
    private var playerInfo: AuthV4.PlayerInfo? = null
    private var idpList = ArrayList<AuthV4.ProviderType>()

    /**
     * The agreement result is passed to onSetupFail unchanged.
     */
    internal fun onAgreementFail(resultAPI: ResultAPI) {
        LoggerImpl.i(TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        onSetupFail(resultAPI)
    }

    internal fun onMaintenanceFail(buttonAction: Auth.AuthMaintenanceActionType) {
        LoggerImpl.i(TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        // Only DONE maps to a code without the DoExit suffix. TIMEOVER, OPEN_URL, EXIT and any
        // other action all map to DoExit codes.
        val resultAPI = when (buttonAction) {
            Auth.AuthMaintenanceActionType.TIMEOVER ->
                ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            Auth.AuthMaintenanceActionType.OPEN_URL ->
                ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            Auth.AuthMaintenanceActionType.EXIT ->
                ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            Auth.AuthMaintenanceActionType.DONE ->
                ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            else ->
                ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
        }
        onSetupFail(resultAPI)
    }

    /**
     * hasGoogleProvider is reset here and recomputed only in processSignInType. On failure,
     * idpList keeps its previous contents.
     */
    internal fun processGetIDPList(triple: Triple<ResultAPI, Idp?, ArrayList<AuthV4.ProviderType>>) {
        LoggerImpl.i(TAG, "[Setup. request Get IDP List]")
        val (resultAPI, _, providerTypeList) = triple
        hasGoogleProvider = false
        if (resultAPI.isSuccess()) {
            idpList = providerTypeList
        }
    }

    /**
     * Decides how setup finishes. A stored session that deserializes means auto sign-in. Without
     * one, an empty provider list is a failure, and that result replaces any missing-did error.
     * With a stored session, a missing-did error is kept.
     */
    internal fun processSignInType() {
        LoggerImpl.i(TAG, "[Setup. processSignInType]")
        val temp = ResultAPI()
        val did= Property.INSTANCE.getValue(AuthV4Keys.DID)

        var resultAPI = if (did.isNullOrBlank()) {
            ResultAPI(
                resultCode = ResultAPI.Code.AuthV4InvalidParamDid,
                message = "did is null",
                baseCode = ResultAPI.NETWORK
            )
        } else {
            temp
        }

        var isAutoSignIn = false
        val cachedPlayerInfo = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        cachedPlayerInfo?.let {
            isAutoSignIn = true
        } ?: kotlin.run {
            // Stored player info that cannot be rebuilt is blanked and written out, so later reads
            // find no session instead of the same unreadable value.
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
        }

        // An empty provider list is only fatal without a cached session, because auto sign-in does
        // not need to pick a provider.
        if (!isAutoSignIn && idpList.isEmpty()) {
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
        }

        // Derived from the list kept by processGetIDPList, after the emptiness check.
        hasGoogleProvider = idpList.contains(AuthV4.ProviderType.GOOGLE)

        onSetupFinish(resultAPI, isAutoSignIn, did, idpList, cachedPlayerInfo)
    }

    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        signIn(providerType = providerType, tokenFromWeb = null, listener = listener)
    }

    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, tokenFromWeb: String?=null, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        // A null listener gets no callback at all, so nothing is reported.
        if (listener == null) {
            LoggerImpl.e(TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if (isSetup == false) {
            val msg = "[SignIn] Need AuthV4 setup first"
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized, msg
                ), null, fApiName, listener
            )
            return
        }

        if (isInProgressSign == true) {
            val msg = "[SignIn] Sign is already in progress"
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress, msg
                ), null, fApiName, listener
            )
            return
        }

        // This reads the persisted serialization, not the in-memory playerInfo field that
        // playerDelete and connect use.
        val playerInfo: AuthV4.PlayerInfo? =
            AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        // Session rule: AUTO is accepted only when a stored session exists, and every other
        // provider type only when none exists.
        if (null != playerInfo && providerType != AuthV4.ProviderType.AUTO) {
            val msg = "[SignIn] Exist remain session. please SignOut first."
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4SessionExist,
                    msg
                ), null, fApiName, listener
            )
            return
        } else if (null == playerInfo && providerType == AuthV4.ProviderType.AUTO) {
            val msg = "[SignIn] Does not exist remain session. please SignIn Provider."
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4SessionNotExist,
                    msg
                ), null, fApiName, listener
            )
            return
        }

        // Set only after setup, in-progress and session checks pass. Every branch below ends in
        // onSignInFinish, directly or from a callback.
        isInProgressSign = true

        when (providerType) {
            AuthV4.ProviderType.AUTO -> {
                // 자동로그인일 경우 by AuthV4.ProviderType.AUTO
                internalSignInPlayer(fApiName, listener)
            }
            AuthV4.ProviderType.GUEST -> {
                // With no web token, a reCAPTCHA token is taken from the GOOGLE adapter whatever
                // the provider list says. If that adapter is missing, guest sign-in still goes
                // ahead with a null token.
                if (tokenFromWeb.isNullOrBlank()) {
                    AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.GOOGLE).run {
                        if (this == null) {
                            internalSignInGuest(fApiName, null, listener)
                            LoggerImpl.w(TAG, "[reCAPTCHA] Google Provider is null.")
                        } else {
                            // The callback's first argument is ignored, so guest sign-in runs with
                            // whatever token comes back.
                            executeRecaptcha { _, recaptchaToken ->
                                internalSignInGuest(fApiName, recaptchaToken, listener)
                            }
                        }
                    }
                } else {
                    LoggerImpl.d(TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                    internalSignInGuest(fApiName, tokenFromWeb, listener)
                }
            }
            else -> { // APPLE, FACEBOOK, GOOGLE, HIVE, QQ, VK, WECHAT, SIGNIN_APPLE, HUAWEI, WEIBO and the rest
                signInProvider(fApiName, providerType, listener)
            }
        }
    }

    // 새로운 계정으로 Guest 로그인을 하는 경우
    internal fun internalSignInGuest(fApiName: String?, recaptchaToken: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSignInGuest")
        AuthV4Network.signIn(recaptchaToken) { resultAPI, signedPlayerInfo, _ ->
            onSignInFinish(resultAPI, signedPlayerInfo, fApiName, listener)
        }
    }

    private fun internalSignInPlayer(fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSignInPlayer")

        // Falls back to the cached player info when the server callback returns none, so the
        // listener still gets a player.
        AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))?.let { playerInfo ->
            AuthV4Network.signInPlayer(playerInfo) { resultAPI, signedPlayerInfo, _ ->
                onSignInFinish(resultAPI, signedPlayerInfo ?: playerInfo, fApiName, listener)
            }
        } ?: kotlin.run {
            // Same cleanup as in processSignInType: an unreadable stored session is blanked before
            // the failure is reported.
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()

            onSignInFinish(
                ResultAPI(
                    resultCode = ResultAPI.Code.AuthV4InvalidSavedPlayerInfo,
                    message = "invalid param (not exist saved player info.",
                    baseCode = ResultAPI.INVALID_PARAM
                ), null, fApiName, listener
            )
        }
    }

    /**
     * An unknown adapter is reported as AuthV4NotSupportedProviderType. A successful provider
     * login then goes through the gamer-id lookup before the IdP sign-in.
     */
    private fun signInProvider(fApiName: String?, providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        AuthV4ProviderAdapter.getInstance(providerType).run {
            if (this == null) {
                val msg = "[SignInProvider] this provider type is invalid. : $providerType"
                LoggerImpl.w(TAG, msg)
                onSignInFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4NotSupportedProviderType, msg
                    ), null, fApiName, listener
                )
            } else {
                login(AuthV4ProviderAdapter.ProviderLoginListener { resultAPI, _ ->
                    if (resultAPI.isSuccess()) {
                        processGamerId(this, fApiName, listener)
                    } else {
                        onSignInFinish(resultAPI, null, fApiName, listener)
                    }
                })
            }
        }
    }

    /**
     * Provider overload: looks up the gamer id for the logged-in adapter, then signs in with the
     * returned IdP token and player.
     */
    private fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "processGamerId()")
        AuthV4Network.isGamerId(provider) { resultAPI, idpUserToken, player, _ ->
            if (resultAPI.isSuccess()) {
                internalSignInProvider(provider, idpUserToken, player, fApiName, listener)
            } else {
                onSignInFinish(resultAPI, null, fApiName, listener)
            }
        }
    }

    // 새로운 계정으로 Provider 로그인을 하는 경우
    internal fun internalSignInProvider(provider: AuthV4ProviderAdapter, idpUserToken: String?, player: String?, fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSignInProvider")
        AuthV4Network.signInIdp(provider, idpUserToken, player) { resultAPI, signedPlayerInfo, _ ->
            onSignInFinish(resultAPI, signedPlayerInfo, fApiName, listener)
        }
    }

    /**
     * Same check order as signIn (listener, setup, in-progress), then a blank authKey is rejected
     * before the session check.
     */
    @Synchronized
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[signInWithAuthKey] AuthV4SignInListener is null")
            return
        }

        if (isSetup == false) {
            val msg = "[signInWithAuthKey] Need AuthV4 setup first"
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized, msg
                ), null, fApiName, listener
            )
            return
        }

        if (isInProgressSign == true) {
            val msg = "[signInWithAuthKey] Sign is already in progress"
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress, msg
                ), null, fApiName, listener
            )
            return
        }

        if (authKey.isNullOrBlank()) {
            val msg = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidParam, msg
                ), null, fApiName, listener
            )
            return
        }

        val playerInfo: AuthV4.PlayerInfo? =
            AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        // Any stored session blocks an auth-key sign-in. There is no AUTO exception here.
        if (null != playerInfo) {
            val msg = "[signInWithAuthKey] Exist remain session. please SignOut first."
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4SessionExist,
                    msg
                ), null, fApiName, listener
            )
            return
        }

        isInProgressSign = true

        // After the isNullOrBlank check, Kotlin smart-casts authKey to String, so this call picks
        // the String overload of processGamerId, not the provider one.
        processGamerId(authKey, fApiName, listener)
    }

    private fun processGamerId(authKey: String, fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "processGamerId(authKey)")
        AuthV4Network.isGamerId(authKey) { resultAPI, _, player, _ ->
            if (resultAPI.isSuccess()) {
                internalCustomSignInProvider(authKey, player, fApiName, listener)
            } else {
                onSignInFinish(resultAPI, null, fApiName, listener)
            }
        }
    }

    // 새로운 계정으로 Provider 로그인을 하는 경우
    internal fun internalCustomSignInProvider(authKey: String?, player: String?, fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalCustomSignInProvider")
        AuthV4Network.customAuthSignInIdp(authKey, player) { resultAPI, signedPlayerInfo, _, _ ->
            onSignInFinish(resultAPI, signedPlayerInfo, fApiName, listener)
        }
    }

    // region [signOut 로직 구현]

    @Synchronized
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        if (isSetup == false) {
            val msg = "[signOut] Need AuthV4 setup first"
            LoggerImpl.w(TAG, msg)
            onSignOutFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized, msg
                ), fApiName, listener
            )
            return
        }

        if (isInProgressSign == true) {
            val msg = "[signOut] Sign is already in progress"
            LoggerImpl.w(TAG, msg)
            onSignOutFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress, msg
                ), fApiName, listener
            )
            return
        }

        isInProgressSign = true

        // Local and stored sessions are cleared before the provider logouts run, so the local
        // session is gone even if allLogout reports a failure.
        setPlayerInfo(null)
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()

        AuthV4ProviderAdapter.allLogout(AuthV4ProviderAdapter.ProviderLogoutListener { resultAPI ->
            onSignOutFinish(resultAPI, fApiName, listener)
        })
    }

    // endregion

    // region [playerDelete 로직 구현]

    @Synchronized
    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        // Reads the in-memory session, not storage. A player that is stored but not loaded into
        // memory gets AuthV4NeedSignIn.
        val fApiName = LoggerImpl.getCallMethodName(2)

        // Local copy of the field is taken before the checks, and the network call uses this same
        // snapshot.
        val playerInfo = playerInfo

        if (isSetup == false) {
            val msg = "[delete] Need AuthV4 setup first"
            LoggerImpl.w(TAG, msg)
            onSignOutFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized, msg
                ), fApiName, listener
            )
            return
        }

        if (isInProgressSign == true) {
            val msg = "[delete] Sign is already in progress"
            LoggerImpl.w(TAG, msg)
            onSignOutFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress, msg
                ), fApiName, listener
            )
            return
        }

        if (null == playerInfo) {
            val msg = "[delete] Need sign in first."
            LoggerImpl.w(TAG, msg)
            onSignOutFinish(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4NeedSignIn, msg
                ), fApiName, listener
            )
            return
        }

        isInProgressSign = true
        AuthV4Network.playerDelete(playerInfo) { resultAPI, _ ->
            onSignOutFinish(resultAPI, fApiName, listener)
        }
    }

    // endregion

    // region [connect 로직 구현]

    @Synchronized
    fun connect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        // Snapshot of the in-memory session. The later login callback connects this player even if
        // the field changes meanwhile.
        val playerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (isSetup == false) {
            val msg = "[connect] Need AuthV4 setup first."
            LoggerImpl.w(TAG, msg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized, msg
                ), null, fApiName, listener
            )
            return
        }

        // A null provider type is reported before the in-progress check, unlike the order in
        // signIn.
        if (null == providerType) {
            val msg = "[connect] ProviderType is null."
            LoggerImpl.w(TAG, msg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidProviderType, msg
                ), null, fApiName, listener
            )
            return
        }

        if (isInProgressSign == true) {
            val msg = "[connect] Sign is already in progress."
            LoggerImpl.w(TAG, msg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress, msg
                ), null, fApiName, listener
            )
            return
        }

        if (null == playerInfo) {
            val msg = "[connect] Need sign in first."
            LoggerImpl.w(TAG, msg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4NeedSignIn, msg
                ), null, fApiName, listener
            )
            return
        } else {
            // providerInfoData is keyed by provider type, so any entry means that provider is
            // already linked to this player.
            val providerInfo = playerInfo.providerInfoData[providerType]
            providerInfo?.let {
                val msg = "[connect] this provider type is already connected, disconnect first."
                LoggerImpl.w(TAG, msg)
                onConnectFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4ProviderAlreadyConnected,
                        msg
                    ), null, fApiName, listener
                )
                return
            }
        }

        AuthV4ProviderAdapter.getInstance(providerType).run {
            if (this == null) {
                var msg = "[connect] this provider type is invalid. : $providerType"
                LoggerImpl.w(TAG, msg)
                isInProgressSign = false
                onConnectFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4InvalidProviderType, msg
                    ), null, fApiName, listener
                )
                return
            }

            // Set only once an adapter exists, so an unknown provider type never holds the flag.
            isInProgressSign = true
            login(AuthV4ProviderAdapter.ProviderLoginListener { resultAPI, _ ->
                if (resultAPI.isSuccess()) {
                    // A conflicting player returned by the server is passed through to the
                    // listener unchanged.
                    AuthV4Network.connect(playerInfo, this) { connectResult, conflictPlayer ->
                        onConnectFinish(connectResult, conflictPlayer, fApiName, listener)
                    }
                } else {
                    onConnectFinish(resultAPI, null, fApiName, listener)
                }
            })
        }
    }

    // endregion
}
