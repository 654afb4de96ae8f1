/*
 * Runs the v1 authentication flow as one process-wide singleton: initialization, the
 * terms-agreement decision and its UI, login, logout and sign-out, emergency mode, and a
 * per-country record of agreed terms versions. The log tags number the initialize stages in order:
 * whitelist domain (1-1), get agreement (2), processAgreement (3), onAgreementUIFinish (4),
 * promotion info and pgsLoginProc (5-1, 5-2), then processLoginType (6), which ends in
 * onInitializeSuccess and the wrapped initialize listener. Network replies come back through
 * callback classes that call back into this object. State lives in two places: in-memory flags
 * such as isInitialize and isLoginInProgress, which gate the public APIs, and persisted values in
 * Property.INSTANCE, which survive restarts. Most results reach callers through a Handler on the
 * main Looper.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import androidx.annotation.UiThread
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hivecore.StringUtil
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.Promotion
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.Agreement
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.repayment.Repayment
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.galvivo.ui.HiveUiActivity
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object, so every caller shares one set of flags and one current account. Nothing here
 * synchronizes access, so the flags hold only as long as calls arrive in the expected order.
 */
object AuthImpl {

    var peppermintCurrentUid: String = ""
    var peppermintCurrentSession: String = ""
    /**
     * Set only in sendAgreementLogWithVid, just before AuthNetwork.ActiveUser.agreement() is
     * requested. It stays empty until the first agreement log is sent.
     */
    var loginedVid: String = ""

    /**
     * Holds the caller's initialize listener wrapped in InitializeCallback. It is assigned only
     * after the configuration parses. onInitializeSuccess and onInitializeFail report through it,
     * so a failure before that point reaches the raw listener instead.
     */
    private var internalAuthInitializeListener : Auth.AuthInitializeListener? = null
    /**
     * Set from AuthInitResult in onInitializeSuccess and cleared by memoryReset and
     * logoutForHiveUserExit. requestUpdate refuses to run unless it equals SELECT.
     */
    var loginType: Auth.LoginType? = null
        internal set
    /**
     * Setting null hands HiveLifecycle an empty HiveAccount.
     */
    internal var currentAccount: Auth.Account? = null
        set(value) {
            field = value
            // keep the standalone lifecycle account in sync; an empty account stands for "no account"
            HiveLifecycle.setAccount(value ?: HiveAccount())
        }

    /**
     * Inside this object it is only ever set to true, by onInitializeSuccess, and memoryReset does
     * not clear it. getAccountV1, login, showLoginSelection, bindLogin, logout, signOut, showTerms
     * and showAdultConfirm all reject calls until it is true.
     */
    var isInitialize = false
        internal set
    /**
     * Set by initialize once the AuthV4 check passes. Here it is cleared only on a configuration
     * parse failure, and while it stays true any later initialize is answered with IN_PROGRESS.
     */
    internal var isInProgressInitialize = false
    internal var isInProgressInitializeV1 = false

    /**
     * Set by onEmergencyMode and never reset in this object. While it is true, signOut answers
     * NOT_SUPPORTED.
     */
    private var isEmergencyMode = false
    /**
     * showTerms sets this before launching TermsLifecycle and answers IN_PROGRESS to every further
     * call while it stays true.
     */
    internal var isInProgressTerms = false
    /**
     * Copied from the agreement_show value of the last get-agreement response.
     * sendAgreementLogWithVid sends nothing while it is 0.
     */
    private var agreementShowValue: Int = 0
    /**
     * Defaults to true. setShowsNoticePopup and setShowNotice both write this same flag.
     */
    internal var showsNoticePopup = true
    /**
     * Holds the server agreement version whenever processAgreement decides to show the agreement,
     * and otherwise keeps its default of 0. onInitializeSuccess always writes this value to the
     * country record. With 0 and a stored version 3, the check 0 > 3 fails and nothing changes.
     * With no record at all, a new entry is created with version 0.
     */
    private var checkedAgreementVersion = 0

    /**
     * Set to true by login and showLoginSelection. Here it is cleared only by the GUEST and AUTO
     * parameter rejections in login and by memoryReset. While it is true, getAccountV1 returns
     * null and login, logout and signOut answer IN_PROGRESS.
     */
    internal var isLoginInProgress = false
    /**
     * showLoginSelection and bindLogin both refuse to run while this is blank. memoryReset sets it
     * back to null.
     */
    internal var recentSelectAccountUrl: String? = null
    private var userAgreeListener: UserAgreeListener? = null

    /**
     * Returns true only when the stored privacy state equals the COMPLETED value, which
     * executeModules writes. onAgreementUiResult stores the AGREE value instead, and this check
     * does not count it. A missing key also gives false.
     */
    private fun isCheckedAgreement(): Boolean {
        LoggerImpl.d(Auth.TAG, "isCheckedAgreement")
        val agreementSavedState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        if (agreementSavedState != null && agreementSavedState == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.d(Auth.TAG, "user already saw agreement (agreementSavedState)")
            return true
        }
        return false
    }

// ====================================================================================================
// region : public function - getAccount, requestPermissionViewData
// ====================================================================================================
    fun getAccountV1(): Auth.Account? {
        // Returns null both before initialize finishes and while a login runs, so a null result
        // alone does not tell a caller which of the two happened.
        if(!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[getAccount] need initialize first")
            return null
        }

        if(isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[getAccount] login is already in progress")
            return null
        }

        LoggerImpl.iL(Auth.TAG, "[getAccount] : $currentAccount")
        return currentAccount
    }

    /**
     * Never returns null. When getAccountV1 gives null, an empty Auth.Account takes its place.
     */
    fun getAccount(): Auth.Account {
        return getAccountV1() ?: Auth.Account()
    }

    /**
     * Forwards to PermissionImpl and wraps the listener so the result is logged under the calling
     * API's name, which LoggerImpl.getCallMethodName(2) looks up.
     */
    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val strApiName = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(PermissionViewDataCallback(strApiName, listener))
    }

    /**
     * Logs the result with the stored API name, then passes the same result and data unchanged to
     * the wrapped listener.
     */
    private class PermissionViewDataCallback(private val strApiName: String, private val listener: Permission.PermissionViewDataListener) : Permission.PermissionViewDataListener {
        @UiThread
        override fun onResult(result: ResultAPI, resultData: Permission.PermissionViewData) {
            LoggerImpl.apiCallbackLog(Auth.TAG, strApiName, result.toString(), LoggerImpl.jsonValue(resultData.toString()))
            this.listener.onResult(result, resultData)
        }
    }

    /**
     * Replaces any earlier listener. onAgreementUIFinish calls it with USER_AGREE_SUCCESS whether
     * or not the agreement succeeded.
     */
    fun setUserAgreeListener(callback: UserAgreeListener) {
        userAgreeListener = callback
    }

    fun getUserAgreeListener(): UserAgreeListener? {
        return userAgreeListener
    }
// endregion
// ====================================================================================================



