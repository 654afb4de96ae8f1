package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hiveprotocol.HiveProtocol
import org.json.JSONObject

/** Auth v1's agreement request (`/auth/v1/agreement`): which agreement this device has to be shown. */
object GetAgreement {
    /**
     * The answer: `errno` (0 = ok) and the agreement (`agreement_show`) and SMS-consent ("ex",
     * `agreement_ex_show`) flags, version, pages and the scheme of a consent given before.
     */
    class GetAgreementResponse(json: JSONObject) : HiveProtocol.Response(json) {
        var errno: Int = resultCode
        val agreement_show: Int = json.optInt("agreement_show")
        val agreement_ex_show: Int = json.optInt("agreement_ex_show")
        var agreement_version: Int = json.optInt("agreement_version")
        var agreement_url: String? = json.str("agreement_url")
        val agreement_ex_url: String? = json.str("agreement_ex_url")
        val agreement_review_url: String? = json.str("agreement_review_url")
        val agreement_scheme: String? = json.str("agreement_scheme")
        val typeTerms: Boolean = json.optString("type", "terms") == "terms"
        val hive_country: String? = json.str("country")

        private companion object {
            fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
        }
    }
}
