package com.galvivo.authv4

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

object AuthV4Impl {
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Reads the provisioned agreement list and either shows the agreement UI or goes straight to
     * the finish step. Every path ends in onAgreementFinish, which resumes cont with true. On the
     * UI path that happens only once the dialog reports its result.
     */
    internal fun processAgreement(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
                                  cont: CancellableContinuation<Boolean>)
    {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val agreementData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        val hasAgreed = !agreementData.isNullOrBlank()
        val showAgreement = !java.lang.Boolean.parseBoolean(agreed) || !hasAgreed

        // A failed provision response still applies the agreement data saved earlier, such as the
        // age gate and privacy list, through onAgreementNotShowFinish.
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
                        // An unknown or missing view_mode falls back to OPTION instead of dropping
                        // the item.
                        val mode: Agreement.ViewMode = Agreement.ViewMode.getViewMode(jsonAgreement.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                        val type: String = jsonAgreement.optString("type")
                        // Items with a blank type are logged and skipped, so one bad entry does
                        // not discard the rest of the list.
                        if (type.isBlank()) {
                            throw Exception("invalid agreement type: $type")
                        }
                        // optString returns "" for a missing key, so url and scheme are empty
                        // rather than null here. The isNullOrBlank checks below cover both cases.
                        val url: String? = jsonAgreement.optString("url")
                        val group: String? = jsonAgreement.optString("group_code")
                        val version: Int = jsonAgreement.optInt("version", -1)
                        val reviewUrl: String? = jsonAgreement.optString("review_url")
                        val scheme: String? = jsonAgreement.optString("scheme")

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
                // An item with a scheme is kept even when show is false. An item with a url is
                // kept only when show is true.
                if ( (it.show && !it.url.isNullOrBlank()) || !it.scheme.isNullOrBlank()) {
                    targetList.add(it)
                }
            }

            if (targetList.isNotEmpty()) {
                HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                    override fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        // 약관 UI 를 띄우고, 결과는 onAgreementUiResult 로 전달한다.
                        AgreementDialog(activity, targetList) { resultList ->
                            activity.finish()
                            // The host activity is finished before the result is processed, so
                            // later UI work runs on HiveActivity.recentActivity rather than this
                            // dialog's activity.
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

    internal fun onAgreementUiResult(agreementList: ArrayList<Agreement>?, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")

        // Stored data that does not parse is treated as an empty array, so the new results replace
        // it when saved.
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

                        var replaced = false
                        for( i in 0 until agreementJsonArray.length()) {
                            val agreement = agreementJsonArray.optJSONObject(i)
                            if (null != agreement) {
                                // Saved entries are matched by type. For "terms" they must also
                                // match country, so one entry is kept per type, and one per
                                // country for terms. Example: with saved [terms/KR, terms/US], a
                                // new terms/US replaces index 1 and a new terms/JP is appended.
                                if( agreement.optString("type") == it.type ) {
                                    if(it.type != "terms" || agreement.optString("country") == it.country) {
                                        // terms 타입인 경우엔 country field(국가)가 있으므로 이를 추가로 비교해야 한다.
                                        agreementJsonArray.put(i, item) // replace previous item data
                                        replaced = true
                                        // Only the first matching entry is replaced.
                                        break
                                    }
                                }
                            }
                        }

                        if(!replaced) {
                            agreementJsonArray.put(item)
                        }

                        // AUTHV4_AGREEMENT_REQUEST 의 scheme 데이터를 분석 하여 push 를 설정한다.
                        try {
                            var jsonAgreement: JSONObject? = null
                            // The scheme's "agreement" query parameter holds base64-encoded JSON.
                            // Push settings are applied only when its item has a "push" key, and
                            // night_push defaults to false.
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
                            // A scheme that cannot be parsed is only logged, and the agreement
                            // entry is still saved.
                            LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                        }
                    }
                }

                // The data is written only if at least one result had a type or scheme. Clearing
                // the sent flags and player list marks the merged data as not yet sent.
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

        // The agreed-ever flag is set even when the result list is null or saving failed.
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()

        // The merged array goes to the finish step even if it was not persisted.
        onAgreementFinish(agreementJsonArray, cont)
    }

    private fun onAgreementNotShowFinish(cont: CancellableContinuation<Boolean>) {
        val agreementJsonArray = run {
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            if(agreedData.isNullOrBlank()) JSONArray()
            else try { JSONArray(agreedData) } catch (e:Exception) { JSONArray() }
        }
        onAgreementFinish(agreementJsonArray, cont)
    }

    private fun onAgreementFinish(agreementJsonArray: JSONArray, cont: CancellableContinuation<Boolean>) {

        LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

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
                        // age_gate_u13 can only turn ageGateU13 on here, never off.
                        if (1 == it.optInt("age_gate_u13")) {
                            ConfigurationImpl.ageGateU13 = true
                        }

                        it.optJSONObject("privacy_list")?.let { privacy_list ->
                            Android.hwIds.run {
                                // Each hardware id flag defaults to false when it is absent from
                                // privacy_list.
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
                    // Any decode or parse failure skips the age gate and privacy list, but setup
                    // still continues and resumes below.
                    LoggerImpl.w(AuthV4.TAG, "[Setup. onAgreementFinish exception]" +
                    "\n    Target Scheme : $targetScheme" +
                    "\n    $e" +
                    "\n")
            }
        }

        // 전체화면 처리를 위해 decor view 에 system UI visibility listener 를 설정한다.
        val handler = HiveActivity.recentActivity.window?.decorView
        if (handler != null) {
            // The listener is installed on the UI thread because decor view listeners must be set
            // there.
            HiveActivity.recentActivity.runOnUiThread { Util.setOnSystemUiVisibilityChangeListener(handler) }
        } else {
            LoggerImpl.i(AuthV4.TAG, "setSystemUiVisibility is not call.")
        }

        // The guard avoids resuming a cancelled or already resumed continuation, since a second
        // resume throws.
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
            // A blank did keeps the previously stored value.
            if( !resultIntegration.response.did.isBlank() ) {
                // integration 호출 이후 did 설정
                Property.INSTANCE.setValue(AuthV4Keys.DID, resultIntegration.response.did)
            }

            // The rest of this block runs only when the integration request succeeded.
            AuthV4Verifier.saveCheckDownloadResult(false)

            //sent_before_login 처리
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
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

            // On failure the setup failure is reported and false is returned. The return leaves
            // only this lambda.
            if (resultAPI.isFailure) {
                onSetupFail(resultAPI)
                if (cont.isActive) {
                    cont.resume(false)
                }

                return@suspendCancellableCoroutine
            }

            // With no maintenance entries the caller continues at once with true.
            if (listMaint.isEmpty()) {
                if (cont.isActive) {
                    cont.resume(true)
                }
            } else {
                // The maintenance UI is posted to the main thread starting at index 0. The caller
                // stays suspended until the dialog is dismissed, and then gets true.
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

}
