package com.prilerex.hiveprotocol

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * One request to the platform server: [request] POSTs [body] as JSON to [url] and hands the
 * answer to [parse]. Every answer carries `result_code` (0 = success) and `result_msg`; a request
 * that reaches no server answers [NETWORK_ERROR].
 */
abstract class HiveProtocol(val url: String, val body: JSONObject) {
    open class Response(val json: JSONObject) {
        val resultCode: Int = json.optInt("result_code", NETWORK_ERROR)
        val resultMessage: String = json.optString("result_msg")
        val isSuccess: Boolean get() = resultCode == SUCCESS
        override fun toString() = json.toString()
    }

    protected abstract fun parse(answer: JSONObject)

    fun request(): HiveProtocol {
        parse(post(url, body))
        return this
    }

    /** A request whose answer needs no parsing beyond [Response]. */
    class Plain(url: String, body: JSONObject) : HiveProtocol(url, body) {
        lateinit var response: Response
            private set
        override fun parse(answer: JSONObject) { response = Response(answer) }
    }

    companion object {
        const val SUCCESS = 0
        const val NETWORK_ERROR = -1
        const val INVALID_SESSION = 401
        /** The provider account is bound to another player, named in `conflict_player`. */
        const val CONFLICT = 409

        fun post(url: String, body: JSONObject): JSONObject = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).use { it.readBytes().decodeToString() }
            conn.disconnect()
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject().put("result_code", NETWORK_ERROR).put("result_msg", "$url: $e")
        }
    }
}
