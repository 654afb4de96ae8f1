/*
 * Runs the authentication client as one process-wide object. Setup fetches provisioning data,
 * shows maintenance and agreement screens and restores a cached player, all in order inside one
 * coroutine that ends in onSetupFinish or onSetupFail; only success raises isSetup, which gates
 * most public calls. Account calls walk a fixed ladder of preconditions, raise isInProgressSign
 * only after they pass, call AuthV4Network or a provider adapter, and hand the outcome to a finish
 * helper that posts the listener to the main looper. Persisted state lives in Property under
 * AuthV4Keys, and each write to playerInfo is mirrored into HiveLifecycle.
 */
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import android.net.Uri
import com.prilerex.hivecore.BuildConfig
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.Push
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject
import com.prilerex.hiveprotocol.authv4.Idp
import com.galvivo.Auth
import com.galvivo.AuthV4.TAG
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.putCI
import com.galvivo.social.HiveGraph
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.authv4.devicemanagement.DeviceManagement
import java.util.concurrent.CountDownLatch
import android.os.Parcel
import android.os.Parcelable
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.base.DataModel

/**
 * Process-wide authentication state. The entry points check isSetup first, then the other
 * preconditions, and report each rejection through the listener. The fields are plain vars with no
 * synchronization, and the listeners are invoked on several threads below.
 */
object AuthV4Impl {

    // region property

    var isSetup : Boolean = false
    /**
     * Turned true only by onSetupFinish with a successful result and never set back to false in
     * this object. After one successful setup, later setup calls return early and the other entry
     * points stop rejecting with AuthV4NotInitialized.
     */
    private set

    /**
     * 플레이어 정보
     */
    @get:JvmName("playerInfoValue") @set:JvmName("setPlayerInfoValue")
    var playerInfo: PlayerInfo? = null
        /**
         * The backing field is written before HiveLifecycle.setAccount runs, which matters because
         * getAccountV4 reads playerInfo back; writing null therefore publishes an account whose
         * vid, token, uid and did are all null.
         */
        internal set(value) {
            field = value
            HiveLifecycle.setAccount( getAccountV4() )
        }

    /**
     * The property's own accessors are renamed through JvmName, which frees the plain
     * getPlayerInfo and setPlayerInfo JVM names for these two functions. setPlayerInfo goes
     * through the property setter, so it also updates HiveLifecycle.
     */
    fun getPlayerInfo(): PlayerInfo? = playerInfo
    internal fun setPlayerInfo(value: PlayerInfo?) { playerInfo = value }

    /**
     * Reset to false while the IDP list is processed, then recomputed in processSignInType from
     * idpList, so it reflects whether GOOGLE appears in the most recently accepted list.
     */
    var hasGoogleProvider = false
    private set

    /**
     * Set from onSetupFinish when a cached player was found, and set to true by any successful
     * sign-in; cleared by a successful sign-out and by memoryReset.
     */
    var isAutoSignIn : Boolean = false
    private set

    /**
     * Replaced only when the IDP list request succeeds; after a failed request it keeps the
     * previous list, which is empty in a fresh process.
     */
    var idpList = ArrayList<ProviderType>()
    private set

    /**
     * Stored by setProviderChangedListener, which ignores a null argument and keeps the earlier
     * listener in that case.
     */
    var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null

    /**
     * Each dispatcher carries its own SupervisorJob, so a failure in one child coroutine launched
     * on it does not cancel its siblings. setupScope adds a single-slot dispatcher after this one;
     * in a context sum the later dispatcher replaces the earlier, so setup coroutines run one at a
     * time.
     */
    internal val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher = Dispatchers.IO + SupervisorJob()

    // endregion

    // One setup coroutine runs at a time, so two quick calls cannot both pass the checks below.
    private val setupScope = CoroutineScope(defaultDispatcher + Dispatchers.Default.limitedParallelism(1))
    /**
     * Holds the Job of the running setup coroutine so onSetupFail can cancel the whole chain,
     * including a step that is suspended while a maintenance or agreement screen is open.
     */
    private var setupJob: Job? = null

    /**
     * Most listener callbacks in this object are posted through this handler, so they run on the
     * main thread even when the result arrives on a network or worker thread.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Raised when a setup chain starts and lowered when it finishes or when onSetupFail runs;
     * while raised, another setup call returns without ever calling its listener.
     */
    internal var isInProgressSetup = false
    /**
     * Only one sign-in, sign-out, connect, disconnect or conflict operation (the sign-in and
     * conflict screens included) may run at a time. Each public call rejects with IN_PROGRESS while
     * this is set, and sets it only after every precondition has passed, so a rejected call leaves
     * it unchanged.
     */
    internal var isInProgressSign = false
    /**
     * Raised by showTerms just before it launches the terms screen; while it stays raised,
     * showTerms answers IN_PROGRESS straight away on the caller's thread.
     */
    internal var isInProgressTerms = false
    /**
     * A non-blank value makes the conflict flows read customProviderInfoData instead of
     * providerInfoData and makes internalSelectConflictSwitch sign in again with this key;
     * internalSelectConflictSwitch and resolveConflict both clear it.
     */
    internal var recentCustomSignInAuthKey: String? = null
    /**
     * Set through setRecentConflictPlayerInfo and read by selectConflict, resolveConflict and
     * showConflictSelection, each of which rejects with AuthV4InvalidConflictInfo while it is
     * null; cleared by the switch path, resolveConflict and memoryReset.
     */
    internal var recentConflictPlayerInfo: PlayerInfo? = null

    /**
     * The listener of the setup call that actually started the chain; a call rejected because
     * setup is running or finished does not replace it, and both onSetupFinish and onSetupFail
     * post to it.
     */
    internal var internalAuthV4SetupListener : AuthV4.AuthV4SetupListener? = null

    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    /**
     * Returns the localized display name of a provider from Resource. A missing string resource
     * yields an empty string, and types not listed here, such as GUEST and AUTO, also yield an
     * empty string.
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

    /**
     * Launches the chain on setupScope so the two guard checks and the flag write below cannot
     * interleave between quick calls. The order is fixed: emulator check, download record,
     * blocked-country check with maintenance screens, agreement, integration, integration
     * maintenance, promotion download info, IDP list, then the sign-in type decision that reports
     * the result.
     */
    fun setup( setupListener : AuthV4.AuthV4SetupListener? ) {
        setupScope.launch {
            LoggerImpl.iR(AuthV4.TAG, "[Setup Start] AuthV4")
            // A listener passed while another setup runs is dropped without a callback; only the
            // listener stored by the running chain hears the result.
            if ( isInProgressSetup ) {
                LoggerImpl.wR(AuthV4.TAG, "Authv4 setup is already in progress. New listener is not called")
                return@launch
            }
            // After a successful setup this also returns without calling the listener, so callers
            // that need the state should read isSetup.
            if ( isSetup ) {
                LoggerImpl.iR(AuthV4.TAG, "Authv4 setup is already finished.")
                return@launch
            }

            // Stored before any step runs because a failing step reports through onSetupFail,
            // which posts to this field.
            internalAuthV4SetupListener = setupListener
            isInProgressSetup = true
            // Captured so onSetupFail can cancel this very coroutine; without it a failure
            // reported from inside a step could not stop the later steps.
            setupJob = coroutineContext[Job]
            // Runs synchronously and swallows its own exceptions, so emulator detection does not
            // fail setup.
            checkEmulator()
            // Its outcome is not checked: a failed download record saves nothing and setup
            // continues.
            requestProvisionDownload()

            // Each step that fails has reported onSetupFail, which ends this coroutine; the last
            // step reports onSetupFinish.
            if (!processProvisionBlockedCountry(withContext(ioDispatcher) { AuthV4Network.Provision.metadataInitInteraction() })) return@launch
            // Every path through processAgreement ends in onAgreementFinish, which resumes with
            // true, so a failed agreement response does not stop setup; this step only waits for
            // its screens.
            if (!processAgreementWithMaintenance(withContext(ioDispatcher) { AuthV4Network.Provision.getAgreement() })) return@launch
            // The integration response is fetched once and fed to two steps: the first stores did
            // and flags only on success, the second fails setup on an unsuccessful result or shows
            // the maintenance entries.
            val integration = withContext(ioDispatcher) { AuthV4Network.Provision.integration() }
            processProvisionIntegration(integration)
            if (!processProvisionIntegrationMaintenance(integration)) return@launch
            // Not awaited; its outcome does not affect whether setup succeeds.
            requestPromotionDownloadInfo()
            // A failed IDP request does not stop setup here; processSignInType decides from the
            // resulting idpList and the cached player whether setup succeeds.
            processGetIDPList(withContext(ioDispatcher) { AuthV4Network.getIdpList() })
            // Calls onSetupFinish, which sets isSetup only on success and posts the listener
            // either way.
            processSignInType()
            // Cleared even when processSignInType reported a failure such as a missing did, so in
            // that case a new setup call can start a fresh chain.
            isInProgressSetup = false
            LoggerImpl.iR(AuthV4.TAG, "[Setup End] success AuthV4")
        }
    }

