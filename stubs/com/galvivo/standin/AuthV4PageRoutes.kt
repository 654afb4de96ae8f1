/*
 * Stand-in for the platform's Auth v4 web pages, which can't be had here: plain pages for the sign-in,
 * conflict, profile, inquiry, chatbot, terms, adult-confirmation and device-management screens, built from what the SDK
 * posts and the Auth v4 stand-in's players. Their links use the `hiveauth://` scheme the SDK's screens
 * handle (`signin?provider=`, `select?player_id=`, `adultconfirm`, `close`). Also the HIVE membership
 * session route the screens fetch their sessions from.
 */
package com.galvivo.standin

import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

fun PlatformServer.authV4PageRoutes() {
    val s = authV4
    /** player id -> (session key, member session) issued to its HIVE account. */
    val sessions = ConcurrentHashMap<Long, Pair<String, String>>()
    fun page(title: String, vararg lines: String) =
        "<html><body><h1>$title</h1>${lines.joinToString("") { "<p>$it</p>" }}<p><a href=\"hiveauth://close\">Close</a></p></body></html>"
    fun link(href: String, text: String) = "<a href=\"$href\">$text</a>"
    fun member(req: JSONObject) = s.session(req)?.let { sessions[it.id] }?.second?.takeIf { it == req.optString("peppermint") }

    route("/authv4/session") { req ->
        val player = s.session(req) ?: return@route s.fail(401, "unknown session")
        if (!player.providers.containsKey("HIVE")) return@route s.fail(400, "no HIVE account")
        val (key, member) = sessions.compute(player.id) { _, _ -> UUID.randomUUID().toString() to UUID.randomUUID().toString() }!!
        s.ok(JSONObject().put("session_key", key).put("member_session", member))
    }
    route("/authv4/web/signin") { req ->
        if (!s.devices.containsKey(req.optString("did"))) return@route page("Sign in", "Unknown device")
        page("Sign in to ${req.optString("appid")}", *s.idps.map {
            link("hiveauth://signin?provider=$it" + if (it == "GUEST") "&token=web-${UUID.randomUUID()}" else "", it)
        }.toTypedArray())
    }
    route("/authv4/web/conflict") { req ->
        val data = req.optJSONArray("data") ?: return@route page("Choose a player", "Nothing to choose")
        page("Your ${req.optString("provider_type")} account is bound to another player (${req.optString("view_id")})",
            *(0 until data.length()).map { data.getJSONObject(it).optLong("player_id") }.map { link("hiveauth://select?player_id=$it", "Player $it") }.toTypedArray())
    }
    route("/authv4/web/profile") { req ->
        val viewer = s.players[req.optLong("player_id")]?.takeIf { it.token == req.optString("authorization") }
        val target = s.players[req.optLong("target_player_id")]
        when {
            viewer == null -> page("Profile", "Sign in first")
            target == null -> page("Profile", "No player ${req.optString("target_player_id")}")
            else -> page("Player ${target.id}", "Accounts: ${target.providers.keys.sorted()}",
                if (sessions[viewer.id]?.first == req.optString("session_key")) "Signed in to HIVE" else "Not signed in to HIVE")
        }
    }
    route("/authv4/web/inquiry/my") { req ->
        if (member(req) == null) page("My inquiries", "Sign in to HIVE first") else page("My inquiries", "No inquiries of player ${req.optLong("player_id")}")
    }
    route("/authv4/web/inquiry") { req -> page("Inquiry", "From player ${req.optLong("player_id")}", "<textarea></textarea>") }
    route("/authv4/web/chatbot") { req -> page("Chatbot", "Hello player ${req.optLong("player_id")}", "About: ${req.optString("additional_info")}") }
    route("/terms") { page("Terms of service") }
    route("/authv4/web/devices") { req ->
        val player = s.account(req) ?: return@route page("Devices", "Sign in first")
        page("Devices of player ${player.id}", *player.devices.sorted().map { if (it == req.optString("did")) "$it (this device)" else it }.toTypedArray())
    }
    route("/authv4/web/adult") { req ->
        if (s.session(req) == null) page("Adult confirmation", "Sign in first")
        else page("Adult confirmation", link("hiveauth://adultconfirm", "I am an adult"))
    }
}
