package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.CountDownLatch

/**
 * Process-wide authentication state. The fields are plain vars with no synchronization, and the
 * listeners are invoked on several threads below.
 */
internal object AuthV4Impl {
    /**
     * 플레이어 정보
     */
    private var playerInfo: PlayerInfo? = null
    private var checkProviderListener: AuthV4CheckProviderListener? = null

    internal var recentConflictPlayerInfo: PlayerInfo? = null

    private var isAutoSignIn: Boolean = false
    internal var isInProgressSign: Boolean = false
    internal var isSetup: Boolean = false

    /**
     * Most early failures are posted here, so the listener runs on the main thread and never
     * inside the public call itself.
     */
    internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    fun checkProvider(
        providerType: ProviderType?,
        listener: AuthV4.AuthV4CheckProviderListener?
    ) {
        // Captured before any checks, so every callback log is tagged with the same caller name.
        val apiName = LoggerImpl.getCallMethodName(2)

        // With no listener there is nowhere to report a result, so the call only logs and returns.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }
        // The setup check runs before argument validation, so a null provider type on an un-setup
        // instance reports NEED_INITIALIZE.
        if (!isSetup) {
            val msg = "[checkProvider] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, msg)
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    msg
                ), null, apiName, listener
            )
            return
        }

        if (providerType == null) {
            val msg = "[checkProvider] ProviderType is null."
            LoggerImpl.w(AuthV4.TAG, msg)
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    msg
                ), null, apiName, listener
            )
            return
        }

        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val msg = "[checkProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, msg)
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    msg
                ), null, apiName, listener
            )
            return
        }


        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onLogged(resultCode: ResultAPI, providerInfo: ProviderInfo?) {
                onCheckProviderFinish(resultCode, providerInfo, apiName, listener)
            }
        })
    }


    fun checkMaintenance(
        isShow: Boolean,
        listener: AuthV4.AuthV4MaintenanceListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }
        if (!isSetup) {
            val msg = "[checkMaintenance] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, msg)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                listener.onAuthV4Maintenance(result, null)
            }
            return
        }
        AuthV4Network.Provision.getMaintenance { result, maintenanceData, _ ->
            mainLooperHandler.post {
                LoggerImpl.i(AuthV4.TAG, "$apiName - [onTickMaintenance] $result.")
                // The dialog needs both the flag and data. The listener is called in either case.
                if (isShow && maintenanceData != null) {
                    Dialog.maintenance(maintenanceData)
                }
                listener.onAuthV4Maintenance(result, maintenanceData)
            }
        }
    }

    fun checkBlacklist(
        isShow: Boolean,
        listener: AuthV4.AuthV4MaintenanceListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)
        // Snapshot taken before the checks. The sign-in check below relies on it.
        val tmpPlayerInfo = this.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[checkBlacklist] Need AuthV4 setup first")

            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                "[checkBlacklist] Need AuthV4 setup first"
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                listener.onAuthV4Maintenance(result, null)
            }
            return
        }
        if (tmpPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[checkBlacklist] Need AuthV4 signIn first")

            mainLooperHandler.post {
                val result = ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[checkBlacklist] Need AuthV4 signIn first"
                )
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                listener.onAuthV4Maintenance(result, null)
            }
            return
        }
        AuthV4Network.blacklist(this.playerInfo) { result, maintenanceData, _ ->
            if (maintenanceData != null) {
                mainLooperHandler.post {
                    LoggerImpl.i(AuthV4.TAG, "$apiName - [onTickMaintenance] $result.")
                    if (isShow) {
                        Dialog.maintenance(maintenanceData)
                    }
                    listener.onAuthV4Maintenance(result, maintenanceData)
                }
            } else {

                mainLooperHandler.post {
                    LoggerImpl.i(AuthV4.TAG, "$apiName - [onTickMaintenance] $result.")
                    listener.onAuthV4Maintenance(result, null)
                }
            }
        }
    }

    /**
     * The callback runs whatever the policy request returns. Its result and data are dropped.
     */
    internal fun checkGDPRAgreement(playerInfo: AuthV4.PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(playerInfo, "GDPR") { _, _ ->
            callback()
        }
    }

    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        // A null listener is ignored and the previously registered one stays in place.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }

        this.checkProviderListener = listener
    }

    /**
     * 초기화 함.
     */
    fun reset() {
        // The sign-out result is discarded. Callers of reset get no completion signal.
        this.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onSignOut(result: ResultAPI) {}
        })
    }

    /**
     * Clears only the in-memory session flags and player info, with no network call.
     */
    internal fun memoryReset() {
        this.isAutoSignIn = false
        this.isInProgressSign = false

        this.setPlayerInfo(null)
        this.recentConflictPlayerInfo = null
    }

    fun getProviderFriendsList(
        providerType: ProviderType,
        listener: AuthV4.AuthV4ProviderFriendsListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val tmpPlayerInfo = this.playerInfo
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        // Filled from the provider callback and read later on the worker thread. The latch below
        // orders that write before the read.
        val mUids = mutableListOf<String>()
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.")
            return
        }
        if (!isSetup) {
            val msg = "[getProviderFriendsList] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, msg)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                msg
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                listener.onGetProviderFriendsList(result, providerType, null)
            }
            return
        }

        if (provider == null) {
            val msg = "[getProviderFriendsList] invalid ProviderType."
            LoggerImpl.w(AuthV4.TAG, msg)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidProviderType,
                msg
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                listener.onGetProviderFriendsList(result, providerType, null)
            }
            return
        }

        if (tmpPlayerInfo == null) {
            val msg = "[getProviderFriendsList] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, msg)
            val result = ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.AuthV4NeedSignIn,
                msg
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                listener.onGetProviderFriendsList(result, providerType, null)
            }
            return
        }

        // Released once by the single onGetFriends callback, whatever its result.
        val completeGetProfilesLatch = CountDownLatch(1)

        when (providerType) {
            ProviderType.FACEBOOK, ProviderType.VK -> {
                provider.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
                    override fun onGetFriends(resultCode: ResultAPI, playerInfo: PlayerInfo?, uids: List<String>?) {

                        // A null uid list adds nothing. The worker then sees an empty list.
                        uids?.let {
                            mUids.addAll(it)
                        }
                        completeGetProfilesLatch.countDown()
                    }
                })

                // The waits happen on a new thread so the calling thread, possibly the main one,
                // is not blocked.
                object : Thread() {
                    override fun run() {
                        try {
                            LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
                            completeGetProfilesLatch.await()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                        if (mUids.isEmpty()) {
                            LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")
                            return
                        } else {
                            // Keyed by provider uid. If two responses carry the same key, the
                            // later putAll overwrites the earlier value.
                            val resultUIDtoPID = HashMap<String, Long>()
                            // Counts one per uid. Each getIdpUid callback decrements it once.
                            val completeGlobalLatch = CountDownLatch(mUids.size)
                            AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
                            // Lookups run one at a time. Each iteration waits on loopLatch until
                            // its callback fires before starting the next request.
                            for (idx in mUids.indices) {
                                LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $idx")
                                LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")
                                AuthV4Network.getIdpUid(
                                    tmpPlayerInfo,
                                    providerType,
                                    mUids[idx]
                                ) { resultAPI, getIdpUid, mapIdpFromProviderUid ->
                                    // TODO : 만약에 3가지 되었다가 2번째 다른 문제가 된 경우.. 이 케이스는 어떻게 될까아, ,... fail list 를 만든다?

                                    LoggerImpl.i(AuthV4.TAG, " playerGetIdpUid Done will countdown latch")
                                    if (mapIdpFromProviderUid.isNotEmpty()) {
                                        resultUIDtoPID.putAll(mapIdpFromProviderUid)
                                    }

                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultAPI.toString())
                                    completeGlobalLatch.countDown()
                                    AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()
                                }

                                try {
                                    AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }

                                if (idx < mUids.size) {
                                    AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
                                }
                            }

                            try {
                                LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
                                // Normally already at zero after the serial loop. It still blocks
                                // for any callback left pending by an interrupted per-uid wait.
                                completeGlobalLatch.await()
                            } catch (ie: InterruptedException) {
                                ie.printStackTrace()
                            }

                            // Delivered on the worker thread, not posted to the main looper, and
                            // always with a success ResultAPI whatever the individual lookups
                            // returned.
                            listener.onGetProviderFriendsList(ResultAPI(), providerType, resultUIDtoPID)
                        }
                    }
                }.start()
            }
            else -> {
                LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail.")
                val result = ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getProviderFriendsList] try Other provider : Fail."
                )
                // Unlike the other failure paths, this one calls the listener directly on the
                // calling thread.
                listener.onGetProviderFriendsList(result, providerType, null)
            }
        }
    }

    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")
        val ageGateU13 = com.prilerex.hivecore.Configuration.ageGateU13
        // The third argument parses as ageGateU13 || (isGuest ?: true). With no player signed in
        // it is true. With ageGateU13 false and a non-guest player it is false.
        DeviceManagement.show(
            HiveActivity.recentActivity,
            HiveLifecycle.account,
            ageGateU13 || playerInfo?.isGuest ?: true,
            object : Function1<ResultAPI, Unit> {
                override fun invoke(result: ResultAPI) {
                    listener.onAuthV4DeviceManagement(result)
                }
            }
        )
    }

    fun getHiveTalkPlusLoginToken(listener: AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.i("[HiveTalkPlus] getHiveTalkPlusLoginToken")
        // A signed-in player is required. Otherwise the failure is reported synchronously with an
        // empty token.
        playerInfo?.let { playerInfo ->
            AuthV4Network.getHiveTalkPlusLoginToken(playerInfo, object : Function2<ResultAPI, String?, Unit> {
                override fun invoke(result: ResultAPI, talkPlusLoginToken: String?) {
                    // A null token is passed on as an empty string, so the listener never receives
                    // null.
                    listener.onAuthV4GetHiveTalkPlusLoginToken(result, talkPlusLoginToken ?: "")
                }
            })
        } ?: run {
            LoggerImpl.w(AuthV4.TAG, "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session.")
            listener.onAuthV4GetHiveTalkPlusLoginToken(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session."
                ),
                ""
            )
        }
    }

    private fun uploadProfile(
        playerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (result: ResultAPI) -> Unit
    ) {
        // Fetches the profile from the provider, then uploads it for the given player. The
        // callback fires once on either path.
        provider.getProfile(object : AuthV4ProviderAdapter.ProviderGetProfileListener {
            override fun onGetProfile(
                result: ResultAPI,
                profilePlayerInfo: PlayerInfo?,
                profile: Profile?
            ) {
                if (profile != null) {
                    AuthV4Network.provisionProfile(
                        playerInfo,
                        profile,
                        object : Function2<ResultAPI, String?, Unit> {
                            override fun invoke(result: ResultAPI, response: String?) {
                                callback(result)
                            }
                        })
                } else {
                    LoggerImpl.e(AuthV4.TAG, "[updateProfile] profile get Error Occur : $result")

                    // A failed profile fetch is not reported as an error to the caller.
                    callback(ResultAPI())
                }
            }

        })
    }
}