// ====================================================================================================
// region : public function - getDID, initialize
// ====================================================================================================
    fun getDID(): String? {
        // Reads the stored device id with the single-argument getValue, so the result is nullable.
        // setEmergencyModeWithUid refuses to run when it is empty.
        return Property.INSTANCE.getValue(AuthKeys.DID)
    }

    fun setShowsNoticePopup(showsPopup: Boolean) {
        showsNoticePopup = showsPopup
    }

    /**
     * Marks the lifecycle as not standalone, then runs the shared initialize with the V4 init
     * listener. onC2SModuleLogin reads that flag and does nothing once it is false.
     */
    fun initializeV4(initializeListener: Auth.AuthInitializeListener?, engagementListener: Promotion.EngagementListener?) {
        LoggerImpl.i(Auth.TAG, "initializeV4")

        HiveLifecycle.isStandAlone = false

        initialize(initializeListener, engagementListener, AuthInitListenerV4())
    }


    /**
     * This flag is set once and cleared here only when configuration parsing fails; InitializeCallback
     * clears it when initialize ends. While it is set, later calls return at once without calling any
     * listener. The zone and v1 property migration are applied before initialize reads the configuration.
     */
    fun initializeV1(zone: Configuration.ZoneType, initializeListener: Auth.AuthInitializeListener?, engagementListener: Promotion.EngagementListener?) {
        LoggerImpl.i(Auth.TAG, "initializeV1, server state set (isSDKv1: ${!HiveLifecycle.isStandAlone})")

        if(isInProgressInitializeV1)
            return

        isInProgressInitializeV1 = true
        ConfigurationImpl.setZone(zone)

        ConfigurationImpl.migrateSdkv1PropData()

        initialize(initializeListener, engagementListener, AuthInitListenerV1())
    }

    /**
     * The guard order matters: the AuthV4 rejection comes first, then the in-progress rejection,
     * and only then is the flag set, so a rejected call never changes state. Every early failure
     * is posted to the main Looper, so the listener runs after this method returns, even when it
     * is called on the main thread.
     */
    fun initialize(initializeListener: Auth.AuthInitializeListener?, engagementListener: Promotion.EngagementListener?, initListener: AuthInitListener?) {
        if(AuthV4Impl.isSetup) {
            Handler(Looper.getMainLooper()).post {
                val msg = "AuthV4 is already setup. Please use AuthV4 class."
                LoggerImpl.w(Auth.TAG, msg)
                initializeListener?.onAuthInitialize(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthOnRunningV4, msg), null)
            }
            return
        }

        if(isInProgressInitialize) {
            Handler(Looper.getMainLooper()).post {
                val msg = "AuthV4 Setup is already in progress!"
                LoggerImpl.w(Auth.TAG, msg)
                initializeListener?.onAuthInitialize(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressInitialize, msg), null)
            }
            return
        }
        isInProgressInitialize = true

        // Captured before anything is posted, so InitializeCallback logs the result under the
        // public API name rather than this method's.
        val strApiName = LoggerImpl.getCallMethodName(2)

        // Builds a debug banner of SDK versions. The reference version line is added only when it
        // is non-empty.
        val sb = StringBuffer()
        sb.append("\n=== SDK Version ===\n")
        sb.append("HIVE SDK=").append(com.galvivo.Configuration.getHiveSDKVersion())
        val ref = com.galvivo.Configuration.getReferenceSDKVersion()
        if(!ref.isNullOrEmpty()) {
            sb.append("\n").append(ref)
        }
        sb.append("\n=== SDK Version ===\n\n\n")
        LoggerImpl.d(Auth.TAG, "$sb")

        // Registered before the configuration is parsed, so the engagement listener stays set even
        // if the parse fails below.
        PromotionImpl.setEngagementListener(engagementListener)

        // A parse failure clears both in-progress flags so a later retry is not rejected as
        // IN_PROGRESS, then reports INVALID_PARAM through the raw listener.
        if(!ConfigurationImpl.parseXmlConfigurationFile()) {
            isInProgressInitialize = false
            isInProgressInitializeV1 = false
            Handler(Looper.getMainLooper()).post {
                val msg = "parse error - check configuration xml file"
                LoggerImpl.w(Auth.TAG, msg)
                initializeListener?.onAuthInitialize(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidConfigurationXml, msg), null)
            }
            return
        }

        // A null advertising id does not stop initialization; only the logged text changes.
        val adId = Android.getAdvertisingId()
        val sbLog = StringBuffer()
        sbLog.append("\n=== Advertising ID in initialize ===\n")
        if (adId != null) {
            sbLog.append(adId)
        } else {
            sbLog.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
        }
        sbLog.append("\n=== Advertising ID ===\n\n")
        LoggerImpl.d("$sbLog")

        Android.isEmulator()

        RemoteLoggerV2.discardStackedLog()

        // From here on, results go through InitializeCallback rather than the caller's listener
        // directly.
        internalAuthInitializeListener = InitializeCallback(strApiName, initializeListener)

        LoggerImpl.i(Auth.TAG, "[API_CALL] ===  %s() ===\nlistener = %s".format("Auth.initialize()", "$initializeListener"))

        // Uses the single-argument getValue, so a missing key gives null, which does not equal
        // "false". Only an explicitly stored "false" triggers the referrer request.
        if (Property.INSTANCE.getValue("auth.is_sent_referrer") == "false")
            AuthNetwork.ActiveUser.referrer(ReferrerCallback)

        // Starts the asynchronous chain of initialize steps. WhitelistFinishCallback is passed
        // where a () -> Unit is expected, so it must be a function-type implementation. The
        // emulator check below runs right after the request is issued, not after it completes.
        requestGetWhitelistDomain(WhitelistFinishCallback(initListener))

        // --------------------------------------------------------------------------------
        // Detect Emulator
        // --------------------------------------------------------------------------------
        val strPropEmulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        // Both stored values are read with an empty-string default, so the branches below compare
        // against "" rather than null.
        val strPropEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val activity = HiveActivity.getRecentActivity()
        val detector = EmulatorDetector(activity)
        // Any exception from detection is printed and swallowed. The whitelist request is already
        // out, so initialization carries on.
        try {
            val emulatorInfo = detector.checkEmulator()
            // Only when logging is on and an emulator is found: the cause is copied to the
            // clipboard and the name shown in a toast, both on the main thread.
            if (emulatorInfo != null && com.galvivo.Configuration.useLog) {
                com.galvivo.base.Android.runOnMainThread{
                    com.galvivo.base.Android.copyToClipboard(activity, "EmulatorDetector", emulatorInfo.cause)
                    Toast.makeText(HiveActivity.getRecentActivity(), emulatorInfo.emulatorName, Toast.LENGTH_LONG).show()
                }
            }
            // Sends an analytics log only when the stored state changes. Stored "" and found X
            // with cause c: store both and send (X, c). Stored X and nothing found: clear both and
            // send (X, ""). Stored X with cause c1 and found X with c2: update the cause and send.
            // Stored X and found Y: store Y and send. Same name and same cause, or nothing stored
            // and nothing found: no log.
            if (strPropEmulatorName.isEmpty() && emulatorInfo != null) {
                Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorInfo.emulatorName, emulatorInfo.cause)
            } else if (strPropEmulatorName.isNotEmpty() && emulatorInfo == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(strPropEmulatorName, "")
                Property.INSTANCE.setValue("EmulatorDetector", "")
            } else if (strPropEmulatorName.isNotEmpty() && emulatorInfo != null) {
                if (strPropEmulatorName == emulatorInfo.emulatorName) {
                    if (strPropEmulatorCause != emulatorInfo.cause) {
                        Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(strPropEmulatorName, emulatorInfo.cause)
                    }
                } else {
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorInfo.emulatorName, emulatorInfo.cause)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds an HTML message and a dialog type to the public maintenance info. The init block runs
     * after the property initializer, so each new instance ends with dialogType BLACKLIST until
     * someone reassigns it.
     */
    class AuthMaintenanceInfoInternal(title: String, message: String, htmlMessage: String, button: String, action: Auth.AuthMaintenanceActionType, url: String,
                                      remainingTime: Int, customerButton: String, customerLink: String):
            Auth.AuthMaintenanceInfo(title, message, button, action, url, remainingTime, customerButton, customerLink) {

        var htmlMessage: String = ""

        var dialogType: AuthMaintenanceDialogType = AuthMaintenanceDialogType.DEFAULT

        init {
            this.htmlMessage = htmlMessage
            dialogType = AuthMaintenanceDialogType.BLACKLIST
        }

        /**
         * Maps numeric dialog types. findValue knows only 0 and 1, so findValue(-1) returns null
         * rather than UNDEFINED, as does any other unknown number.
         */
        enum class AuthMaintenanceDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1) ;

            /**
             * The numeric value as text; BLACKLIST gives "1".
             */
            val stringValue: String
                get() = value.toString()

            companion object {
                fun findValue(value: Int): AuthMaintenanceDialogType? {
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST

                        else -> {
                            null
                        }
                    }
                }
            }
        }
    }

    /**
     * Step 1-1. The WhitelistDomainCallback wrapper receives the network reply and is handed
     * onFinish to continue the chain.
     */
    private fun requestGetWhitelistDomain(onFinish: () -> Unit) {
        LoggerImpl.i(AuthV4.TAG, "[initialize 1-1. provision/get-whitelist-domain 통신]")
        AuthNetwork.ActiveUser.getWhiteListDomainByActiveUser(WhitelistDomainCallback(onFinish))
    }

    /**
     * Sends the PERMISSION_POPUP funnel log before the request, so that log is sent even when the
     * request fails. GetAgreementCallback receives the response for the listener.
     */
    internal fun requestGetAgreement(listener: GetAgreementListener) {
        LoggerImpl.i(Auth.TAG, "[initialize 2. RequestGetAgreement]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)

        AuthNetwork.ActiveUser.getAgreement().request(GetAgreementCallback(listener))
    }
// endregion



// ====================================================================================================
// region : internal function - needAgreementShowing, processAgreement, ignoreAgreementShowing
// ====================================================================================================
    internal fun needAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        // Marks the agreement log as sending and writes the properties to storage before any UI is
        // posted, so the marker persists even if the UI never finishes.
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
        Property.INSTANCE.writeProperties()

        Handler(Looper.getMainLooper()).post {
            // Runs on the main thread. The v1 style launches UserAgreeDialog from the application
            // context with the version and both URLs as extras. The v4 style builds the HiveUi
            // agreement screen.
            if (ConfigurationImpl.authV1Agreement) {
                LoggerImpl.d(Auth.TAG, "[needAgreementShowing] set auth v1 style agreement")

                val intent = Intent(com.galvivo.Configuration.getContext(), UserAgreeDialog::class.java)
                intent.putExtra("agreement_version", responseGetAgreementData.agreement_version)
                intent.putExtra("url", responseGetAgreementData.agreement_url)
                intent.putExtra("agreement_ex_url", responseGetAgreementData.agreement_ex_url)
                com.galvivo.Configuration.getContext().startActivityCatching(intent)

            } else {
                LoggerImpl.d(Auth.TAG, "[needAgreementShowing] set auth v4 style agreement")
                processAgreementShowing(responseGetAgreementData)
            }
        }
    }

    /**
     * Turns the response into a single Agreement by round-tripping it through a JSONObject.
     * group_code is never put, so optString gives "". version is stored as a string, and optInt
     * converts it back, so "3" reads as 3; if the value is missing or not a number, optInt returns
     * -1.
     */
    private fun processAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        LoggerImpl.i(Auth.TAG, "[processAgreementShowing]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
        val agreements = ArrayList<Agreement>()

        val agreementJson = JSONObject()
        try {
            // show becomes true only for agreement_show == 1. view_mode is always "require", so
            // the OPTION fallback below applies only if getViewMode does not recognize "require".
            agreementJson.put("show", responseGetAgreementData.agreement_show == 1)
            agreementJson.put("view_mode", "require")
            agreementJson.put("type", if (responseGetAgreementData.typeTerms) "terms" else "sms")
            agreementJson.put("scheme", responseGetAgreementData.agreement_scheme)
            agreementJson.put("terms_id", "")
            agreementJson.put("version", responseGetAgreementData.agreement_version.toString())
            agreementJson.put("template", "")
            agreementJson.put("url", responseGetAgreementData.agreement_url)
            agreementJson.put("review_url", responseGetAgreementData.agreement_review_url)
        } catch (e: Exception) {
            LoggerImpl.w("[processAgreementShowing] agreementJson put exception: $e")
        }

        try {
            val show = agreementJson.optBoolean("show")
            val viewMode = Agreement.ViewMode.getViewMode(agreementJson.optString("view_mode")) ?: Agreement.ViewMode.OPTION
            val type = agreementJson.optString("type")
            // optString returns "" for a missing key. The type is always put above as "terms" or
            // "sms", so this throws only if that put failed.
            if (type.isNullOrBlank()) {
                throw Exception("invalid agreement type: $type")
            }
            val url = agreementJson.optString("url")
            val groupCode = agreementJson.optString("group_code")
            val version = agreementJson.optInt("version", -1)
            val reviewUrl = agreementJson.optString("review_url")
            val scheme = agreementJson.optString("scheme")
            agreements.add(Agreement("", responseGetAgreementData.hive_country, show, viewMode, type, url, groupCode, version, reviewUrl, scheme, responseGetAgreementData.agreement_ex_url))
        } catch (e: Exception) {
            LoggerImpl.w("[processAgreementShowing] ResponseGetAgreementData agreement data exception: $e")
        }

        // An agreement is kept when it is shown with a non-blank URL, or when its scheme is
        // non-blank. Example: show false, URL set, blank scheme: the agreement is dropped and
        // onAgreementFinish runs without any UI.
        if (agreements.isNotEmpty()) {
            val validAgreements = ArrayList<Agreement>()
            for (a in agreements) {
                if ((a.show && !a.url.isNullOrBlank()) || !a.scheme.isNullOrBlank()) {
                    validAgreements.add(a)
                }
            }


            if(validAgreements.isNotEmpty()) {
                HiveUiActivity.launch(HiveActivity.getRecentActivity(), AgreementUiLifecycle(validAgreements))
            } else {
                onAgreementFinish()
            }
        } else {
            onAgreementFinish()
        }
    }

    /**
     * Only a list of exactly one agreement is examined; any other size goes straight to
     * onAgreementFinish. If the parameter map has both keys, "agreement" takes precedence over
     * "agreement_ex". onAgreementFinish runs at the end on every path.
     */
    internal fun onAgreementUiResult(agreements: ArrayList<Agreement>?) {
        if (agreements != null && agreements.size == 1) {
            agreements.get(0)?.let {
                val parameter = it.parameter
                val location: String? = if (parameter == null) {
                    null

                } else if (!TextUtils.isEmpty(parameter.get("agreement"))) {
                    "agreement"

                } else if (!TextUtils.isEmpty(parameter.get("agreement_ex"))) {
                    "agreement_ex"

                } else {
                    null
                }

                // Stores the version, the scheme, the AGREE privacy state and the agreed-ever
                // flag, then writes them once, before the payload is parsed, so a bad payload
                // cannot undo the recorded agreement.
                if (TextUtils.equals("agreement", location)) {
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, it.version.toString())
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, it.scheme)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                    Property.INSTANCE.writeProperties()


                    val agreementResponse = parameter?.get(location)

                    // The parameter is Base64-decoded with StringUtil and parsed as JSON. Push
                    // consent is forwarded only when item has a push key; night_push defaults to
                    // false. Any parse exception is dropped silently.
                    agreementResponse?.toByteArray()?.let { bytes -> StringUtil.toBase64Decode(bytes) }?.also {
                        try {
                            val agreementJsonObj = JSONObject(it.toString(Charsets.UTF_8))
                            val agreementPushData = agreementJsonObj.optJSONObject("item")

                            agreementPushData?.also {
                                if(!it.has("push")) { return@also }

                                val enablePush = it.optBoolean("push", false)
                                val enableNightPush = it.optBoolean("night_push", false)

                                PushImpl.onAgreement(true, Push.RemotePush(enablePush, enableNightPush))
                            }
                        } catch (e: Exception) {
                        }
                    }

                } else if (TextUtils.equals("agreement_ex", location) && parameter != null) {
                    val requestData = parameter.get(location)
                    var jsonRequestResult: JSONObject? = null
                    try {
                        val targetString = URLDecoder.decode(requestData, "utf-8")
                        val decodeData = Base64.decode(targetString, Base64.CRLF)
                        val utf8Data = String(decodeData)
                        jsonRequestResult = JSONObject(utf8Data)

                    } catch (e: Exception) {
                    }

                    if (jsonRequestResult != null) {
                        val value = jsonRequestResult.optInt("sms")
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, if (value == 1) "1" else if (value == 0) "0" else "null")
                        // The agreement's scheme is stored as the ex scheme data.
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, it.scheme)

                    } else {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "null")
                    }
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                    Property.INSTANCE.writeProperties()
                }
            }
        }
        onAgreementFinish()
    }

    /**
     * Sends the AGREEMENT_POPUP funnel log and reports success to the internal after-agreement
     * listener. If no listener was set, the flow stops here with nothing else notified.
     */
    private fun onAgreementFinish() {
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
        getInternalAfterAgreementListener()?.onFinish(USER_AGREE_SUCCESS, true)
    }

    /**
     * Blanks agreement_url on the shared response object itself, so later steps see only the ex
     * URL. It then reports SHOW_AGREEMENT with needToSave true.
     */
    private fun needSMSShowing(recvGetAgreementData: GetAgreement.GetAgreementResponse, listener: ProcessAgreementListener) {
        recvGetAgreementData.agreement_url = ""
        listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, recvGetAgreementData, true)
    }

    /**
     * The stored record is a JSON object keyed by upper-case country code, each entry shaped as
     * version plus a vid array. Returns -1 when nothing is stored, the country key is absent, or
     * the stored JSON cannot be parsed.
     */
    private fun getAgreementVersionWithCountry(countryCode: String): Int {
        val saveProp = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        var result = -1
        if (saveProp != null) {
            try {
                val jsonProp = JSONObject(saveProp)
                if (jsonProp.has(countryCode)) {
                    result = jsonProp.getJSONObject(countryCode).getInt("version")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * Adds or replaces the country entry with the given version and an empty vid list. A null
     * jsonInfo starts a new object. Returns false only if building or storing the JSON throws.
     */
    private fun createAgreementCountryVersionInfo(jsonInfo: JSONObject?, agreementVersion: Int, countryCode: String): Boolean {
        return try {
            val info = jsonInfo ?: JSONObject()
            val forCountry = JSONObject()
            forCountry.put("version", agreementVersion)
            forCountry.put("vid", JSONArray())
            info.put(countryCode, forCountry)
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, info.toString())
            Property.INSTANCE.writeProperties()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Can only raise a stored version. Raising it resets the vid list, so each vid becomes
     * eligible for the agreement log again. Example: stored version 3 with vids [a]; calling with
     * 4 stores version 4 with vids []; calling with 3 or 2 leaves the entry as it is. Unparseable
     * stored JSON is printed and nothing is written.
     */
    private fun setAgreementCountryAndVersionInfo(countryCode: String?, agreementVersion: Int) {
        val saveProp = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        // Callers pass the country from inside a let on a non-null value, so the forced non-null
        // holds. Upper-casing with Locale.ROOT keeps the keys the same on every device locale.
        val upperCountryCode = countryCode!!.toUpperCase(Locale.ROOT)
        if (saveProp != null) {
            try {
                val jsonProp = JSONObject(saveProp)
                val forCountry = jsonProp.optJSONObject(upperCountryCode)
                if (forCountry != null) {
                    if (agreementVersion > forCountry.getInt("version")) {
                        forCountry.remove("version")
                        forCountry.put("version", agreementVersion)
                        if (forCountry.has("vid"))
                            forCountry.remove("vid")
                        forCountry.put("vid", JSONArray())
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, jsonProp.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } else {
                    var result = createAgreementCountryVersionInfo(jsonProp, agreementVersion, upperCountryCode)
                    LoggerImpl.d(Auth.TAG, "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(1) ${if (!result) "failed" else "success"}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            var result = createAgreementCountryVersionInfo(null, agreementVersion, upperCountryCode)
            LoggerImpl.d(Auth.TAG, "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(2) ${if (!result) "failed" else "success"}")
        }
    }

    /**
     * Saves the country version only when needToSave is true and a country is configured, then
     * always finishes through executeModules.
     */
    internal fun ignoreAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean, listener: AfterAgreementListener) {
        if (needToSave)
            ConfigurationImpl.hiveCountry?.let { setAgreementCountryAndVersionInfo(it, responseGetAgreementData.agreement_version) }

        executeModules(listener)
    }

    /**
     * Writing COMPLETED is what makes isCheckedAgreement true on later launches. The listener is
     * always told the agreement succeeded.
     */
    private fun executeModules(listener: AfterAgreementListener) {
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
        Property.INSTANCE.writeProperties()

        listener.onFinish(USER_AGREE_SUCCESS, true)
    }

    /**
     * Same result as ignoreAgreementShowing, but with no country version saved.
     */
    internal fun withoutLocalAgreeShow(listener: AfterAgreementListener) {
        executeModules(listener)
    }

    /**
     * The code sent as a success result to the after-agreement and user-agree listeners.
     */
    val USER_AGREE_SUCCESS = 0
    val USER_AGREE_PRIVACY_SUCCESS = 1000

    /**
     * Result codes processAgreement hands to ProcessAgreementListener: show the agreement, skip
     * it, or do nothing after a failed get-agreement response.
     */
    internal const val PROCESS_AGREEMENT_SHOW_AGREEMENT = 0
    internal const val PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT = 1
    internal const val PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING = 2

    internal const val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 0
    internal const val ON_AGREEMENT_UI_FINISH_REQUEST_PROMOTION_DOWNLOAD_INFO = 1

    /**
     * Chooses the next step from the server response and the stored state. An errno other than 0
     * always gives NOT_TO_DO_ANYTHING. If either show flag is non-zero and the agreement was never
     * completed on this device, the agreement is shown. If it was completed, only a newer server
     * version brings it back.
     */
    internal fun processAgreement(recvGetAgreementData: GetAgreement.GetAgreementResponse, listener: ProcessAgreementListener) {

        LoggerImpl.i(Auth.TAG, "[initialize 3. processAgreement]")
        agreementShowValue = recvGetAgreementData.agreement_show
        val agreementSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
        val agreementExData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)
        val agreementAgreedEver = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_AGREED_EVER)
        var hasAgreementScheme = if (agreementSchemeData != null) !agreementSchemeData.isBlank() else false
        var hasAgreementExScheme = if (agreementExData != null) !agreementExData.isBlank() else false
        var agreeingTermsFirst = agreementAgreedEver?.toBoolean() ?: false

        if (recvGetAgreementData.errno == 0) {

            // Aggreement + Ex
            if (recvGetAgreementData.agreement_show != 0 || recvGetAgreementData.agreement_ex_show != 0) {
                LoggerImpl.i(Auth.TAG, "processAgreement, case 1")

                if (isCheckedAgreement()) {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1")

                    // -1 when no country is configured or no record exists for it, which takes the
                    // 1-1-2 branch below.
                    val countryVersion = ConfigurationImpl.hiveCountry?.let { getAgreementVersionWithCountry(it.toUpperCase(Locale.ROOT)) } ?: -1

                    if (countryVersion != -1) {
                        // Example: stored version 3 and server version 4: the agreement is shown
                        // again, and checkedAgreementVersion becomes 4 so onInitializeSuccess can
                        // store it. Server version 3: only the ex agreement can be shown.
                        if (recvGetAgreementData.agreement_version > countryVersion) {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-1")
                            checkedAgreementVersion = recvGetAgreementData.agreement_version
                            listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, recvGetAgreementData, false)
                        } else {
                            // The ex agreement is shown only when agreement_ex_show is exactly 1
                            // and its URL is non-blank; any other non-zero value skips it.
                            if (recvGetAgreementData.agreement_ex_show == 1 && !recvGetAgreementData.agreement_ex_url.isNullOrBlank()) {
                                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-1")
                                needSMSShowing(recvGetAgreementData, listener)

                            } else {
                                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-2")
                                listener.onFinish(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, recvGetAgreementData, false)
                            }
                        }
                    } else {
                        if (recvGetAgreementData.agreement_ex_show == 1 && !recvGetAgreementData.agreement_ex_url.isNullOrBlank()) {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-1")
                            needSMSShowing(recvGetAgreementData, listener)

                        } else {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-2")
                            // Clears the log marker. needToSave true makes ignoreAgreementShowing
                            // create the missing country record with the server version.
                            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                            listener.onFinish(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, recvGetAgreementData, true)
                        }
                    }

                } else {
                    // The agreement was never completed on this device, so it is shown whatever
                    // version is stored.
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 1-2")
                    checkedAgreementVersion = recvGetAgreementData.agreement_version
                    listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, recvGetAgreementData, false)
                }


            } else {
                LoggerImpl.i(Auth.TAG, "processAgreement, case 2")
                // Neither agreement is shown. A push consent carried as the base64 "agreement"
                // query parameter of the scheme is still forwarded, with false as the first
                // argument to PushImpl.onAgreement, unlike the true sent from onAgreementUiResult.
                // A parse failure is only logged.
                if (!recvGetAgreementData.agreement_scheme.isNullOrBlank()) {
                    // push 권한동의 시 받은 scheme parsing
                    try {
                        val agreementJsonString = Uri.parse(recvGetAgreementData.agreement_scheme).getQueryParameter("agreement")
                        val agreementJsonObj = agreementJsonString?.toByteArray()?.let { StringUtil.toBase64Decode(it) }?.run {
                            JSONObject(this.toString(Charsets.UTF_8))
                        }

                        if(agreementJsonObj == null) { throw Exception("agreement is null")}
                        var agreementPushData = agreementJsonObj.optJSONObject("item")

                        agreementPushData?.also {
                            if(!it.has("push")) { return@also }

                            val enablePush = it.optBoolean("push", false)
                            val enableNightPush = it.optBoolean("night_push", false)

                            PushImpl.onAgreement(false, Push.RemotePush(enablePush, enableNightPush))
                        }

                    } catch (e: Exception) {
                        LoggerImpl.w(Auth.TAG, "[initialize 3. processAgreement] agreement_scheme parsing failed. - $e")
                    }
                }
                // Zeroed before the listener runs. With needToSave true, ignoreAgreementShowing
                // then passes 0, which creates a record at version 0 only when none exists and
                // never lowers one.
                recvGetAgreementData.agreement_version = 0

                if (recvGetAgreementData.agreement_ex_show == 1 && !recvGetAgreementData.agreement_ex_url.isNullOrBlank()) {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 2-1")
                    needSMSShowing(recvGetAgreementData, listener)

                } else {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 2-2 (IGNORE SHOW AGREE)")
                    listener.onFinish(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, recvGetAgreementData, true)
                }

            }
        } else {
            LoggerImpl.i(Auth.TAG, "processAgreement, error (get_agreement response)")
            listener.onFinish(PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING, recvGetAgreementData, false)
        }
    }
// endregion



// ====================================================================================================
// region : internal function - onAgreementUIFinish, requestPromotionDownloadInfo, pgsLoginProc, processLoginType
// ====================================================================================================
    fun onAgreementUIFinish(isAgreementSuccess: Boolean, listener: AgreementUIFinishListener?) {
        // Step 4. The user-agree listener always receives USER_AGREE_SUCCESS. If the agreement
        // failed and exit events are enabled, memory is reset and initialize fails with
        // AuthAgreementFail_DoExit. Otherwise AuthVerifier continues the chain.
        LoggerImpl.i(Auth.TAG, "[initialize 4. onAgreementUIFinish]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        getUserAgreeListener()?.onUserAgreeResult(AuthImpl.USER_AGREE_SUCCESS)

        if(ConfigurationImpl.exitEventEnabled && !isAgreementSuccess) {
            memoryReset()
            onInitializeFail(ResultAPI(ResultAPI.Code.AuthAgreementFail_DoExit, ""))
            return
        }

        AuthVerifier.verifier(AgreementVerifiedCallback(listener))
    }

    /**
     * Step 5-1. Requests promotion download information with the "v1" argument.
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(Auth.TAG, "[initialize 5-1. request promotion download info, CPI]")
        PromotionImpl.requestDownloadInfo("v1")
    }

    /**
     * Read by onAgreementFinish to continue initialization after the agreement UI. It is set from
     * outside through the setter below.
     */
    private var internalAfterAgreementListener: AfterAgreementListener? = null

    fun setInternalAfterAgreementListener(listener: AfterAgreementListener) {
        internalAfterAgreementListener = listener
    }

    fun getInternalAfterAgreementListener(): AfterAgreementListener? {
        return internalAfterAgreementListener
    }

    /**
     * Step 5-2. Always runs without a PGS login: isPGSLogin is false and the player id and name
     * are null.
     */
    internal fun pgsLoginProc() {
        LoggerImpl.i(Auth.TAG, "[initialize 5-2. pgsLoginProc]")
        processLoginType(false, null, null)
    }

    /**
     * Picks the login type from stored sessions. The account token is used first, with the guest
     * token as fallback; any token gives AUTO. With no token, a PGS login gives AUTO,
     * IS_AUTHORIZED "true" gives ACCOUNT, and anything else gives GUEST. Example: account token ""
     * and guest token "g": AUTO. Both blank and authorized: ACCOUNT.
     */
    private fun processLoginType(isPGSLogin: Boolean, playerId: String?, playerName: String?) {
        LoggerImpl.i(Auth.TAG, "[initialize 6. processLoginType]")
        val authorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = getDID()

        var loginType = Auth.LoginType.GUEST
        var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        var accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        var guestToken = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        var accountToken = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        accountVid = if(accountVid.isNullOrBlank()) guestVid.takeIf{!it.isNullOrBlank()} else accountVid
        accountToken = if(accountToken.isNullOrBlank()) guestToken.takeIf{!it.isNullOrBlank()} else accountToken

        if(!accountToken.isNullOrBlank()) {
            loginType = Auth.LoginType.AUTO
        } else {
            if(isPGSLogin) loginType = Auth.LoginType.AUTO
            else if(authorized) loginType = Auth.LoginType.ACCOUNT
        }

        // Only GUEST needs the preLogin request. Every other type finishes initialization at once
        // through onInitializeSuccess, with no network call.
        if(loginType == Auth.LoginType.GUEST) {
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")

            AuthNetwork.LoginCenter.preLogin().request(PreLoginCallback(authorized, did, isPGSLogin, playerName, playerId))

        } else {
            onInitializeSuccess(Auth.AuthInitResult(authorized, loginType, did, isPGSLogin, playerName, playerId))
        }
    }

    /**
     * The v1 result of login-type detection: a ResultAPI plus the JSON session data that
     * processLoginTypeForV1 builds.
     */
    interface PreLoginListener {
        fun onPreLoginFinish(result: ResultAPI, jsonData: JSONObject)
    }

    /**
     * Uses the same rules as processLoginType but reports to the listener instead of finishing
     * initialize. For GUEST, the raw guest and account tokens are given to PreLoginV1Callback.
     */
    fun processLoginTypeForV1(isPGSLogin: Boolean, playerId: String?, playerName: String?, listener: PreLoginListener) {
        LoggerImpl.i(Auth.TAG, "[initialize 6. processLoginType]")
        val authorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = getDID()

        var loginType = Auth.LoginType.GUEST
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val guestToken = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountToken = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        val userVid = if(accountVid.isNullOrBlank()) guestVid.takeIf{!it.isNullOrBlank()} else accountVid
        val userToken = if(accountToken.isNullOrBlank()) guestToken.takeIf{!it.isNullOrBlank()} else accountToken

        if(!userToken.isNullOrBlank()) {
            loginType = Auth.LoginType.AUTO
        } else {
            if(isPGSLogin) loginType = Auth.LoginType.AUTO
            else if(authorized) loginType = Auth.LoginType.ACCOUNT
        }

        if(loginType == Auth.LoginType.GUEST) {
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")

            AuthNetwork.LoginCenter.preLogin().request(PreLoginV1Callback(listener, authorized, guestToken, accountToken))

        } else {
            // vid uses the guest fallback, and uid and platform are empty. JSONObject.put with a
            // null value removes the key, so a missing guest or account token leaves that field
            // out.
            val jsonData = JSONObject()
            try {
                jsonData.put("vid", userVid)
                jsonData.put("uid", "")
                jsonData.put("platform", "")
                jsonData.put("loginType", loginType.value)
                jsonData.put("guestSession", guestToken)
                jsonData.put("authSession", accountToken)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            listener.onPreLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, ""), jsonData)
        }
    }
// endregion



// ====================================================================================================
// region : public function - login
// ====================================================================================================
    fun login(loginType: Auth.LoginType?, listener: Auth.AuthLoginListener?) {
        // Checks run in this order: a null listener returns with no callback at all, then
        // initialize, then in-progress, then the type. The progress flag is set only after every
        // check passes.
        val strApiName = LoggerImpl.getCallMethodName(2)
        var strLog: String
        if(listener == null) {
            LoggerImpl.e(Auth.TAG, "[Login] AuthLoginListener is null")
            return
        }

        if(!isInitialize) {
            val msg = "[Login] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, msg), loginType, null, null, strApiName, listener)
            return
        }

        if(isLoginInProgress) {
            val msg = "[Login] login is already in progress"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, msg), loginType, null, null, strApiName, listener)
            return
        }

        // Only GUEST, AUTO and ACCOUNT are accepted here; SELECT and null are answered
        // INVALID_PARAM.
        strLog = when(loginType) {
            Auth.LoginType.GUEST, Auth.LoginType.AUTO, Auth.LoginType.ACCOUNT -> ""
            null -> "[Login] invalid loginType param (null)"
            else -> "[Login] invalid loginType param $loginType"
        }
        if(strLog.isNotEmpty()) {
            LoggerImpl.w(Auth.TAG, strLog)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamLoginType, strLog), loginType, null, null, strApiName, listener)
            return
        }

        isLoginInProgress = true

        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val authSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        // GUEST is refused once a guest vid exists. AUTO needs at least one session key, then uses
        // a guest login when a guest vid exists and the account UI otherwise. ACCOUNT always opens
        // the account UI. Each refusal clears the progress flag before reporting.
        when(loginType) {
            Auth.LoginType.GUEST -> {
                if(!guestVid.isNullOrBlank()) {
                    val msg = "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                    LoggerImpl.w(Auth.TAG, msg)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamVID, msg), loginType, null, null, strApiName, listener)
                } else {
                    internalGuestLogin(strApiName, listener)
                }
            }

            Auth.LoginType.AUTO -> {
                if(authSessionKey.isNullOrBlank() && guestSessionKey.isNullOrBlank()) {
                    val msg = "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                    LoggerImpl.w(Auth.TAG, msg)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamSessionKey, msg), loginType, null, null, strApiName, listener)
                    return
                }
                if(!guestVid.isNullOrBlank()) internalGuestLogin(strApiName, listener)
                else internalAccountLogin(strApiName, listener)
            }

            Auth.LoginType.ACCOUNT -> internalAccountLogin(strApiName, listener)

            else -> {}
        }
    }

    /**
     * GuestLoginCallback receives the LoginCenter guest login reply and reports to the listener
     * under fApiName.
     */
    private fun internalGuestLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalGuestLogin]")
        AuthNetwork.LoginCenter.guestLogin().request(GuestLoginCallback(fApiName, listener))
    }

    /**
     * Opens the account login UI over the most recent activity. The extra asks HiveUiActivity for
     * a clear background.
     */
    private fun internalAccountLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalAccountLogin]")
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, AccountLoginLifecycle(fApiName, listener))
    }

    /**
     * Copies the top-level keys only. Nested JSONObject and JSONArray values, and JSONObject.NULL,
     * are kept as org.json objects. The result is a read-only map.
     */
    fun convertJsonToMap(jsonData: JSONObject) : Map<String, Any> {
        var map = mutableMapOf<String, Any>()
        for(key in jsonData.keys()) {
            val value: Any = jsonData.opt(key)
            map.put(key, value)
        }
        return map.toMap()
    }

    /**
     * True only when the guest vid, guest session, uid and uid session token are all non-blank,
     * the same session check showLoginSelection makes.
     */
    fun selectionSessionCheck(): Boolean {
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestToken = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val uidToken = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
        return (!guestVid.isNullOrBlank() && !guestToken.isNullOrBlank() && !uid.isNullOrBlank() && !uidToken.isNullOrBlank())
    }

    /**
     * Needs initialize done, no login running, a non-blank select-account URL, both vid maps, and
     * a full guest-plus-uid session. Only then is the progress flag set and the profile requested,
     * with ProfileCallback receiving both maps.
     */
    fun showLoginSelection(currentVidData: Map<String, Any>?, usedVidData: Map<String, Any>?, listener: Auth.AuthLoginListener?) {
        val strApiName = LoggerImpl.getCallMethodName(2)
        var strLog: String
        if(listener == null) {
            LoggerImpl.e(Auth.TAG, "[selectLogin] AuthLoginListener is null")
            return
        }

        if(!isInitialize) {
            val msg = "[selectLogin] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        if(isLoginInProgress) {
            val msg = "[selectLogin] login is already in progress"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        if(recentSelectAccountUrl.isNullOrBlank()) {
            val msg = "[selectLogin] select web url is empty. Please try login first"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedAccountURL, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        if(currentVidData == null || usedVidData == null) {
            val msg = "[selectLogin] invalid vid data (null)"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamVID, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        // guest vid와 session을 확인한다.
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val guestSessionToken = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val authSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
        // Any blank value among these four is answered INVALID_SESSION before the progress flag is
        // set.
        if(guestVid.isNullOrBlank() || guestSessionToken.isNullOrBlank() || uid.isNullOrBlank() || authSession.isNullOrBlank()) {
            val msg = "[selectLogin] invalid account session"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidAccountSession, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        isLoginInProgress = true
        SocialHiveImpl.getMyProfile(ProfileCallback(currentVidData, usedVidData, strApiName, listener))
    }

    /**
     * Has the same preconditions as showLoginSelection but does not set isLoginInProgress.
     * requestUpdate then requires the current loginType to be SELECT.
     */
    fun bindLogin(selectedVid: String, listener: Auth.AuthLoginListener?) {
        val strApiName = LoggerImpl.getCallMethodName(2)
        if(listener == null) {
            LoggerImpl.e(Auth.TAG, "[$strApiName] AuthLoginListener is null")
            return
        }

        if(!isInitialize) {
            val msg = "[$strApiName] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        if(isLoginInProgress) {
            val msg = "[$strApiName] login is already in progress"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        if(recentSelectAccountUrl.isNullOrBlank()) {
            val msg = "[$strApiName] select web url is empty. Please try login first"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedAccountURL, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        if(selectedVid.isBlank()) {
            val msg = "[$strApiName] selected vid is empty or null."
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedVID, msg), Auth.LoginType.ACCOUNT, null, null, strApiName, listener)
            return
        }

        requestUpdate(selectedVid, listener, strApiName)
    }

    /**
     * Public, so it can be called without bindLogin's checks. A login type other than SELECT is
     * answered INVALID_SESSION and reported with type ACCOUNT.
     */
    fun requestUpdate(select: String, listener: Auth.AuthLoginListener?, fApiName: String) {
        if(listener == null) {
            LoggerImpl.e(Auth.TAG, "[$fApiName] AuthLoginListener is null")
            return
        }

        if(loginType != Auth.LoginType.SELECT) {
            val msg = "[$fApiName] LoginType is not SELECT. current is $loginType"
            LoggerImpl.w(Auth.TAG, msg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidParamLoginType, msg),
                Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }

        AuthNetwork.LoginCenter.update(select).request(UpdateCallback(fApiName, listener))
    }
// endregion



// ====================================================================================================
// region : public function - logout, signOut
// ====================================================================================================
    fun logout(listener: Auth.AuthLogoutListener?) {
        // Logs out on the server. LogoutCallback receives the reply and reports it under the
        // captured API name.
        LoggerImpl.i(Auth.TAG, "[logout]")
        val strApiName = LoggerImpl.getCallMethodName(2)
        if(listener == null) {
            LoggerImpl.e(Auth.TAG, "[logout] AuthLogoutListener is null")
            return
        }

        if(!isInitialize) {
            val msg = "[logout] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)
            onLogoutFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, msg), strApiName, listener)
            return
        }

        if(isLoginInProgress) {
            val msg = "[logout] login is already in progress"
            LoggerImpl.w(Auth.TAG, msg)
            onLogoutFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, msg), strApiName, listener)
            return
        }

        AuthNetwork.LoginCenter.logout().request(LogoutCallback(strApiName, listener))
    }

    /**
     * Works locally only: no network call and no initialize or in-progress check. Stored ids and
     * sessions are set to "", which the isNullOrBlank checks treat as absent. IS_AUTHORIZED is
     * removed, so later reads fall back to "false". Success then triggers HiveLifecycle.onSignOut
     * through onLogoutFinish.
     */
    fun logoutForHiveUserExit(listener: Auth.AuthLogoutListener) {
        LoggerImpl.i(Auth.TAG, "[logoutForHiveUserExit]")
        val strApiName = LoggerImpl.getCallMethodName(2)

        loginType = null
        currentAccount = null
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.removeValue(AuthKeys.IS_AUTHORIZED)
        Property.INSTANCE.writeProperties()

        onLogoutFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[logoutForHiveUserExit] success"), strApiName, listener)
    }

    /**
     * Has the same gates as logout plus an emergency-mode refusal. SignOutCallback receives the
     * server reply.
     */
    fun signOut(listener: Auth.AuthLogoutListener?) {
        LoggerImpl.i(Auth.TAG, "[signOut]")
        val strApiName = LoggerImpl.getCallMethodName(2)
        if(listener == null) {
            LoggerImpl.e(Auth.TAG, "[signOut] AuthLogoutListener is null")
            return
        }

        if(!isInitialize) {
            val msg = "[signOut] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)
            onLogoutFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, msg), strApiName, listener)
            return
        }

        if(isLoginInProgress) {
            val msg = "[signOut] login is already in progress"
            LoggerImpl.w(Auth.TAG, msg)
            onLogoutFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, msg), strApiName, listener)
            return
        }

        if(isEmergencyMode) {
            val msg = "[signOut] Not supported in emergencyMode"
            LoggerImpl.w(Auth.TAG, msg)
            onLogoutFinish(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthInvalidUser, msg), strApiName, listener)
            return
        }

        AuthNetwork.LoginCenter.signOut().request(SignOutCallback(strApiName, listener))
    }
