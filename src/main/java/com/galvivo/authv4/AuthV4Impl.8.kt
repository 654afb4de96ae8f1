package com.galvivo.authv4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.prilerex.hivecore.Configuration
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.base.DataModel
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle

internal object AuthV4Impl {
    private var isAutoSignIn = false
    private var playerInfo: PlayerInfo? = null
    internal var recentConflictPlayerInfo: PlayerInfo? = null
    internal var isSetup = false
    internal var isInProgressSign = false
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null

    /**
     * Every listener callback in this object is posted through this handler, so listeners run on
     * the main thread whatever thread finished the work.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Setup 완료 callback
     */
    private fun onSetupFinish(
            resultAPI: ResultAPI,
            isAutoSignIn: Boolean,
            did: String?,
            providerTypeList: ArrayList<AuthV4.ProviderType>?,
            cachedPlayerInfo: PlayerInfo?
    ) {
        LoggerImpl.i(AuthV4.TAG, """
            [Setup. onSetupFinish]
            isAutoSignIn : $isAutoSignIn
            did : did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent())

        // Setup state is stored only on success, but the listener below is notified either way.
        if (resultAPI.isSuccess) {
            this.isAutoSignIn = isAutoSignIn
            isSetup = true

            HiveLifecycle.HiveAccount().apply {
                vidType = "v4"
                // With no cached player, vid becomes the text "null", because toString on a null
                // Long? returns "null".
                vid = cachedPlayerInfo?.playerId.toString()
                this.did = cachedPlayerInfo?.did
                accessToken = cachedPlayerInfo?.playerToken
            }.let {
                // The lifecycle hears about setup before the listener call, which is queued on the
                // main thread after this.
                HiveLifecycle.onSetupFinished(ConfigurationImpl.getProvidersFromHiveConfig(), it, did)
            }
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList)
        }
    }

    private fun onSetupFail(resultApi: ResultAPI) {
        // Only these maintenance exit codes clear in-memory state. Other failures keep it.
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> memoryReset()
            else -> { }
        }

        mainLooperHandler.post {
            // A failure always reports auto sign-in as false, with no did and no provider list.
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    /**
     * SignIn 중 발생하는 에러에 대한 처리를 한눈에 볼 수 있도록 정리해놓은 곳.
     * Result code가 정상이고 PlayerInfo가 null이 아니어야 SignIn 성공.
     */
    internal fun onSignInFinish(result: ResultAPI, playerInfo: PlayerInfo?, fApiName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: ${playerInfo?.playerId}")
        when {
            result.isSuccess && playerInfo != null -> {
                // The in-progress flag is cleared in every branch before any callback, so a new
                // sign-in can start.
                isInProgressSign = false
                isAutoSignIn = true

                // The intro is shown when the under-13 age gate is on or the player is a guest.
                val isShowIntro = (Configuration.ageGateU13 || playerInfo.isGuest)
                // The listener is reached only after the device check calls back, so a sign-in
                // success is not reported until that check ends.
                DeviceManagement.checkDevice(HiveActivity.getRecentActivity(), HiveLifecycle.getAccount(), isShowIntro) {
                    mainLooperHandler.post {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                        listener?.onAuthV4SignIn(result, playerInfo)
                    }
                }
            }
            // The sign-out runs first, then this method is re-entered with the sign-out result, so
            // the listener gets that result rather than AuthV4NeedSignIn.
            result.code == ResultAPI.Code.AuthV4NeedSignIn -> {
                isInProgressSign = false
                signOut(object : AuthV4SignOutListener {
                    override fun onAuthV4SignOut(result: ResultAPI) {
                        onSignInFinish(result, playerInfo, fApiName, listener)
                    }
                })
            }
            else -> {
                isInProgressSign = false
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    listener?.onAuthV4SignIn(result, playerInfo)
                }
            }
        }
    }

    internal fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        // Only a successful sign-out turns off auto sign-in and tells the lifecycle. A failed
        // sign-out leaves both as they were.
        if(result.isSuccess) {
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    internal fun onConnectFinish(result: ResultAPI, conflictPlayer: PlayerInfo?, fApiName: String, listener: AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: ${conflictPlayer?.playerId}")
        // The property is copied into a local so the null check smart-casts it, and the callback
        // keeps this same object even if the property changes later.
        val playerInfo = this.playerInfo
        if (result.isSuccess && playerInfo != null) {
            ArrayList<Long>().apply {
                add(playerInfo.playerId)
            }.let {
                // The connect listener waits for this profile lookup. Inside the callback, result
                // is the profile lookup's result, which shadows the connect result.
                getProfile(it, object : AuthV4GetProfileListener {
                    override fun onGetProfile(result: ResultAPI, playerList: ArrayList<PlayerInfo>) {
                        // This expects at least one player in the list. An empty list throws
                        // IndexOutOfBoundsException.
                        playerList[0].isConnect = true
                        playerList[0].tagInfo = playerInfo.tagInfo

                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                            listener?.onAuthV4Connect(result, conflictPlayer)
                        }
                    }
                })
            }
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener?.onAuthV4Connect(result, conflictPlayer)
            }
        }
    }

    internal fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4Disconnect(result)
        }
    }

    internal fun onCheckProviderFinish(result: ResultAPI, providerInfo: ProviderInfo?, fApiName: String, listener: AuthV4CheckProviderListener?) {
        LoggerImpl.i(AuthV4.TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    fun setRecentConflictPlayerInfo(playerInfo: PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }

    fun setFacebookPermission(permission: List<String>?) {
        // A null list leaves the configured permissions unchanged.
        permission?.let {
            Configuration.setFacebookPermissionList(it)
        }
    }

    fun onSetupCanceled() {
        // A cancel goes through the failure path with a code outside the maintenance list, so
        // memory is not reset.
        onSetupFail(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    fun onStart(activity: Activity) {
    }

    fun onStop(activity: Activity) {
    }

    class Agreement : DataModel, Parcelable {
        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option"),
            ;

            companion object {
                private val map = HashMap<String, ViewMode>().apply {
                    for (viewMode in values()) {
                        put(viewMode.value, viewMode)
                    }
                }

                /**
                 * A null or unknown key returns null, not a default mode.
                 */
                fun getViewMode(key: String?): ViewMode? {
                    return map[key]
                }
            }
        }

        var did: String? = null
        var country: String? = null
        var show: Boolean = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        var version: Int = 0
        var reviewUrl: String? = null
        var scheme: String? = null
        var parameter: Map<String, String>? = null
        var agreementExUrl: String? = null

        constructor(parcel: Parcel) : super() {
            readFromParcel(parcel)
        }

        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            mode: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?
        ) : super() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = mode
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            mode: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?,
            agreementExUrl: String?
        ) : super() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = mode
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        /**
         * The write order must match readFromParcel exactly, because Parcel fields are read back
         * by position.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(did)
                writeString(country)
                // The boolean is stored as 1 or 0. On read, any value other than 1 becomes false.
                writeInt(if(show) {1}else {0})
                // The view mode travels as its string value, or null when unset, and is turned
                // back into the enum through getViewMode.
                writeString(this@Agreement.VIEWMODE?.value)
                writeString(type)
                writeString(url)
                writeString(groupCode)
                writeInt(version)
                writeString(reviewUrl)
                writeString(scheme)
            }
        }

        override fun describeContents() = 0

        private fun readFromParcel(parcel: Parcel) {
            with(parcel) {
                did = readString()
                country = readString()
                show = if(readInt() == 1) {true}else {false}
                VIEWMODE = AuthV4Impl.Agreement.ViewMode.getViewMode(readString())
                type = readString()
                url = readString()
                groupCode = readString()
                version = readInt()
                reviewUrl = readString()
                scheme = readString()
            }
        }

        override fun toString(): String {
            val str = StringBuilder().apply {
                append("Agreement : \n")
                append("  did: $did\n")
                append("  country: $country\n")
                append("  show: $show\n")
                append("  VIEWMODE: $VIEWMODE\n")
                append("  type: $type\n")
                append("  url: $url\n")
                append("  groupCode: $groupCode\n")
                append("  version: $version\n")
                append("  reviewUrl: $reviewUrl\n")
                append("  scheme: $scheme\n")
            }

            return str.toString()
        }

        /**
         * Android looks up a Parcelable's creator by the name CREATOR, so this companion must keep
         * that name.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }
        }
    }

    class  AuthV4MaintenanceInfoInternal(
            title:String,
            message:String,
            htmlMessage: String,
            button:String,
            action:AuthV4MaintenanceActionType,
            url:String,
            remainingTime:Int,
            startDate: String,
            endDate: String,
            customerButton:String,
            customerLink:String
     ): AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate, customerButton, customerLink) {

        enum class AuthV4MaintenanceDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1),
            ;

            val stringValue get() = value.toString()

            companion object {
                // Only 0 and 1 map to a type. Every other value, including UNDEFINED's -1, returns
                // null.
                fun findValue(value: Int): AuthV4MaintenanceDialogType? {
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }

        var htmlMessage = ""
        var dialogType = AuthV4MaintenanceDialogType.DEFAULT

        /**
         * This block runs after the property initializers, so htmlMessage takes the constructor
         * value and dialogType is always BLACKLIST, never the DEFAULT it starts with.
         */
        init {
            this.htmlMessage = htmlMessage
            this.dialogType = AuthV4MaintenanceDialogType.BLACKLIST
        }
    }
}