    /**
     * Builds a fresh HiveLifecycle account snapshot from isSetup and playerInfo; before setup
     * every field is null, and with setup done but no player only vidType is filled.
     */
    internal fun getAccountV4(): HiveLifecycle.HiveAccount {
        return HiveLifecycle.HiveAccount().apply {
            if( isSetup ) {
                vidType = "v4"
                playerInfo.let { it ->
                    if (it != null) {
                        // Example: playerId 0 gives a null vid, while playerId 12345 gives the
                        // string "12345".
                        vid = if( it.playerId == 0L ) null else it.playerId.toString()
                        accessToken = it.playerToken
                        did = it.did
                        // uid and the stored HIVE session come only from a HIVE entry in
                        // providerInfoData; other providers leave uid at the account object's
                        // initial value.
                        it.providerInfoData[ProviderType.HIVE]?.let { hive ->
                            uid = hive.providerUserId
                            uidSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                        }
                        // A null or blank uid clears the session too, so the snapshot never
                        // carries a session without a user id.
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
     * Compares what EmulatorDetector finds now with the name and cause persisted under
     * "EmulatorDetector" and "EmulatorCause", then updates them and sends an analytics log only
     * when something changed. Four transitions are handled: first detection, detection gone, same
     * name with a new cause, and a different name; a repeat of the stored pair sends nothing. Any
     * exception is printed and swallowed so setup goes on.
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
                // With logging enabled, the detected name is shown as a toast and the cause copied
                // to the clipboard on the main thread; this happens on every detection, not only
                // on changes.
                if( Configuration.useLog ) {
                    Android.runOnMainThread {
                        val ctx = recentActivity
                        Android.copyToClipboard(ctx, key, emulator.cause)
                        Toast.makeText(ctx, emulator.emulatorName, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // Example: nothing stored and a detection arrives, so name and cause are saved and
            // logged.
            if (prevName.isEmpty() && emulator != null ) {
                Property.INSTANCE.setValue(key, emulator.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulator.emulatorName, emulator.cause)
            } else if (prevName.isNotEmpty() && emulator == null ) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(prevName, "")
                Property.INSTANCE.setValue(key, "")
            } else if (prevName.isNotEmpty() && emulator != null) {
                // Same emulator, different cause: only the cause is rewritten, and it is logged
                // under the stored name.
                if( prevName == emulator.emulatorName ) {
                    if( prevCause != emulator.cause ) {
                        Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(prevName, emulator.cause)
                    }
                } else {
                    // A different emulator name replaces both stored values and logs the new pair.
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
        // Sends the download record only when AuthV4Verifier.checkDownload(true) allows it, and
        // records a successful response through saveCheckDownloadResult(true); a failed response
        // saves nothing.
        if( AuthV4Verifier.checkDownload(true) ) {
            with( AuthV4Network.Provision.addDownload().request() as AddDownload ) {
                if( response.isSuccess ) {
                    AuthV4Verifier.saveCheckDownloadResult(true)
                }
            }
        }
    }

    /**
     * Suspends the chain until the blocked-country result is handled: success resumes with true at
     * once or after the last maintenance screen closes, failure reports onSetupFail and resumes
     * with false. onSetupFail cancels setupJob first, so the isActive guards skip a resume that
     * the cancellation has already overtaken.
     */
    internal suspend fun processProvisionBlockedCountry( data: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>> ) = suspendCancellableCoroutine<Boolean> { coroutine ->
        val (status, metadata, maintenanceList) = data
        if(status.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")
            // Entries are shown one screen at a time starting from index 0; the dismiss listener
            // here fires only after the last one closes.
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

    /**
     * Stores any non-blank review URL first, even from a failed response, because showTerms later
     * reads AGREEMENT_REVIEW_URL. It then shows maintenance screens when the response succeeded
     * with entries and hands over to processAgreement, which resumes the continuation once the
     * agreement flow ends.
     */
    internal suspend fun processAgreementWithMaintenance(data: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>>) = suspendCancellableCoroutine<Boolean> { coroutine ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")
        val result = data.first
        val response = data.second.response
        val maintenanceList = data.third

        if(!response.reviewUrl.isBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        // The success check here uses the agreement response itself, not the ResultAPI in the
        // first slot of the triple.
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
            // A failed response skips the maintenance screens and goes straight to
            // processAgreement, which then finishes without showing the agreement UI.
            processAgreement(response,coroutine)
        }
    }

    /**
     * Returns a Runnable that, posted to the main looper, opens a HiveUiActivity hosting a
     * MaintenanceDialog for maintenanceInfoList[index]. Dismissing it finishes that activity and
     * either posts the runnable for index + 1 or calls listener once the list is used up. Example
     * with two entries: index 0 closes, index 1 is posted and shown, and its dismissal calls
     * listener.onDismiss. Callers pass only non-empty lists with index 0.
     */
    internal fun createMaintenanceRunnable(index: Int, maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>, listener: MaintenanceDialog.OnDismissListener): Runnable = run {
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        Runnable {
            val intent = Intent()
            // Orientation is read from the most recent activity when the runnable runs, not when
            // it is created, so each screen in a chain follows the current orientation.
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
                    if(!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
    }

    /**
     * The caller name is captured before the asynchronous request so the callback log names the
     * public API, since the callback later runs from a different call stack.
     */
    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val calledMethodName = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(data: Permission.PermissionViewData) {
                LoggerImpl.i(AuthV4.TAG, "$calledMethodName callback")
                listener.onPermissionViewData(data)
            }
        })
    }

    /**
     * Decides whether to show the agreement UI. A failed response, or one with no usable entry,
     * finishes without UI; otherwise each JSON entry is parsed into an Agreement, entries that
     * pass the filter below are shown in an AgreementDialog, and the dialog result is merged in
     * onAgreementUiResult. Every path ends in onAgreementFinish, which resumes cont.
     */
    internal fun processAgreement(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
                                  cont: CancellableContinuation<Boolean>)
    {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        // The funnel log is sent before the response check, so it is recorded even when the
        // agreement request failed.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val agreementData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        val hasAgreed = !agreementData.isNullOrBlank()
        val showAgreement = !java.lang.Boolean.parseBoolean(agreed) || !hasAgreed

        if (!responseProvisionGetAgreement.isSuccess) {
            onAgreementNotShowFinish(cont)
            return
        }

        val agreementList = ArrayList<Agreement>()
        responseProvisionGetAgreement.agreementJSONArray?.let {
            val size = it.length()
            for (i in 0 until size) {
                it.optJSONObject(i)?.let { jsonAgreement ->
                    try {
                        val show: Boolean = jsonAgreement.optBoolean("show")
                        // An unknown or missing view_mode falls back to OPTION.
                        val mode: Agreement.ViewMode = Agreement.ViewMode.getViewMode(jsonAgreement.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                        val type: String = jsonAgreement.optString("type")
                        // Throwing here drops only this entry: the catch below logs it and the
                        // loop goes on with the next one.
                        if (type.isBlank()) {
                            throw Exception("invalid agreement type: $type")
                        }
                        // optString returns an empty string for a missing key, so these values are
                        // empty rather than null when the field is absent.
                        val url: String? = jsonAgreement.optString("url")
                        val group: String? = jsonAgreement.optString("group_code")
                        // version is -1 when the key is missing or not a number.
                        val version: Int = jsonAgreement.optInt("version", -1)
                        val reviewUrl: String? = jsonAgreement.optString("review_url")
                        val scheme: String? = jsonAgreement.optString("scheme")

                        // did is left empty and country comes from the response's hiveCountry,
                        // which onAgreementUiResult later stores with each accepted item.
                        agreementList.add(Agreement("",responseProvisionGetAgreement.hiveCountry,show,mode,type,url,group,version,reviewUrl,scheme))
                    } catch (e: Exception) {
                        LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                    }
                }
            }
        }

        if (agreementList.isNotEmpty()) {
            // show 가 true 이고 url 이 있거나, scheme 이 있는 항목만 필터링한다.
            val targetList = ArrayList<Agreement>()
            agreementList.forEach {
                // Example: show=true with a url is kept; show=false with a url but a blank scheme
                // is dropped; any entry with a non-blank scheme is kept whatever show says.
                if ( (it.show && !it.url.isNullOrBlank()) || !it.scheme.isNullOrBlank()) {
                    targetList.add(it)
                }
            }

            if (targetList.isNotEmpty()) {
                // The dialog lives inside a HiveUiActivity; its callback finishes that activity
                // before merging, so the screen closes before setup moves on.
                HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                    override fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        // 약관 UI 를 띄우고, 결과는 onAgreementUiResult 로 전달한다.
                        AgreementDialog(activity, targetList) { resultList ->
                            activity.finish()
                            onAgreementUiResult(resultList, cont)
                        }.show()
                    }
                })
            } else {
                onAgreementNotShowFinish(cont)
            }
        } else {
            onAgreementNotShowFinish(cont)
        }
    }

    /**
     * Loads the stored agreed array (empty when absent or unparsable), merges every returned item
     * that has a type or scheme, applies any push choice carried in its scheme, and persists the
     * result when something merged. AGREED_EVER is then set to true and onAgreementFinish receives
     * the merged array. A null list skips the merge but still sets AGREED_EVER.
     */
    internal fun onAgreementUiResult(agreementList: ArrayList<Agreement>?, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")

        var agreementJsonArray = run {
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            if(agreedData.isNullOrBlank()) JSONArray()
            else try { JSONArray(agreedData) } catch (e:Exception) { JSONArray() }
        }

        agreementList?.let { list ->
            try {
                var hasAnyItem = false
                list.forEach {
                    LoggerImpl.d(AuthV4.TAG, "[onAgreementResult] $it")
                    // Items with neither type nor scheme are ignored and do not count toward
                    // hasAnyItem.
                    if(!it.type.isNullOrBlank() || !it.scheme.isNullOrBlank()) {
                        hasAnyItem = true
                        val item = JSONObject().apply {
                            this.put(HiveKeys.KEY_type, it.type)
                            this.put(HiveKeys.KEY_scheme, it.scheme)
                            this.put(HiveKeys.KEY_app_version, Android.appVersion)
                            this.put(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                            this.put(HiveKeys.KEY_country, it.country)
                            this.put(HiveKeys.KEY_language, Android.language)
                            this.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                        }

                        // Replacement targets the first stored entry with the same type; for terms
                        // the country must match too. Example: stored terms for KR plus a returned
                        // terms for US appends a second entry, while a returned terms for KR
                        // overwrites index 0.
                        var replaced = false
                        for( i in 0 until agreementJsonArray.length()) {
                            val agreement = agreementJsonArray.optJSONObject(i)
                            if (null != agreement) {
                                if( agreement.optString("type") == it.type ) {
                                    if(it.type != "terms" || agreement.optString("country") == it.country) {
                                        // terms 타입인 경우엔 country field(국가)가 있으므로 이를 추가로 비교해야 한다.
                                        agreementJsonArray.put(i, item) // replace previous item data
                                        replaced = true
                                        break
                                    }
                                }
                            }
                        }

                        // No match was found, so the item is appended at the end.
                        if(!replaced) {
                            agreementJsonArray.put(item)
                        }

                        // AUTHV4_AGREEMENT_REQUEST 의 scheme 데이터를 분석 하여 push 를 설정한다.
                        try {
                            // The scheme's agreement query parameter holds base64 text of a JSON
                            // object; when its item has a push key, push and night_push (each
                            // false when missing) go to PushImpl together with this entry's show
                            // flag. Any parsing failure is logged and does not stop the merge.
                            var jsonAgreement: JSONObject? = null
                            Uri.parse(it.scheme).getQueryParameter("agreement")?.let { v ->
                                val base64Decode = StringUtil.toBase64Decode(v.toByteArray(Charsets.UTF_8))
                                if (null != base64Decode) {
                                    jsonAgreement = JSONObject(String(base64Decode, Charsets.UTF_8))
                                }
                            }

                            jsonAgreement?.optJSONObject("item")?.let { jsonItem ->
                                if (jsonItem.has("push")) {
                                    val push = jsonItem.optBoolean("push", false)
                                    val nightPush = jsonItem.optBoolean("night_push", false)
                                    PushImpl.onAgreement(it.show, Push.RemotePush(push, nightPush))
                                }
                            }
                        } catch (e: Exception) {
                            LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                        }
                    }
                }

                // Saved only when at least one item merged. The sent flags and the sent-player
                // list are reset alongside, so the new agreement data is marked as not yet sent.
                if(agreementJsonArray.length() > 0 && hasAnyItem) {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, agreementJsonArray.toString())
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "false")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false") //v4
                    Property.INSTANCE.writeProperties()

                    LoggerImpl.d(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }
            } catch (e:Exception) {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }

        // Set even when the dialog returned no list, so closing the dialog is recorded here as
        // well.
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()

        onAgreementFinish(agreementJsonArray, cont)
    }

    /**
     * Used when no agreement UI is shown: the stored agreed array, or an empty one when absent or
     * unparsable, goes straight to onAgreementFinish.
     */
    private fun onAgreementNotShowFinish(cont: CancellableContinuation<Boolean>) {
        val agreementJsonArray = run {
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            if(agreedData.isNullOrBlank()) JSONArray()
            else try { JSONArray(agreedData) } catch (e:Exception) { JSONArray() }
        }
        onAgreementFinish(agreementJsonArray, cont)
    }

    /**
     * Applies the stored agreement for the current country, then resumes setup. It finds the first
     * terms entry whose country equals ConfigurationImpl.hiveCountry, decodes the base64 JSON in
     * its scheme's agreement parameter, turns on ageGateU13 when item.age_gate_u13 is 1 and copies
     * the privacy_list flags into Android.hwIds. Parsing failures are logged and skipped, so cont
     * is still resumed.
     */
    private fun onAgreementFinish(agreementJsonArray: JSONArray, cont: CancellableContinuation<Boolean>) {

        LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

        // Sent on every path into this method, including when no agreement UI was shown.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        val targetCountry = ConfigurationImpl.hiveCountry

        //Agreement Scheme 처리
        val targetScheme: String? = 0.until(agreementJsonArray.length())
            .asSequence()
            .mapNotNull { agreementJsonArray.optJSONObject(it) }
            .firstOrNull { item ->
                item.optString("type") == "terms" && item.optString("country") == targetCountry
            }
            ?.optString("scheme")

        // 각국의 어린이 보호법 정책에 따른 처리
        // Privacy list parsing
        if(!targetScheme.isNullOrBlank()) {
            // The try covers decoding and parsing; a missing agreement parameter throws below and
            // ends in the log in the catch.
            try {
                val urlParameter = Uri.parse(targetScheme).getQueryParameter("agreement")
                val agreementSchemeItemData = if (urlParameter != null) {
                    StringUtil.toBase64Decode(urlParameter.toByteArray(Charsets.UTF_8), 4)?.toString(Charsets.UTF_8)
                } else {
                    null
                }

                // item (age_gate_u13, privacy_list) 형태로 들어옴.
                JSONObject(agreementSchemeItemData ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")).run {
                    LoggerImpl.dL(AuthV4.TAG, "[Setup. Agreement Scheme ($targetCountry) ] : \n${this.toString(4)}\n")
                    LoggerImpl.dR(AuthV4.TAG, "[Setup. Agreement Scheme ($targetCountry) ]")

                    // age_gate_u13
                    optJSONObject("item")?.let {
                        // Only the value 1 turns the flag on; any other value leaves ageGateU13 as
                        // it was, so this method never turns it off.
                        if (1 == it.optInt("age_gate_u13")) {
                            ConfigurationImpl.ageGateU13 = true
                        }

                        // Each of the ten keys reads false when absent, so a privacy_list holding
                        // only ANDROID_ID as true stores true for that key and false for the other
                        // nine.
                        it.optJSONObject("privacy_list")?.let { privacy_list ->
                            Android.hwIds.run {
                                put( Android.HW_IDS_ANDROID_ID , privacy_list.optBoolean(Android.HW_IDS_ANDROID_ID , false))
                                put( Android.HW_IDS_IMEI , privacy_list.optBoolean(Android.HW_IDS_IMEI , false))
                                put( Android.HW_IDS_ADVERTISING_ID , privacy_list.optBoolean(Android.HW_IDS_ADVERTISING_ID , false))
                                put( Android.HW_IDS_IS_LIMIT_AD_TRACKING , privacy_list.optBoolean( Android.HW_IDS_IS_LIMIT_AD_TRACKING , false))
                                put( Android.HW_IDS_VENDOR_ID , privacy_list.optBoolean(Android.HW_IDS_VENDOR_ID , false))
                                put( Android.HW_IDS_DEVICE_TOKEN , privacy_list.optBoolean(Android.HW_IDS_DEVICE_TOKEN , false))
                                put( Android.HW_IDS_DEVICE_MODEL , privacy_list.optBoolean(Android.HW_IDS_DEVICE_MODEL , false))
                                put( Android.HW_IDS_MDN , privacy_list.optBoolean(Android.HW_IDS_MDN , false))
                                put( Android.HW_IDS_MCC , privacy_list.optBoolean(Android.HW_IDS_MCC , false))
                                put( Android.HW_IDS_MNC , privacy_list.optBoolean(Android.HW_IDS_MNC , false))
                            }

                            LoggerImpl.dL(AuthV4.TAG, "Setup. save privacy list : \n${Android.hwIds}")
                            LoggerImpl.dR(AuthV4.TAG, "Setup. save privacy list")
                        }
                    }
                }
            } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "[Setup. onAgreementFinish exception]" +
                    "\n    Target Scheme : $targetScheme" +
                    "\n    $e" +
                    "\n")
            }
        }

        // 전체화면 처리를 위해 decor view 에 system UI visibility listener 를 설정한다.
        val decorView = HiveActivity.recentActivity.window?.decorView
        // The listener is installed on the UI thread through the activity; a window without a
        // decor view only logs.
        if (decorView != null) {
            HiveActivity.recentActivity.runOnUiThread { Util.setOnSystemUiVisibilityChangeListener(decorView) }
        } else {
            LoggerImpl.i(AuthV4.TAG, "setSystemUiVisibility is not call.")
        }

        // A cancelled setup has already made cont inactive, and the guard then skips the resume.
        if (cont.isActive) {
            cont.resume(true)
        }
    }


    /**
     * provision integration 결과를 처리한다. (did 저장, 다운로드 확인 결과 저장, sent_before_login 설정)
     */
    internal fun processProvisionIntegration(triple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {

        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")

        val resultAPI = triple.first
        val resultIntegration = triple.second

        //성공일때만 처리
        if( resultAPI.isSuccess ) {
            // A blank did leaves the stored one in place; processSignInType later fails setup with
            // AuthV4InvalidParamDid when no did is stored at all.
            if( !resultIntegration.response.did.isBlank() ) {
                // integration 호출 이후 did 설정
                Property.INSTANCE.setValue(AuthV4Keys.DID, resultIntegration.response.did)
            }

            AuthV4Verifier.saveCheckDownloadResult(false)

            //sent_before_login 처리
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
            // One write persists the values set above; a failed integration result writes none of
            // them and is reported by processProvisionIntegrationMaintenance instead.
            Property.INSTANCE.writeProperties()
        }
        //get player는 여기서 처리하지 않음.
    }

    internal fun requestPromotionDownloadInfo() {

        LoggerImpl.i(AuthV4.TAG, "[Setup. request promotion download info, for CPI")

        PromotionImpl.requestDownloadInfo("v4")
    }

    /**
     * Integration 결과에 유지보수 정보가 있으면 유지보수 팝업을 띄운다.
     *
     * @return 실패면 false, 유지보수 정보가 없으면 바로 true
     */
    internal suspend fun processProvisionIntegrationMaintenance(
        triple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>
    ): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

            val resultAPI = triple.first
            val listMaint = triple.third

            // The result is checked before the maintenance list, so a failed response never shows
            // its maintenance entries; onSetupFail cancels setupJob before the guarded resume.
            if (resultAPI.isFailure) {
                onSetupFail(resultAPI)
                if (cont.isActive) {
                    cont.resume(false)
                }

                return@suspendCancellableCoroutine
            }

            // An empty list resumes at once; otherwise resumption waits until the last maintenance
            // screen is dismissed.
            if (listMaint.isEmpty()) {
                if (cont.isActive) {
                    cont.resume(true)
                }
            } else {
                mainLooperHandler.post(createMaintenanceRunnable(0, listMaint, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss() {
                        if (cont.isActive) {
                            cont.resume(true)
                        }
                    }
                }))
            }
        }
    }


    internal fun onAgreementFail(resultAPI: ResultAPI) {
        LoggerImpl.i(TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        // Reports through onSetupFail with the given result unchanged.
        onSetupFail(resultAPI)
    }

    /**
     * Maps the maintenance button action to a setup result. TIMEOVER, OPEN_URL, EXIT and any other
     * action map to the four _DoExit codes, which make onSetupFail call memoryReset; DONE maps to
     * AuthV4MaintenanceActionDone, which still fails setup but skips memoryReset.
     */
    internal fun onMaintenanceFail(buttonAction: Auth.AuthMaintenanceActionType) {
        LoggerImpl.i(TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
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

    internal fun processGetIDPList(triple: Triple<ResultAPI, Idp?, ArrayList<AuthV4.ProviderType>>) {
        LoggerImpl.i(TAG, "[Setup. request Get IDP List]")
        // The parsed Idp object is ignored; only the result and the provider list are used.
        val (resultAPI, _, providerTypeList) = triple
        // Cleared before the list is replaced; processSignInType recomputes it from idpList right
        // after.
        hasGoogleProvider = false
        if (resultAPI.isSuccess()) {
            idpList = providerTypeList
        }
    }

    /**
     * Decides the setup result from the stored did, the cached player and idpList. A blank did
     * gives AuthV4InvalidParamDid; a missing or unreadable cached player is erased from storage;
     * with neither a cached player nor any IDP the result becomes AuthV4InvalidResponseData,
     * overriding the did result. Example: did present, no cached player and an empty idpList
     * fails; the same with a cached player succeeds with auto sign-in.
     */
    internal fun processSignInType() {
        LoggerImpl.i(TAG, "[Setup. processSignInType]")
        val did= Property.INSTANCE.getValue(AuthV4Keys.DID)

        var resultAPI = if (did.isNullOrBlank()) {
            ResultAPI(
                resultCode = ResultAPI.Code.AuthV4InvalidParamDid,
                message = "did is null",
                baseCode = ResultAPI.NETWORK
            )
        } else {
            ResultAPI()
        }

        // This local shadows the property of the same name; onSetupFinish copies it into the
        // property only when setup succeeds.
        var isAutoSignIn = false
        val cachedPlayerInfo = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        cachedPlayerInfo?.let {
            isAutoSignIn = true
        } ?: kotlin.run {
            // An empty or undecodable value is replaced with an empty string and written out, so
            // later reads of the key also find no session.
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
        }

        if (!isAutoSignIn && idpList.isEmpty()) {
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
        }

        hasGoogleProvider = idpList.contains(AuthV4.ProviderType.GOOGLE)

        onSetupFinish(resultAPI, isAutoSignIn, did, idpList, cachedPlayerInfo)
    }

    /**
     * Both overloads are synchronized on this object; the nested call re-enters the same monitor.
     */
    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        signIn(providerType = providerType, tokenFromWeb = null, listener = listener)
    }

    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, tokenFromWeb: String?=null, listener: AuthV4.AuthV4SignInListener?) {
        // Checks run in this order: null listener (return without callback), setup, a sign-in
        // already running, then the stored session. Each rejection before the flag is raised goes
        // through onSignInFinish, whose IN_PROGRESS handling leaves the running operation's flag
        // alone.
        val fApiName = LoggerImpl.getCallMethodName(2)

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

        // The persisted session is read here, not the in-memory playerInfo. Example: a stored
        // session with GOOGLE is rejected with AuthV4SessionExist, and AUTO with nothing stored is
        // rejected with AuthV4SessionNotExist.
        val playerInfo: AuthV4.PlayerInfo? =
            AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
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

        isInProgressSign = true

        when (providerType) {
            AuthV4.ProviderType.AUTO -> {
                // 자동로그인일 경우 by AuthV4.ProviderType.AUTO
                internalSignInPlayer(fApiName, listener)
            }
            AuthV4.ProviderType.GUEST -> {
                // Without a web token, a GOOGLE adapter instance means reCAPTCHA runs first and
                // its token goes to the guest sign-in; without that adapter the guest sign-in goes
                // ahead with a null token. A non-blank web token is used as it is.
                if (tokenFromWeb.isNullOrBlank()) {
                    AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.GOOGLE).run {
                        if (this == null) {
                            internalSignInGuest(fApiName, null, listener)
                            LoggerImpl.w(TAG, "[reCAPTCHA] Google Provider is null.")
                        } else {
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
                // Any other type, including unsupported ones, goes to signInProvider, which
                // rejects a type with no adapter as AuthV4NotSupportedProviderType.
                signInProvider(fApiName, providerType, listener)
            }
        }
    }

    // 새로운 계정으로 Guest 로그인을 하는 경우
    internal fun internalSignInGuest(fApiName: String?, recaptchaToken: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSignInGuest")
        // Whatever the network reports is handed to onSignInFinish; a success result with a null
        // player skips the device check there and is posted as it is.
        AuthV4Network.signIn(recaptchaToken) { resultAPI, signedPlayerInfo, _ ->
            onSignInFinish(resultAPI, signedPlayerInfo, fApiName, listener)
        }
    }

    /**
     * Re-reads the stored session and signs it in again. If the network returns no player, the
     * stored one is passed on, so a successful result still reaches the success branch of
     * onSignInFinish. If the stored session has vanished, the key is cleared and
     * AuthV4InvalidSavedPlayerInfo is reported.
     */
    private fun internalSignInPlayer(fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSignInPlayer")

        AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))?.let { playerInfo ->
            AuthV4Network.signInPlayer(playerInfo) { resultAPI, signedPlayerInfo, _ ->
                onSignInFinish(resultAPI, signedPlayerInfo ?: playerInfo, fApiName, listener)
            }
        } ?: kotlin.run {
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
     * Resolves the adapter, runs the provider's own login, and on success asks the server through
     * processGamerId before the IDP sign-in; every failure along the way ends in onSignInFinish,
     * which lowers isInProgressSign.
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

    private fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "processGamerId()")
        // The server's idp user token and player value are passed to internalSignInProvider
        // unchanged; a failed check ends the sign-in.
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
     * Checks run in order: null listener, setup, sign-in in progress, blank key, stored session.
     * Only then is isInProgressSign raised and the key verified through the authKey overload of
     * processGamerId before the custom sign-in.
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

        processGamerId(authKey, fApiName, listener)
    }

    /**
     * Overload for custom sign-in with the same shape as the provider version, except that the idp
     * user token from the server is ignored and only the player value reaches
     * internalCustomSignInProvider.
     */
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
        // Also reached from internalSelectConflictSwitch, which passes the stored key and an empty
        // player string.
        AuthV4Network.customAuthSignInIdp(authKey, player) { resultAPI, signedPlayerInfo, _, _ ->
            onSignInFinish(resultAPI, signedPlayerInfo, fApiName, listener)
        }
    }

    // region [signOut 로직 구현]

    @Synchronized
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        // Checks run in order: null listener, setup, sign-in in progress. Sign-out needs no
        // signed-in player, so it also clears a session that exists only in storage.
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

        // The in-memory and stored sessions are both cleared before the provider logout runs, so
        // the player counts as signed out locally whatever allLogout reports; setPlayerInfo(null)
        // also pushes an empty account to HiveLifecycle.
        setPlayerInfo(null)
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()

        // The flag is lowered inside the logout callback before onSignOutFinish, which does not
        // touch the flag itself.
        AuthV4ProviderAdapter.allLogout(AuthV4ProviderAdapter.ProviderLogoutListener { resultAPI ->
            isInProgressSign = false
            onSignOutFinish(resultAPI, fApiName, listener)
        })
    }

    // endregion

    // region [playerDelete 로직 구현]

    @Synchronized
    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        // The in-memory session is read once, so the null check and the delete request use the
        // same instance.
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
        // The flag is lowered in the callback; onSignOutFinish then tells HiveLifecycle when the
        // result succeeded.
        AuthV4Network.playerDelete(playerInfo) { resultAPI, _ ->
            isInProgressSign = false
            onSignOutFinish(resultAPI, fApiName, listener)
        }
    }

    // endregion

    // region [connect 로직 구현]

    @Synchronized
    fun connect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        // Checks run in order: null listener, setup, null type, sign-in in progress, signed-in
        // player, provider already connected, adapter available. isInProgressSign is raised only
        // once an adapter exists, and a failed provider login lowers it before reporting.
        val fApiName = LoggerImpl.getCallMethodName(2)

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
            // Example: connecting GOOGLE while providerInfoData already holds a GOOGLE key is
            // rejected with AuthV4ProviderAlreadyConnected before any provider login.
            playerInfo.providerInfoData[providerType]?.let {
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

            isInProgressSign = true
            login(AuthV4ProviderAdapter.ProviderLoginListener { resultAPI, _ ->
                if (resultAPI.isSuccess()) {
                    // The connect request uses the session snapshot taken at entry, not a fresh
                    // read of playerInfo.
                    internalConnect(playerInfo, this, fApiName, listener)
                } else {
                    isInProgressSign = false
                    onConnectFinish(resultAPI, null, fApiName, listener)
                }
            })
        }
    }

    // endregion


    internal fun internalConnect(playerInfo: AuthV4.PlayerInfo, loginProvider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.i(TAG, "[internalConnect]")

        // Any conflicting player returned by the server goes to onConnectFinish and on to the
        // listener; the flag is lowered first.
        AuthV4Network.connect(playerInfo, loginProvider) { resultAPI, _, conflictPlayerInfo ->
            isInProgressSign = false
            onConnectFinish(resultAPI, conflictPlayerInfo, fApiName, listener)
        }
    }


    @Synchronized
    fun connectWithAuthKey(authKey: String?, listener: AuthV4.AuthV4ConnectListener?) {
        // The order differs from connect: the key is validated before the in-progress check, and
        // there is no already-connected check; the custom connect request goes out with the
        // session taken at entry.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val session = playerInfo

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

        isInProgressSign = true

        internalCustomConnect(session, authKey, callMethodName, listener)
    }

    private fun internalCustomConnect(playerInfo: AuthV4.PlayerInfo, authKey: String?, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.i(TAG, "[internalCustomConnect]")

        AuthV4Network.customAuthConnect(playerInfo, authKey) { resultAPI, _, conflictPlayerInfo, _ ->
            isInProgressSign = false
            onConnectFinish(resultAPI, conflictPlayerInfo, fApiName, listener)
        }
    }


    @Synchronized
    fun disconnect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4DisconnectListener?) {
        // A null type becomes a null name, which the string overload rejects with
        // AuthV4InvalidProviderType.
        disconnect(providerType?.value, listener)
    }

