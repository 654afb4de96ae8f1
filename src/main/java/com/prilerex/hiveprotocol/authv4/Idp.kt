package com.prilerex.hiveprotocol.authv4

import com.prilerex.hiveprotocol.HiveProtocol
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** The sign-in providers (IdPs) the server offers this game on this device. */
class Idp(body: JSONObject) : HiveProtocol(UrlManager.AuthV4.idp, body) {
    class IdpResponse(json: JSONObject) : Response(json) {
        val providers: List<String> = json.optJSONArray("providers")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
    }

    lateinit var response: IdpResponse
        private set
    override fun parse(answer: JSONObject) { response = IdpResponse(answer) }
}