// endregion



// ====================================================================================================
// region : public function - showTerms, showAdultConfirm, checkMaintenance
// ====================================================================================================
    fun showTerms(listener: Auth.AuthShowTermsListener?) {
        // Uses the stored review URL. When it is missing, the overload below turns null into "".
        val reviewUrl = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL)
        showTerms(reviewUrl, listener)
    }

    /**
     * Rejections here call the listener directly rather than through the main-Looper post. Only
     * the not-initialized case is logged with apiCallbackLog, and the in-progress case uses the
     * AuthCanceled code.
     */
    fun showTerms(url: String?, listener: Auth.AuthShowTermsListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showTerms] AuthShowTermsListener is null")
            return
        }
        if (!isInitialize) {
            val msg = "[showTerms] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)
            val resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, msg)
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, resultAPI.toString())
            listener.onAuthShowTerms(resultAPI)
            return
        }

        if (isInProgressTerms) {
            LoggerImpl.w(Auth.TAG, "[showTerms] is in progress.")
            listener.onAuthShowTerms(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthCanceled, "[showTerms] is in progress."))
            return
        }
        isInProgressTerms = true

        val reviewUrl = if (url.isNullOrEmpty()) "" else url
        LoggerImpl.d(Auth.TAG, "[showTerms] reviewUrl: $reviewUrl")

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), TermsLifecycle(reviewUrl, listener, apiName))
    }

    /**
     * Needs only initialize. It has no in-progress guard, so repeated calls each launch
     * AdultConfirmLifecycle.
     */
    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null")
            return
        }

        if (!isInitialize) {
            val msg = "[showAdultConfirm] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)
            val resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, msg)
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, resultAPI.toString())
            listener.onAuthAdultConfirm(resultAPI)
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, AdultConfirmLifecycle(apiName, listener))
    }

    /**
     * Needs no initialize. isShow and the listener go to MaintenanceCallback with the notice
     * request.
     */
    fun checkMaintenance(isShow: Boolean, authMaintenanceListener: Auth.AuthMaintenanceListener) {
        LoggerImpl.i(Auth.TAG, "checkMaintenance")

        val apiName = LoggerImpl.getCallMethodName(2)

        AuthNetwork.ActiveUser.notice.request(MaintenanceCallback(isShow, apiName, authMaintenanceListener))
    }