    @Synchronized
    fun disconnect(providerName: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        // A name that ProviderType.getProviderType recognises is looked up in providerInfoData by
        // type; any other name is looked up in customProviderInfoData by the raw name. A missing
        // entry is reported as AuthV4ProviderAlreadyDisconnected before any request.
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
        val providerInfo = if(providerType != null) session.providerInfoData[providerType] else session.customProviderInfoData[providerName]
        if (providerInfo == null) {
            val message = "[disconnect] this provider type is already disconnected, connect first."
            LoggerImpl.w(TAG, message)
            onDisconnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, message), callMethodName, listener)
            return
        }

        isInProgressSign = true

        AuthV4Network.disconnect(session, providerInfo) { resultAPI, _ ->
            isInProgressSign = false
            onDisconnectFinish(resultAPI, callMethodName, listener)
        }
    }


    // Binds the conflicting provider to the current player, or switches to the selected player.
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        // The session and both conflict fields are read once, so the checks and the chosen path
        // see the same values; a guest conflict player is rejected the same way as a missing one.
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
        if (conflictPlayerInfo == null || conflictPlayerInfo.isGuest) {
            val message = "[selectConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(TAG, message)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, message), null, callMethodName, listener)
            return
        }
        // a blank auth key means the conflict came from a provider sign-in, otherwise from a custom sign-in
        val conflictProviderInfo =
            if(customSignInAuthKey.isNullOrBlank())
                // Only the first entry of the chosen map is used as the conflicting provider.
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
        // Example: with session playerId 100, selecting 100 keeps the current player and binds the
        // conflicting provider to it, while selecting 200 switches to the other player by signing
        // in again.
        if (session.playerId == selectedPlayerId) {
            internalSelectConflictBind(session, conflictPlayerInfo, conflictProviderInfo, callMethodName, listener)
        } else {
            internalSelectConflictSwitch(session, conflictProviderInfo, customSignInAuthKey, callMethodName, listener)
        }
    }


    private fun internalSelectConflictBind(localPlayerInfo: AuthV4.PlayerInfo, localRecentConflictPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSelectConflictBind")

        // The local player, the conflict player and its provider go into one selectIdp request,
        // and the chosen player reaches onSignInFinish.
        AuthV4Network.selectIdp(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo) { resultAPI, selectedPlayerInfo, _ ->
            onSignInFinish(resultAPI, selectedPlayerInfo, fApiName, listener)
        }
    }

    /**
     * Logs out every provider of the local player except the conflicting one, without waiting for
     * or checking those results, then clears both conflict fields and starts a fresh sign-in: a
     * provider sign-in with the conflicting type, or a custom sign-in with the stored key and an
     * empty player value. isInProgressSign stays raised from selectConflict until onSignInFinish.
     */
    private fun internalSelectConflictSwitch(localPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, customSignInAuthKey: String?, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(TAG, "internalSelectConflictSwitch")

        for (provider in localPlayerInfo.providerInfoData.keys) { // logout
            if (provider == conflictProviderInfo.providerType) continue
            AuthV4ProviderAdapter.getInstance(provider)?.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onLogout(resultAPI: ResultAPI) {
                }
            })
        }

        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null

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
        // Runs the same checks as selectConflict, but every result goes through
        // Android.runOnMainThread rather than onSignInFinish, so a rejection never touches
        // isInProgressSign. With no adapter for the provider the conflict is reported as a
        // success; otherwise the logout result, success or not, is reported after both conflict
        // fields and the flag are cleared.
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

    
    /**
     * Needs setup and a signed-in player but ignores isInProgressSign; only a null list is
     * rejected, so an empty list reaches the server as it is. Rejections are posted to the main
     * thread, and the server answer goes through GetProfileCallback with the session taken at
     * entry.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener : AuthV4.AuthV4GetProfileListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo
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
        AuthV4Network.ProfileApi.getPlayer(playerIdList, GetProfileCallback(playerInfo, callMethodName, listener))
    }
    
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        // Rejects when a session exists in storage or in memory, then raises isInProgressSign and
        // builds the request body from device data and the stored agreements before opening the
        // sign-in screen. A JSON failure goes through onSignInFinish, whose non-success branch
        // lowers the flag again.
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

        // Both the persisted and the in-memory session must be absent; either one alone is enough
        // to reject.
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
        // Stored agreements that fail to parse are logged and treated as absent.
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
            postJson.put(HiveKeys.KEY_sdk_version, BuildConfig.SDK_VERSION_NAME)
            postJson.put(HiveKeys.KEY_os_version, Android.OSVersion)
            postJson.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            postJson.put(HiveKeys.KEY_os, Platform.getPlatform())
            postJson.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postJson.put(HiveKeys.KEY_country, Android.country)
            postJson.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            // JSONObject.NULL keeps the key in the body with an explicit null, whereas putting a
            // Kotlin null would remove the key.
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
            HiveActivity.recentActivity,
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
        // Needs a signed-in player, a recorded conflict player and at least one of the two data
        // maps. Each map is matched by its player_id against the current and the conflicting
        // player to fill the before and after entries, which pick the screen's view_id; the
        // provider type comes from the first entry of the provider map chosen by the custom key.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo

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

        this.isInProgressSign = true

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val postJson = putCI(JSONObject())
        try {
            var beforePlayerData: JSONObject? = null
            var afterPlayerData: JSONObject? = null
            if(currentPlayerData != null) {
                // player_id must be stored as a Long; any other type, an Int for instance, fails
                // the cast, lands in the catch below and is reported as AuthV4JsonException.
                val currentPlayerId = currentPlayerData["player_id"] as Long
                if(playerInfo.playerId == currentPlayerId) {
                    beforePlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
                } else if(conflictPlayerInfo.playerId == currentPlayerId) {
                    afterPlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
                }
            }
            // Matched after the current map, so when both maps carry the current player's id the
            // conflict map overwrites beforePlayerData and the screen becomes "bind".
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
            postJson.put(HiveKeys.KEY_sdk_version, BuildConfig.SDK_VERSION_NAME)
            postJson.put(HiveKeys.KEY_os_version, Android.OSVersion)
            postJson.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            postJson.put(HiveKeys.KEY_os, Platform.getPlatform())
            postJson.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postJson.put(HiveKeys.KEY_country, Android.country)
            postJson.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

            // Screen type depends on which players' data matched: both, only the current one, or only the conflicting one.
            if(beforePlayerData != null && afterPlayerData != null) {
                // Example with current player 100 and conflict player 200: maps for 100 and 200
                // give "bs", only a map for 100 gives "bind", only a map for 200 gives "switch";
                // maps matching neither id throw below.
                postJson.put(HiveKeys.KEY_view_id, "bs")
            } else if(beforePlayerData != null && afterPlayerData == null) {
                postJson.put(HiveKeys.KEY_view_id, "bind")
            } else if(beforePlayerData == null && afterPlayerData != null) {
                postJson.put(HiveKeys.KEY_view_id, "switch")
            } else {
                // ERROR
                throw Exception("currentPlayerData and conflictPlayerData are invaild.")
            }

            // The current player's data, when present, comes first in the array.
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
            HiveActivity.recentActivity,
            ShowConflictLifecycle(postData, providerType, listener, callMethodName))
    }
    
    /**
     * Needs setup and a positive playerId but ignores isInProgressSign. With a signed-in HIVE
     * player and no stored HIVE session, a membership session is fetched first and
     * ShowProfileSessionCallback opens the screen; otherwise the screen opens at once. Without a
     * signed-in player the rejection runs on the main thread through showProfileNeedSignIn.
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
        // Example: 0 or -5 is rejected with AuthV4InvalidParamPlayerID, while 1 passes.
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
        // No signed-in player: handled on the main thread by showProfileNeedSignIn.
        this.mainLooperHandler.post { showProfileNeedSignIn(callMethodName, listener) }
    }

    // =============================================================================================
    // MARK: - Show Profile
    // =============================================================================================

    private fun showProfileNeedSignIn(fApiName: String, listener: AuthV4.AuthV4ShowProfileListener) {
        val needSignInMsg = "[showConflictSelection] Need sign in first."
        LoggerImpl.w(AuthV4.TAG, needSignInMsg)
        val api = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,needSignInMsg)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
        listener.onAuthV4ShowProfile(api)
    }

    /**
     * Builds the profile request body with the player's id, token, HIVE user id and stored HIVE
     * session, then opens the profile screen over a cleared background. Reached directly from
     * showProfile and from ShowProfileSessionCallback after a session fetch; a player without a
     * HIVE entry leaves userId null.
     */
    internal fun internalShowProfile(
        fApiName: String,
        activity: Activity,
        playerInfo: AuthV4.PlayerInfo,
        targetPlayerId: Long,
        listener: AuthV4.AuthV4ShowProfileListener
    ) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val userId = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]?.providerUserId
        val sessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

        val postData = JSONObject()
        try {
            put(postData, HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(postData, HiveKeys.KEY_did, did)
            put(postData, HiveKeys.KEY_sdk_version, BuildConfig.SDK_VERSION_NAME)
            put(postData, HiveKeys.KEY_os_version, Android.getOSVersion())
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
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                listener.onAuthV4ShowProfile(api)
            }
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background",true)
        HiveUiActivity.launch(activity, intent, ShowProfileLifecycle(targetPlayerId, postData.toString(), playerInfo, fApiName, listener))
    }

    // =============================================================================================
    // MARK: - Show Inquiry
    // =============================================================================================

    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {

        // Needs setup only: without a signed-in player, or with one that has no HIVE provider, the
        // inquiry screen opens at once. A HIVE player without a stored member session has the
        // session fetched first, and InquirySessionCallback takes over from there.
        val fApiName = LoggerImpl.getCallMethodName(2)

        val playerInfo = AuthV4Impl.playerInfo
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
            AuthV4Network.Membership.getSession(playerInfo, InquirySessionCallback(fApiName, listener))
            return
        }

        internalShowInquiry(fApiName, listener)
    }

    internal fun internalShowInquiry(fApiName: String, listener: AuthV4.AuthV4ShowInquiryListener) {
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        // Any non-null stored member session, even a blank one, is added to HiveGraph's default
        // data before the screen opens.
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

        // Differs from showInquiry when no member session is stored: a HIVE player gets a session
        // fetch, and anyone else, including no signed-in player, is answered with
        // AuthV4ProviderNotSupportedMyInquiry instead of a screen. With a stored session the
        // screen opens directly.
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
            // isCompleted records whether the session fetch started, so exactly one of the two
            // answers is sent.
            var isCompleted = false
            val hiveProviderInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
            if (hiveProviderInfo != null) {
                isCompleted = true
                AuthV4Network.Membership.getSession(playerInfo, MyInquirySessionCallback(fApiName, listener))
            }
            // Provider not supported MyInquiry show.
            if (!isCompleted) {
                mainLooperHandler.post {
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

        // Follows the same session rule as showInquiry; additionalInfo is carried unchanged
        // through the session callback to the chatbot screen.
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
        // Needs setup only. The in-progress rejection is delivered directly on the caller's
        // thread, unlike the posted setup rejection. The review URL is the value
        // processAgreementWithMaintenance stored, or an empty string when none was stored.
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

        if (isInProgressTerms) {
            val inProgressMsg = "[showTerms] is in progress."
            LoggerImpl.w(AuthV4.TAG, inProgressMsg)
            listener.onAuthV4ShowTerms(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, inProgressMsg))
            return
        }
        isInProgressTerms = true

        val reviewUrl = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL) ?: ""
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), TermsLifecycle(reviewUrl, listener, fApiName))
    }

    // =============================================================================================
    // MARK: - Show Adult Confirm
    // =============================================================================================

    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) {
        // Checks run in order: null listener, setup, sign-in in progress, signed-in player; every
        // rejection is posted to the main thread, and the screen receives the player snapshot read
        // just before launch.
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


    /**
     * Runs the provider's login only to learn its current account and reports the ProviderInfo
     * through onCheckProviderFinish; it needs setup but no signed-in player and does not touch
     * isInProgressSign.
     */
    fun checkProvider(
        providerType: ProviderType?,
        listener: AuthV4.AuthV4CheckProviderListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }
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


    /**
     * Needs setup but no player. The maintenance dialog is shown only when isShow is true and data
     * came back, and the listener is called after it on the main thread in every case.
     */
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
                if (isShow && maintenanceData != null) {
                    Dialog.maintenance(maintenanceData)
                }
                listener.onAuthV4Maintenance(result, maintenanceData)
            }
        }
    }

    /**
     * Needs setup and a signed-in player. Returned data shows the dialog only when isShow is true;
     * the listener is called on the main thread whether data came back or not.
     */
    fun checkBlacklist(
        isShow: Boolean,
        listener: AuthV4.AuthV4MaintenanceListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)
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
     * The policy request's result is ignored: callback runs once the request answers, whatever the
     * outcome.
     */
    internal fun checkGDPRAgreement(playerInfo: AuthV4.PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(playerInfo, "GDPR") { _, _ ->
            callback()
        }
    }

    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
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
        // Goes through the public signOut with a listener that ignores the result, so the same
        // checks apply: before setup or during another sign operation nothing is cleared.
        this.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {}
        })
    }

    /**
     * Clears the in-memory sign-in state only; persisted values and isSetup stay as they are.
     * onSetupFail calls it for the maintenance exit codes.
     */
    internal fun memoryReset() {
        this.isAutoSignIn = false
        this.isInProgressSign = false

        this.setPlayerInfo(null)
        this.recentConflictPlayerInfo = null
    }

    /**
     * Only FACEBOOK and VK are supported; other types are answered at once on the caller's thread
     * with NOT_SUPPORTED. For the supported ones the provider's friend ids are collected first,
     * then a worker thread maps each id to a player id through getIdpUid one request at a time and
     * calls the listener from that worker thread, not the main thread.
     */
    fun getProviderFriendsList(
        providerType: ProviderType,
        listener: AuthV4.AuthV4ProviderFriendsListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val tmpPlayerInfo = this.playerInfo
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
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

        // The latch hands the provider callback's result and ids to the worker; CountDownLatch
        // makes writes made before countDown visible after await.
        val completeGetProfilesLatch = CountDownLatch(1)
        var friendsResult = ResultAPI()

        when (providerType) {
            ProviderType.FACEBOOK, ProviderType.VK -> {
                provider.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
                    override fun onGetFriends(resultCode: ResultAPI, playerInfo: PlayerInfo?, uids: List<String>?) {

                        friendsResult = resultCode
                        uids?.let {
                            mUids.addAll(it)
                        }
                        completeGetProfilesLatch.countDown()
                    }
                })

                object : Thread() {
                    override fun run() {
                        try {
                            LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
                            completeGetProfilesLatch.await()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                        // No friend ids: the listener gets the provider result with an empty map
                        // on success or null on failure.
                        if (mUids.isEmpty()) {
                            LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")
                            listener.onGetProviderFriendsList(friendsResult, providerType, if (friendsResult.isSuccess) HashMap() else null)
                            return
                        } else {
                            val resultUIDtoPID = HashMap<String, Long>()
                            val completeGlobalLatch = CountDownLatch(mUids.size)
                            // The shared loopLatch makes each getIdpUid call finish before the
                            // next starts. Example: three ids give three sequential requests while
                            // completeGlobalLatch counts from 3 down to 0.
                            AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
                            for (idx in mUids.indices) {
                                LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $idx")
                                LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")
                                AuthV4Network.getIdpUid(
                                    tmpPlayerInfo,
                                    providerType,
                                    mUids[idx]
                                ) { resultAPI, _, mapIdpFromProviderUid ->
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
                                completeGlobalLatch.await()
                            } catch (ie: InterruptedException) {
                                ie.printStackTrace()
                            }

                            // Individual getIdpUid results are only logged; the final call carries
                            // a default ResultAPI and whatever mappings were collected.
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
                listener.onGetProviderFriendsList(result, providerType, null)
            }
        }
    }

    /**
     * The intro is shown when ageGateU13 is set, the player is a guest, or no player is signed in,
     * since a null playerInfo makes the elvis operator yield true. There is no setup check, and
     * the listener is called from the DeviceManagement callback.
     */
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")
        val ageGateU13 = com.prilerex.hivecore.Configuration.ageGateU13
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

    /**
     * Needs only a signed-in player; without one the listener is called directly on the caller's
     * thread. A null token from the server becomes an empty string.
     */
    fun getHiveTalkPlusLoginToken(listener: AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.i("[HiveTalkPlus] getHiveTalkPlusLoginToken")
        playerInfo?.let { playerInfo ->
            AuthV4Network.getHiveTalkPlusLoginToken(playerInfo, object : Function2<ResultAPI, String?, Unit> {
                override fun invoke(result: ResultAPI, talkPlusLoginToken: String?) {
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

    /**
     * Fetches the provider's own profile and uploads it with provisionProfile; the callback
     * receives the upload result.
     */
    private fun uploadProfile(
        playerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (result: ResultAPI) -> Unit
    ) {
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
        // On success it raises isSetup before posting the listener, so the listener already sees
        // setup complete, and hands HiveLifecycle an account built from the cached player plus the
        // configured providers and did. The cached player is not assigned to playerInfo here. The
        // listener is posted with the given values whether or not the result succeeded.
        LoggerImpl.i(AuthV4.TAG, """
            [Setup. onSetupFinish]
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent())

        if (resultAPI.isSuccess) {
            this.isAutoSignIn = isAutoSignIn
            isSetup = true

            HiveLifecycle.HiveAccount().apply {
                vidType = "v4"
                // With no cached player, vid stays null.
                vid = cachedPlayerInfo?.playerId?.toString()
                this.did = cachedPlayerInfo?.did
                accessToken = cachedPlayerInfo?.playerToken
            }.let {
                HiveLifecycle.onSetupFinished(ConfigurationImpl.getProvidersFromHiveConfig(), it, did)
            }
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList)
        }
    }

    private fun onSetupFail(resultApi: ResultAPI) {
        // A failed step ends the setup chain, which may be waiting on a screen; setup can run again.
        isInProgressSetup = false
        setupJob?.cancel()

        // Example: a TIMEOVER action arrives as AuthV4MaintenanceTimeover_DoExit and triggers
        // memoryReset; the cancel code from onSetupCanceled or AuthV4MaintenanceActionDone does
        // not.
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> memoryReset()
            else -> { }
        }

        mainLooperHandler.post {
            // A failed setup reports false, a null did and a null list, whatever step failed.
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    /**
     * SignIn 중 발생하는 에러에 대한 처리를 한눈에 볼 수 있도록 정리해놓은 곳.
     * Result code가 정상이고 PlayerInfo가 null이 아니어야 SignIn 성공.
     */
    internal fun onSignInFinish(result: ResultAPI, playerInfo: PlayerInfo?, fApiName: String?, listener: AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: ${playerInfo?.playerId}")
        // Three outcomes: success with a player runs the device check before posting;
        // AuthV4NeedSignIn signs out and reports the sign-out result through this same method with
        // a null player, so the listener sees that result rather than the original code; anything
        // else is posted as it is, including a success result with a null player.
        when {
            result.isSuccess && playerInfo != null -> {
                // The in-progress flag is cleared before any callback, so a new sign-in can start.
                isInProgressSign = false
                isAutoSignIn = true

                // The device check shows its intro when ageGateU13 is set or the player is a
                // guest, and the listener is posted only after that check calls back.
                val isShowIntro = (com.prilerex.hivecore.Configuration.ageGateU13 || playerInfo.isGuest)
                DeviceManagement.checkDevice(HiveActivity.getRecentActivity(), HiveLifecycle.getAccount(), isShowIntro) {
                    mainLooperHandler.post {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                        listener?.onAuthV4SignIn(result, playerInfo)
                    }
                }
            }
            result.code == ResultAPI.Code.AuthV4NeedSignIn -> {
                isInProgressSign = false
                signOut(object : AuthV4SignOutListener {
                    override fun onAuthV4SignOut(result: ResultAPI) {
                        onSignInFinish(result, null, fApiName, listener)
                    }
                })
            }
            else -> {
                // A rejection for a sign-in in progress leaves that sign-in's flag alone.
                if (result.code != ResultAPI.Code.AuthV4InProgress) isInProgressSign = false
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    listener?.onAuthV4SignIn(result, playerInfo)
                }
            }
        }
    }

    /**
     * The flag is left alone because every caller lowers it before calling; success clears
     * isAutoSignIn and tells HiveLifecycle, and the listener is posted either way.
     */
    internal fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        if(result.isSuccess) {
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    /**
     * After a successful connect with a signed-in player, the player's own profile is requested
     * before the listener is called, and the listener then receives the result of that profile
     * request, not the connect result, together with the conflict player. Without success, or with
     * no signed-in player, the connect result is posted directly.
     */
    internal fun onConnectFinish(result: ResultAPI, conflictPlayer: PlayerInfo?, fApiName: String, listener: AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: ${conflictPlayer?.playerId}")
        val playerInfo = this.playerInfo
        if (result.isSuccess && playerInfo != null) {
            ArrayList<Long>().apply {
                add(playerInfo.playerId)
            }.let {
                // getProfile does not check isInProgressSign, so this nested call is not blocked
                // by the connect operation, and its rejections also end in the callback below.
                getProfile(it, object : AuthV4GetProfileListener {
                    override fun onAuthV4GetProfile(result: ResultAPI, playerList: ArrayList<PlayerInfo>?) {
                        playerList?.getOrNull(0)?.isConnect = true
                        playerList?.getOrNull(0)?.tagInfo = playerInfo.tagInfo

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

    /**
     * The conflict flows read this value; setting it is what lets selectConflict, resolveConflict
     * and showConflictSelection get past their conflict-info checks.
     */
    fun setRecentConflictPlayerInfo(playerInfo: PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }

    fun setFacebookPermission(permission: List<String>?) {
        // A null list leaves the configured permissions as they are.
        permission?.let {
            com.prilerex.hivecore.Configuration.setFacebookPermissionList(it)
        }
    }

    /**
     * Routes through onSetupFail, which cancels setupJob and reports the cancel code; that code is
     * not one of the exit codes, so memoryReset does not run.
     */
    fun onSetupCanceled() {
        onSetupFail(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    fun onStart(activity: Activity) {
    }

    fun onStop(activity: Activity) {
    }

    /**
     * One agreement entry as parsed from the agreement response and stored per user choice.
     * writeToParcel and readFromParcel must keep the same field order: did, country, show as an
     * int, view mode value, type, url, groupCode, version, reviewUrl, scheme.
     */
    class Agreement : DataModel, Parcelable {
        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option"),
            ;

            companion object {
                /**
                 * Built once from all constants. Example: getViewMode("require") returns REQUIRE,
                 * while null or an unknown value returns null, which processAgreement replaces
                 * with OPTION.
                 */
                private val map = HashMap<String, ViewMode>().apply {
                    for (viewMode in values()) {
                        put(viewMode.value, viewMode)
                    }
                }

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

        /**
         * Restores the fields through readFromParcel in the order writeToParcel wrote them.
         */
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

        /**
         * Same as the constructor above, plus agreementExUrl.
         */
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

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(did)
                writeString(country)
                // show is written as 1 or 0, and readFromParcel turns only 1 back into true.
                writeInt(if(show) {1}else {0})
                // A null view mode writes a null string, which getViewMode maps back to null.
                writeString(this@Agreement.VIEWMODE?.value)
                writeString(type)
                writeString(url)
                writeString(groupCode)
                writeInt(version)
                writeString(reviewUrl)
                writeString(scheme)
            }
        }

        /**
         * 0 means the parcel holds no file descriptors.
         */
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
            return StringBuilder().apply {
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
            }.toString()
        }

        /**
         * Named CREATOR so the Parcelable machinery finds the static CREATOR field that Kotlin
         * generates for a companion of that name.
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

    /**
     * Maintenance info with an HTML message and a dialog type; htmlMessage is kept only in this
     * subclass and is not passed to the parent constructor.
     */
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
                // Example: 0 gives DEFAULT and 1 gives BLACKLIST, while -1 and any other number
                // give null, so UNDEFINED is never returned; stringValue of BLACKLIST is "1".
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
         * init runs after the two property initializers above, so its assignments replace their
         * initial values.
         */
        init {
            this.htmlMessage = htmlMessage
            this.dialogType = AuthV4MaintenanceDialogType.BLACKLIST
        }
    }
}


/**
 * Resumes showProfile after a membership session fetch. The activity is captured when this
 * callback is created, not when the fetch answers. On success the profile screen opens; on failure
 * the listener is called directly on whatever thread delivers the result, without posting to the
 * main looper.
 */
private class ShowProfileSessionCallback(
    private val mApiName: String,
    private val mPlayerInfo: AuthV4.PlayerInfo,
    private val mTargetPlayerId: Long,
    private val mListener: AuthV4.AuthV4ShowProfileListener) : AuthResultCallback {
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
