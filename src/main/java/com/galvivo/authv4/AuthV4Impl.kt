package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object AuthV4Impl {

    // region property

    var isSetup : Boolean = false
    private set

    var playerInfo: PlayerInfo? = null
        /**
         * Every assignment, including null on sign-out, pushes a freshly built account snapshot to
         * HiveLifecycle so it never holds a stale player.
         */
        internal set(value) {
            field = value
            HiveLifecycle.setAccount( getAccountV4() )
        }

    var hasGoogleProvider = false
    private set

    var isAutoSignIn : Boolean = false
    private set

    var idpList = ArrayList<ProviderType>()
    private set

    var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null

    /**
     * SupervisorJob lets one failed child coroutine fail without cancelling the others started on
     * the same dispatcher.
     */
    internal val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher = Dispatchers.IO + SupervisorJob()

    // endregion

    private val setupScope = CoroutineScope(defaultDispatcher)

    /**
     * Maintenance screens and dialogs are posted here because they must be created on the main
     * thread, while setup runs on the default dispatcher.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    internal var isInProgressSetup = false
    internal var isInProgressSign = false
    internal var isInProgressTerms = false
    internal var recentCustomSignInAuthKey: String? = null
    internal var recentConflictPlayerInfo: PlayerInfo? = null

    internal var internalAuthV4SetupListener : AuthV4.AuthV4SetupListener? = null

    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    /**
     * Types without an entry, or whose string resource is missing, map to an empty string rather
     * than null.
     */
    fun providerTypeToString(type: ProviderType): String {
        return when (type) {
            ProviderType.APPLE -> Resource.getString("hive_authv4impl_provider_type_apple") ?: ""
            ProviderType.FACEBOOK -> Resource.getString("hive_authv4impl_provider_type_facebook") ?: ""
            ProviderType.GOOGLE -> Resource.getString("hive_authv4impl_provider_type_googleplay") ?: ""
            ProviderType.HIVE -> Resource.getString("hive_authv4impl_provider_type_hive") ?: ""
            ProviderType.LINE -> Resource.getString("hive_authv4impl_provider_type_line") ?: ""
            ProviderType.QQ -> Resource.getString("hive_authv4impl_provider_type_qq") ?: ""
            ProviderType.VK -> Resource.getString("hive_authv4impl_provider_type_vk") ?: ""
            ProviderType.WECHAT -> Resource.getString("hive_authv4impl_provider_type_wechat") ?: ""
            ProviderType.WEVERSE -> Resource.getString("hive_authv4impl_provider_type_weverse") ?: ""
            ProviderType.SIGNIN_APPLE -> Resource.getString("hive_authv4impl_provider_type_signinwithapple") ?: ""
            ProviderType.HUAWEI -> Resource.getString("hive_authv4impl_provider_type_huawei") ?: ""
            else -> ""
        }
    }

    fun setup( setupListener : AuthV4.AuthV4SetupListener? ) {
        setupScope.launch {
            LoggerImpl.iR(AuthV4.TAG, "[Setup Start] AuthV4")
            // A second call while setup runs returns early, so its listener is dropped and never
            // called.
            if ( isInProgressSetup ) {
                LoggerImpl.wR(AuthV4.TAG, "Authv4 setup is already in progress. New listener is not called")
                return@launch
            }
            // After a finished setup, later calls return without invoking the new listener.
            if ( isSetup ) {
                LoggerImpl.iR(AuthV4.TAG, "Authv4 setup is already finished.")
                return@launch
            }

            internalAuthV4SetupListener = setupListener
            isInProgressSetup = true
            checkEmulator()
            requestProvisionDownload()

            // isSetup must be true before getAccountV4 runs, or the account it builds has every
            // field null.
            isSetup = true
            HiveLifecycle.setAccount(getAccountV4())
            isInProgressSetup = false
            LoggerImpl.iR(AuthV4.TAG, "[Setup End] success AuthV4")
        }
    }

    /**
     * Before setup, every field is null. After setup, a playerId of 0 gives a null vid, and a
     * blank HIVE user id clears both uid and uidSession.
     */
    internal fun getAccountV4(): HiveLifecycle.HiveAccount {
        return HiveLifecycle.HiveAccount().apply {
            if( isSetup ) {
                vidType = "v4"
                playerInfo.let { it ->
                    if (it != null) {
                        vid = if( it.playerId == 0L ) null else it.playerId.toString()
                        accessToken = it.playerToken
                        did = it.did
                        it.providerInfoData[ProviderType.HIVE]?.let { hive ->
                            uid = hive.providerUserId
                            uidSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                        }
                        if( uid.isNullOrBlank() ) {
                            uid = null
                            uidSession = null
                        }
                    } else {
                        vid = null
                        accessToken = null
                        uid = null
                        did = null
                        uidSession = null
                    }
                }
            } else {
                vidType = null
                vid = null
                accessToken = null
                uid = null
                did = null
                uidSession = null
            }
        }
    }

    /**
     * Stores the detected emulator name and cause and sends an analytics log only when they
     * change. Any exception is printed and swallowed, so setup still proceeds.
     */
    internal fun checkEmulator() {
        val key = "EmulatorDetector"
        val prevName = Property.INSTANCE.getValue(key, "")
        val prevCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val recentActivity = HiveActivity.recentActivity
        val detector = EmulatorDetector(recentActivity)
        try {
            val emulator = detector.checkEmulator()
            if( emulator != null ) {
                // With logging on, the cause goes to the clipboard and the name is toasted, both
                // on the main thread.
                if( Configuration.useLog ) {
                    Android.runOnMainThread {
                        val ctx = recentActivity
                        Android.copyToClipboard(ctx, key, emulator.cause)
                        Toast.makeText(ctx, emulator.emulatorName, Toast.LENGTH_LONG).show()
                    }
                }
            }

            if (prevName.isEmpty() && emulator != null ) {
                Property.INSTANCE.setValue(key, emulator.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulator.emulatorName, emulator.cause)
            } else if (prevName.isNotEmpty() && emulator == null ) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(prevName, "")
                Property.INSTANCE.setValue(key, prevName)
            } else if (prevName.isNotEmpty() && emulator != null) {
                // Same emulator as before: only a changed cause is stored and logged.
                if( prevName == emulator.emulatorName ) {
                    if( prevCause != emulator.cause ) {
                        Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(prevName, emulator.cause)
                    }
                } else {
                    Property.INSTANCE.setValue(key, emulator.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulator.emulatorName, emulator.cause)
                }
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")
        // The result is saved only when the request succeeds, so a failed download request is
        // checked again on a later setup.
        if( AuthV4Verifier.checkDownload(true) ) {
            with( AuthV4Network.Provision.addDownload().request() as AddDownload ) {
                if( response.isSuccess ) {
                    AuthV4Verifier.saveCheckDownloadResult(true)
                }
            }
        }
    }

    /**
     * Suspends until every maintenance dialog is dismissed, then resumes true. On failure it calls
     * onSetupFail and resumes false. The isActive checks avoid resuming a cancelled coroutine.
     */
    internal suspend fun processProvisionBlockedCountry( data: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>> ) = suspendCancellableCoroutine<Boolean> { coroutine ->
        val (status, metadata, maintenanceList) = data
        if(status.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")
            if( maintenanceList.isNotEmpty()) {
                mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceList, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss() {
                        if(coroutine.isActive) {
                            coroutine.resume(true)
                        }
                    }
                }))
            } else if(coroutine.isActive) {
                coroutine.resume(true)
            }
        } else {
            LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : " + metadata.response)
            LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")
            onSetupFail(status)
            if(coroutine.isActive) {
                coroutine.resume(false)
            }
        }
    }

    internal suspend fun processAgreementWithMaintenance(data: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>>) = suspendCancellableCoroutine<Boolean> { coroutine ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")
        val result = data.first
        val response = data.second.response
        val maintenanceList = data.third

        // The review URL is persisted even when the response reports failure.
        if(!response.reviewUrl.isBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        // Maintenance dialogs are shown only for a successful response; otherwise the agreement is
        // processed at once.
        if(response.isSuccess) {
            if(maintenanceList.isNotEmpty()) {
                mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceList, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss() {
                        processAgreement(response, coroutine)
                    }
                }))
            } else {
                processAgreement(response, coroutine)
            }
        } else {
            processAgreement(response,coroutine)
        }
    }

    /**
     * Shows maintenanceInfoList[index] in its own screen and chains to the next index on
     * dismissal. For a list of 3, screens 0, 1 and 2 appear in turn, and listener fires once after
     * the third. The index must be within the list.
     */
    internal fun createMaintenanceRunnable(index: Int, maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>, listener: MaintenanceDialog.OnDismissListener) = run {
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        Runnable {
            val intent = Intent()
            // The new screen is locked to the orientation the most recent activity has when the
            // runnable runs.
            val orientation = if (Util.isPortrait(HiveActivity.recentActivity)) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            intent.putExtra("hive_ui_activity_orientation", orientation)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {

                lateinit var dialog: MaintenanceDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    val maintenanceInfo = maintenanceInfoList[index]
                    // Closes this screen, then shows the next maintenance entry or reports completion
                    val dialogListener = object : MaintenanceDialog.OnDismissListener {
                        override fun onDismiss() {
                            activity.finish()
                            if (index + 1 < maintenanceInfoList.size) {
                                mainLooperHandler.post(createMaintenanceRunnable(index + 1, maintenanceInfoList, listener))
                            } else {
                                listener.onDismiss()
                            }
                        }
                    }
                    dialog = MaintenanceDialog(activity, maintenanceInfo, dialogListener)
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // When the screen is destroyed without finish having been called, the dialog
                    // is dismissed so its window does not outlive the activity.
                    if(!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
    }

    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // The caller name is captured now, at call depth 2, because the callback runs later from a
        // different stack.
        val calledMethodName = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(data: Permission.PermissionViewData) {
                LoggerImpl.i(AuthV4.TAG, "$calledMethodName callback")
                listener.onPermissionViewData(data)
            }
        })
    }
}