// endregion



// ====================================================================================================
// region : public function - setEmergencyMode, reset, setEnableRequestStoragePermission, setPermissionViewState, sendFunnelsLogs, requestUserPermissions
// ====================================================================================================
    fun setEmergencyMode(): Boolean {
        // Builds an account offline from stored values, using the account vid and session first
        // with the guest ones as fallback. Example: account vid blank, guest vid "g1", guest
        // session "s": Account("g1", null, did, "s"). Returns false without changing state when
        // either value is missing.
        val did = getDID()

        var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        var guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        var accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val accountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        accountVid = if(accountVid.isNullOrBlank()) guestVid.takeIf{!it.isNullOrBlank()} else accountVid
        val userSession = if(accountSession.isNullOrBlank()) guestSession.takeIf{!it.isNullOrBlank()} else accountSession

        if(accountVid.isNullOrBlank() || userSession.isNullOrBlank())
            return false

        val account = Auth.Account(accountVid, null, did, userSession)
        account.vidType = "v1"
        currentAccount = account

        onEmergencyMode()

        return true
    }

    /**
     * The uid-based variant. It needs both uid and the stored DID, marks the account "v0", and
     * skips the analytics user id.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        val did = getDID()
        if(uid.isNullOrEmpty() || did.isNullOrEmpty()) {
            LoggerImpl.i(Auth.TAG, "uid or did is null or empty")
            return false
        }

        val account = Auth.Account(null, uid, did, null)
        account.vidType = "v0"
        currentAccount = account

        onEmergencyMode(isC2SModule = true)

        return true
    }

    /**
     * Sets the emergency flag, which signOut checks, and marks promotion as logged in. The vid is
     * sent to analytics as the custom user id only for the vid-based variant.
     */
    private fun onEmergencyMode(isC2SModule: Boolean = false) {
        LoggerImpl.i(Auth.TAG, "Did call onEmergencyMode")

        isEmergencyMode = true

        PromotionImpl.setLoggedIn(true)

        if (!isC2SModule)
            currentAccount?.vid?.let { AnalyticsImpl.setCustomUserId(it) }

        Promotion.updatePromotionData()
    }

    /**
     * Goes through the normal logout, so it is ignored before initialize and while a login runs,
     * reporting to ResetLogoutCallback.
     */
    fun reset() {
        LoggerImpl.e(Auth.TAG, "reset")
        logout(ResetLogoutCallback())
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setEnableRequestStoragePermission() {
        LoggerImpl.i(Auth.TAG, "AuthImpl setEnableRequestStoragePermission")
        CheckPermission.setEnableRequestStoragePermission()
    }

    /**
     * Acts only in standalone mode and returns false otherwise. The signed-in account takes its
     * DID from the stored AuthKeys.DID value and has no vid or access token.
     */
    fun onC2SModuleLogin(uid: String?, did: String?, uidSession: String?): Boolean {
        if (HiveLifecycle.isStandAlone) {

            val account = HiveAccount().apply {
                this.vid = null
                this.uid = uid
                this.did = Property.INSTANCE.getValue(AuthKeys.DID)
                this.accessToken = null
                this.uidSession = uidSession
            }

            HiveLifecycle.onSignIn(account)

            return true
        }

        return false
    }

    /**
     * Clears only in-memory login state. isInitialize and all stored properties stay as they are.
     */
    internal fun memoryReset() {
        loginType = null
        currentAccount = null
        recentSelectAccountUrl = null
        isLoginInProgress = false
    }

    /**
     * Order matters: the country version is stored and loginType and isInitialize are set before
     * the listener runs, so getAccount and login already pass the initialize check inside the
     * callback. Unlike onInitializeFail, this calls the listener directly, without a main-Looper
     * post.
     */
    internal fun onInitializeSuccess(authInitResult: Auth.AuthInitResult, isSdkV1: Boolean = false) {
        ConfigurationImpl.hiveCountry?.let { setAgreementCountryAndVersionInfo(it, checkedAgreementVersion) }

        loginType = authInitResult.loginType
        isInitialize = true
        HiveLifecycle.onInitializeFinished(ConfigurationImpl.getProvidersFromHiveConfig(), authInitResult.did, isSdkV1)

        internalAuthInitializeListener?.onAuthInitialize(ResultAPI(), authInitResult)
    }

    /**
     * Always posted to the main Looper. Nothing happens if initialize never reached the point
     * where the listener is wrapped.
     */
    internal fun onInitializeFail(resultAPI: ResultAPI) {
        Handler(Looper.getMainLooper()).post {
            internalAuthInitializeListener?.onAuthInitialize(resultAPI, null)
        }
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    fun sendFunnelsLogs(funnelTrack: String, optionTag: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    fun requestUserPermissions(request: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        PlatformHelperImpl.requestUserPermissions(request, listener)
    }

    /**
     * True only when a record exists for the configured country and the vid is not in its list.
     * Example: stored vid list ["v1"]: "v2" gives true and "v1" gives false. A missing country,
     * record or country key, or unparseable JSON gives false.
     */
    fun isNeedToSendLogWithVid(vid: String) : Boolean {
        val countryCode = ConfigurationImpl.hiveCountry?.toUpperCase(Locale.ROOT)
        val countryVersionAndVidList = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        return if(countryCode != null && !countryVersionAndVidList.isNullOrBlank()) {
            try {
                val jsonInfo = JSONObject(countryVersionAndVidList)
                val vidArray = jsonInfo.getJSONObject(countryCode).getJSONArray("vid")
                val count = vidArray.length()
                if(count > 0) {
                    for (idx in 0 until count) {
                        if (vidArray.getString(idx) == vid) return false
                    }
                }
                true

            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

        } else false
    }

    /**
     * Appends without checking for duplicates. Nothing changes when the country or its record is
     * missing.
     */
    fun setAgreementVidInfo(vid: String) {
        val countryCode = ConfigurationImpl.hiveCountry?.toUpperCase(Locale.ROOT)
        val saveProp = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if(countryCode != null && !saveProp.isNullOrBlank()) {
            try {
                var jsonInfo = JSONObject(saveProp)
                val vidArray = jsonInfo.getJSONObject(countryCode).getJSONArray("vid")
                vidArray.put(vid)

                jsonInfo.getJSONObject(countryCode).put("vid", vidArray)
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, jsonInfo.toString())
                Property.INSTANCE.writeProperties()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * All three must hold: the last response showed the agreement, a scheme was stored, and this
     * vid has not yet been logged for the country. onLoginFinish calls this after each successful
     * login.
     */
    fun sendAgreementLogWithVid(vid: String) {
        if (agreementShowValue != 0 && (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) != null) && isNeedToSendLogWithVid(vid)) {
            loginedVid = vid
            AuthNetwork.ActiveUser.agreement().request(AgreementLogCallback)
        }
    }


    fun setShowNotice(isOn: Boolean) {
        showsNoticePopup = isOn
    }
// endregion



// ====================================================================================================
// region : internal function - onLoginFinish, onLoginFail, onLogoutFinish
// ====================================================================================================
    internal fun onLoginFinish(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?, fApiName: String, listener: Auth.AuthLoginListener?) {
        // On success with an account, the passed object is modified: vidType becomes "v1", the uid
        // session is filled from storage ("" when absent), the agreement log is checked, and
        // HiveLifecycle is told of the sign-in. The parameter shadows the currentAccount property,
        // so the property itself is not set here.
        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFinish : $result")

        if(result.isSuccess && currentAccount != null) {
            currentAccount.vidType = "v1"
            currentAccount.uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")
            currentAccount.vid?.let { sendAgreementLogWithVid(it) }
            HiveLifecycle.onSignIn(currentAccount)


            // A refund user first sees the Repayment UI. RepaymentCallback holds the listener, and
            // this method does not call it directly.
            if(result.code == ResultAPI.Code.RefundUser) {
                Repayment(HiveActivity.getRecentActivity()).show(RepaymentCallback(loginType, listener))
            } else {
                Handler(Looper.getMainLooper()).post {
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                    listener?.onAuthLogin(result, loginType, currentAccount, usedAccount)
                }
            }

        } else {
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                listener?.onAuthLogin(result, loginType, currentAccount, usedAccount)
            }
        }
    }

    /**
     * Always reports null current and used accounts, on the main Looper.
     */
    internal fun onLoginFail(result: ResultAPI, loginType: Auth.LoginType, fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFail : $result")

        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener.onAuthLogin(result, loginType, null, null)
        }
    }

    /**
     * onSignOut runs immediately, before the listener is posted. In-memory login state is not
     * cleared here.
     */
    internal fun onLogoutFinish(result: ResultAPI, fApiName: String, listener: Auth.AuthLogoutListener?) {
        if(result.isSuccess)
            HiveLifecycle.onSignOut()

        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener?.onAuthLogout(result)
        }
    }
// endregion



// ====================================================================================================
// region : event related function - onStart, onStop, setFacebookPermission, onActivityResult, onRequestPermissionResult
// ====================================================================================================
    fun onStart(activity: Activity) {
        // Activity start and stop are forwarded to AuthVerifier; the activity argument is not
        // used.
        AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }

    /**
     * A null list is ignored and leaves the earlier Facebook permissions unchanged.
     */
    fun setFacebookPermission(permission: List<String>?) {
        if(permission != null)
            Configuration.setFacebookPermissionList(permission)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {

    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    /**
     * The V1 or V4 init listener given to initialize and passed on to WhitelistFinishCallback.
     */
    interface AuthInitListener {
        fun onFinish(resultCode: Int)
    }


    interface GetAgreementListener {
        fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse)
    }

    /**
     * needToSave tells ignoreAgreementShowing whether to record the server version for the
     * configured country.
     */
    interface ProcessAgreementListener {
        fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean)
    }

    /**
     * Both onAgreementFinish and executeModules report USER_AGREE_SUCCESS with true.
     */
    interface AfterAgreementListener {
        fun onFinish(resultCode: Int, isAgreementSuccess: Boolean)
    }

    interface AgreementUIFinishListener {
        fun onFinish(resultCode: Int)
    }

    /**
     * Receives USER_AGREE_SUCCESS from onAgreementUIFinish whatever the agreement outcome.
     */
    interface UserAgreeListener {
        fun onUserAgreeResult(callbackMsg: Int)
    }
// endregion


}
