/*
 * Stand-in for the platform's server, which can't be had here: a JDK HttpServer on 127.0.0.1 that
 * answers the SDK's requests from in-memory state. Starting it points the SDK at it through the
 * system property `galvivo.server`. Each endpoint is a route: the request (JSON body, or the query
 * parameters) in, a JSON object or a page out.
 */
package com.galvivo.standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class PlatformServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Every analytics log received, in order. */
    val analyticsLogs = CopyOnWriteArrayList<JSONObject>()

    /** Devices, players and notices of the Auth v4 routes. */
    val authV4 = authV4Routes()

    init {
        route("/analytics/log") { analyticsLogs.add(it); JSONObject().put("result_code", 0) }
        communityRoutes()
        authV4PageRoutes()
        authV1Routes()
    }

    /** Answers [path] with [answer]: a JSONObject is sent as JSON, anything else as an HTML page. */
    fun route(path: String, answer: (JSONObject) -> Any) {
        server.createContext(path) { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val request = runCatching { JSONObject(body) }.getOrElse { form(body) }
            form(ex.requestURI.rawQuery).let { q -> q.keys().forEach { request.put(it, q.get(it)) } }
            val out = try {
                answer(request)
            } catch (e: Exception) {
                JSONObject().put("result", -1).put("error", e.toString())
            }
            val bytes = out.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (out is JSONObject) "application/json" else "text/html")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    private fun form(text: String?) = JSONObject().apply {
        text?.split('&')?.filter { '=' in it }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
        }
    }

    fun start(): PlatformServer {
        server.start()
        System.setProperty("galvivo.server", url)
        return this
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("galvivo.server")
    }
}
