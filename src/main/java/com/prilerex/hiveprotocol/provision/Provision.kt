package com.prilerex.hiveprotocol.provision

import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/** Reports the game's first start on this device (an install). */
class AddDownload(body: JSONObject) : HiveProtocol(UrlManager.Provision.download, body) {
    lateinit var response: Response
        private set
    override fun parse(answer: JSONObject) { response = Response(answer) }
}

/** The device's first contact at setup; the server answers blocked countries with a notice. */
class MetadataInitInteraction(body: JSONObject) : HiveProtocol(UrlManager.Provision.metadata, body) {
    lateinit var response: Response
        private set
    override fun parse(answer: JSONObject) { response = Response(answer) }
}

/** The agreements (terms, privacy, …) the device still has to accept, for the country the server assigned. */
class GetAgreement(body: JSONObject) : HiveProtocol(UrlManager.Provision.agreement, body) {
    class GetAgreementResponse(json: JSONObject) : Response(json) {
        val reviewUrl: String = json.optString("review_url")
        val agreementJSONArray: JSONArray? = json.optJSONArray("agreement")
        val hiveCountry: String? = json.optString("country").ifEmpty { null }
    }

    lateinit var response: GetAgreementResponse
        private set
    override fun parse(answer: JSONObject) { response = GetAgreementResponse(answer) }
}

/** Registers the device (and its agreements) with the server, which issues or confirms its DID. */
class Integration(body: JSONObject) : HiveProtocol(UrlManager.Provision.integration, body) {
    class IntegrationResponse(json: JSONObject) : Response(json) {
        val did: String = json.optString("did")
    }

    lateinit var response: IntegrationResponse
        private set
    override fun parse(answer: JSONObject) { response = IntegrationResponse(answer) }
}
