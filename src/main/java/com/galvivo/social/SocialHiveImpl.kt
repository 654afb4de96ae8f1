package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import kotlin.concurrent.thread

/** The platform's own social service (the member's profile). */
object SocialHiveImpl {
    fun interface MyProfileListener { fun onMyProfile(result: ResultAPI, profile: JSONObject?) }

    /** The signed-in member's profile (`name`, …), fetched with the stored member session; answered on a worker thread. */
    fun getMyProfile(listener: MyProfileListener) {
        val body = JSONObject().put("appid", ConfigurationImpl.appId)
            .put("uid", Property.INSTANCE.getValue(SocialKeys.UID) ?: "")
            .put("uid_session", Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN) ?: "")
        thread {
            val response = (HiveProtocol.Plain("${UrlManager.server}/social/v1/profile", body).request() as HiveProtocol.Plain).response
            if (response.isSuccess) listener.onMyProfile(ResultAPI(), response.json.optJSONObject("profile"))
            else listener.onMyProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialNeedSignIn, response.resultMessage), null)
        }
    }
}
