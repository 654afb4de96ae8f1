/*
 * Stand-in for the platform server's Auth v4 endpoints, which can't be had here: provisioning
 * (download, blocked countries, agreements, integration/DID, maintenance notices, promotion), the
 * IdP list, sign-in (guest, stored player, provider, custom auth key), player deletion, the
 * device check, provider binding (connect, disconnect, conflict selection), profiles,
 * friends' player ids, blacklist notices and HiveTalk Plus tokens. Devices, players, provider
 * bindings, sessions and notices live in memory, so every answer is computed from the requests.
 * Answers: `result_code` 0 = success, 400 = invalid request, 401 = unknown session, 409 = the
 * provider account belongs to another player (`conflict_player`).
 */
package com.galvivo.standin

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class AuthV4StandIn {
    class Device(val did: String) {
        /** Agreement types accepted on this device. */
        val agreed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    class Player(val id: Long, val did: String) {
        var token: String = UUID.randomUUID().toString()
        var name: String? = null
        /** Provider type -> the provider's user id. */
        val providers = ConcurrentHashMap<String, String>()
        /** Custom provider name -> the game's user id. */
        val custom = ConcurrentHashMap<String, String>()
        val devices: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** The player as its own session sees it; without the token as others see it. */
        fun toJSON(withToken: Boolean = true): JSONObject = JSONObject().put("player_id", id).put("did", did).put("player_name", name)
            .put("player_token", if (withToken) token else null)
            .put("providers", JSONArray().apply { providers.forEach { (t, u) -> put(JSONObject().put("type", t).put("user_id", u)) } })
            .put("custom_providers", JSONObject().apply { custom.forEach { (n, u) -> put(n, JSONObject().put("type", "CUSTOM").put("user_id", u)) } })
    }

    val devices = ConcurrentHashMap<String, Device>()
    val players = ConcurrentHashMap<Long, Player>()
    /** `appid/did` of every reported download. */
    val downloads = CopyOnWriteArrayList<String>()
    /** Notices answered at a setup stage: "metadata", "agreement", "integration", "maintenance". */
    val notices = ConcurrentHashMap<String, JSONArray>()
    /** Countries whose devices get an EXIT notice at setup. */
    val blockedCountries: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Agreements each device must accept once: {type, view_mode, version[, scheme]}. */
    val agreements = CopyOnWriteArrayList<JSONObject>()
    /** Block notices by player id, answered to the blacklist check. */
    val blacklist = ConcurrentHashMap<Long, JSONObject>()
    /** The sign-in providers offered to games. */
    var idps: List<String> = listOf("GUEST", "GOOGLE", "FACEBOOK")

    private val nextId = AtomicLong(1000)
    private val idpTokens = ConcurrentHashMap<String, Pair<String, String>>()
    private val authKeys = ConcurrentHashMap<String, Pair<String, String>>()

    /** The game's server issues a custom auth key for its user [userId] under the name [name]. */
    fun issueAuthKey(name: String, userId: String): String = UUID.randomUUID().toString().also { authKeys[it] = name to userId }

    /** A notice whose button does [action] (DONE, EXIT, OPEN_URL). */
    fun notice(title: String, action: String, remainingTime: Int = 0): JSONObject = JSONObject().put("title", title)
        .put("message", "$title: please come back later").put("button", action.lowercase()).put("action", action)
        .put("url", "https://gamestudio.example/notice").put("remaining_time", remainingTime)

    internal fun ok(json: JSONObject = JSONObject()) = json.put("result_code", 0)
    internal fun fail(code: Int, msg: String) = JSONObject().put("result_code", code).put("result_msg", msg)

    internal fun withNotices(stage: String, json: JSONObject) = json.put("maintenance", JSONArray(notices[stage]?.toString() ?: "[]"))

    internal fun session(req: JSONObject): Player? =
        players[req.optLong("player_id")]?.takeIf { it.token == req.optString("player_token") }

    /** The player of the account the device management names (`vid`, `player_token`). */
    internal fun account(req: JSONObject): Player? =
        players[req.optString("vid").toLongOrNull() ?: 0L]?.takeIf { it.token == req.optString("player_token") }

    internal fun boundTo(type: String, userId: String) = players.values.firstOrNull { it.providers[type] == userId }
    internal fun customBoundTo(name: String, userId: String) = players.values.firstOrNull { it.custom[name] == userId }

    /** Binds an account to the session's player [owner] unless the account's player [conflict] is another one. */
    internal fun bind(owner: Player?, conflict: Player?, bind: (Player) -> Unit): JSONObject = when {
        owner == null -> fail(401, "unknown session")
        conflict != null && conflict != owner -> fail(409, "bound to player ${conflict.id}").put("conflict_player", conflict.toJSON(false))
        else -> { bind(owner); ok(JSONObject().put("player", owner.toJSON())) }
    }

    internal fun newPlayer(did: String) = Player(nextId.incrementAndGet(), did).also { players[it.id] = it }

    /** Signs into the player [req] names (it must hold the binding [bound]) or a new one [create]d. */
    internal fun signInTo(req: JSONObject, bound: Player?, create: (Player) -> Unit): JSONObject {
        val wanted = req.optString("player_id")
        val player = when {
            wanted.isNotEmpty() && bound?.id?.toString() != wanted -> return fail(400, "player $wanted is not bound")
            bound != null -> bound
            else -> newPlayer(req.optString("did")).also(create)
        }
        player.token = UUID.randomUUID().toString()
        return ok(JSONObject().put("player", player.toJSON()))
    }

    internal fun idp(token: String) = idpTokens[token]
    internal fun newIdpToken(type: String, userId: String) = UUID.randomUUID().toString().also { idpTokens[it] = type to userId }
    internal fun authKey(key: String) = authKeys[key]
}

/** Registers the Auth v4 routes; the returned state lets tests and the example look at and shape it. */
fun PlatformServer.authV4Routes(): AuthV4StandIn {
    val s = AuthV4StandIn()
    route("/provision/download") { s.downloads.add("${it.optString("appid")}/${it.optString("did")}"); s.ok() }
    route("/provision/metadata") { req ->
        val json = s.withNotices("metadata", s.ok())
        val country = req.optString("country")
        if (country in s.blockedCountries) json.getJSONArray("maintenance").put(s.notice("Not available in $country", "EXIT"))
        json
    }
    route("/provision/agreement") { req ->
        val agreed = s.devices[req.optString("did")]?.agreed ?: emptySet()
        val items = JSONArray()
        s.agreements.filter { it.optString("type") !in agreed }.forEach {
            items.put(JSONObject(it.toString()).put("show", true).put("url", "$url/terms/${it.optString("type")}"))
        }
        s.withNotices("agreement", s.ok(JSONObject().put("agreement", items).put("country", req.optString("country").uppercase())
            .put("review_url", "$url/terms/review")))
    }
    route("/provision/integration") { req ->
        val did = req.optString("did").takeIf { s.devices.containsKey(it) } ?: "did-${UUID.randomUUID()}"
        val device = s.devices.getOrPut(did) { AuthV4StandIn.Device(did) }
        req.optJSONArray("agreement")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.optString("type")?.let(device.agreed::add) }
        s.withNotices("integration", s.ok(JSONObject().put("did", did)))
    }
    route("/provision/maintenance") { s.withNotices("maintenance", s.ok()) }
    route("/promotion/download") { req ->
        s.ok(JSONObject().put("did", req.optString("did")).put("downloads", s.downloads.count { it.endsWith("/${req.optString("did")}") }))
    }
    route("/authv4/idp") { s.ok(JSONObject().put("providers", JSONArray(s.idps))) }
    route("/authv4/signin/guest") { req ->
        val did = req.optString("did")
        if (!s.devices.containsKey(did)) s.fail(400, "unknown device $did")
        else s.signInTo(req, null) { it.providers["GUEST"] = did }
    }
    route("/authv4/signin/player") { req ->
        s.session(req)?.let { s.ok(JSONObject().put("player", it.toJSON())) } ?: s.fail(401, "unknown session")
    }
    route("/authv4/gamerid") { req ->
        val type = req.optString("provider")
        val userId = req.optString("user_id")
        if (userId.isEmpty() || req.optString("provider_token").isEmpty()) s.fail(400, "no $type account")
        else s.ok(JSONObject().put("idp_user_token", s.newIdpToken(type, userId)).put("player_id", s.boundTo(type, userId)?.id?.toString() ?: ""))
    }
    route("/authv4/signin/idp") { req ->
        val (type, userId) = s.idp(req.optString("idp_user_token")) ?: return@route s.fail(400, "unknown idp token")
        s.signInTo(req, s.boundTo(type, userId)) { it.providers[type] = userId }
    }
    route("/authv4/gamerid/custom") { req ->
        val (name, userId) = s.authKey(req.optString("auth_key")) ?: return@route s.fail(400, "unknown auth key")
        s.ok(JSONObject().put("player_id", s.customBoundTo(name, userId)?.id?.toString() ?: ""))
    }
    route("/authv4/signin/custom") { req ->
        val (name, userId) = s.authKey(req.optString("auth_key")) ?: return@route s.fail(400, "unknown auth key")
        s.signInTo(req, s.customBoundTo(name, userId)) { it.custom[name] = userId }
    }
    route("/authv4/player/delete") { req ->
        s.session(req)?.let { s.players.remove(it.id); s.ok() } ?: s.fail(401, "unknown session")
    }
    route("/authv4/device/check") { req ->
        s.account(req)?.let { player ->
            player.devices.add(req.optString("did"))
            s.ok(JSONObject().put("devices", JSONArray(player.devices)))
        } ?: s.fail(401, "unknown session")
    }
    route("/authv4/connect") { req ->
        val (type, userId) = req.optString("provider") to req.optString("user_id")
        if (userId.isEmpty() || req.optString("provider_token").isEmpty()) return@route s.fail(400, "no $type account")
        s.bind(s.session(req), s.boundTo(type, userId)) { it.providers[type] = userId }
    }
    route("/authv4/connect/custom") { req ->
        val (name, userId) = s.authKey(req.optString("auth_key")) ?: return@route s.fail(400, "unknown auth key")
        s.bind(s.session(req), s.customBoundTo(name, userId)) { it.custom[name] = userId }
    }
    route("/authv4/disconnect") { req ->
        val player = s.session(req) ?: return@route s.fail(401, "unknown session")
        val (type, userId) = req.optString("provider") to req.optString("user_id")
        val bindings = if (type == "CUSTOM") player.custom else player.providers
        if (!bindings.entries.removeIf { (t, u) -> u == userId && (type == "CUSTOM" || t == type) }) s.fail(400, "$type is not connected")
        else s.ok(JSONObject().put("player", player.toJSON()))
    }
    route("/authv4/select") { req ->
        // The signed-in player takes over the binding the conflict player holds.
        val player = s.session(req) ?: return@route s.fail(401, "unknown session")
        val conflict = s.players[req.optLong("conflict_player_id")] ?: return@route s.fail(400, "unknown conflict player")
        val (type, userId) = req.optString("provider") to req.optString("user_id")
        val from = if (type == "CUSTOM") conflict.custom else conflict.providers
        val to = if (type == "CUSTOM") player.custom else player.providers
        val key = from.entries.firstOrNull { (t, u) -> u == userId && (type == "CUSTOM" || t == type) }?.key
            ?: return@route s.fail(400, "$type is not bound to player ${conflict.id}")
        to[key] = from.remove(key)!!
        s.ok(JSONObject().put("player", player.toJSON()))
    }
    route("/authv4/profile") { req ->
        s.session(req) ?: return@route s.fail(401, "unknown session")
        val ids = req.optJSONArray("player_id_list") ?: JSONArray()
        s.ok(JSONObject().put("players", JSONArray((0 until ids.length()).mapNotNull { s.players[ids.optLong(it)]?.toJSON(false) })))
    }
    route("/authv4/idpuid") { req ->
        s.session(req) ?: return@route s.fail(401, "unknown session")
        val userId = req.optString("user_id")
        s.ok(JSONObject().put("players", JSONObject().apply { s.boundTo(req.optString("provider"), userId)?.let { put(userId, it.id) } }))
    }
    route("/authv4/blacklist") { req ->
        val player = s.session(req) ?: return@route s.fail(401, "unknown session")
        s.ok(JSONObject().put("maintenance", JSONArray().apply { s.blacklist[player.id]?.let { put(it) } }))
    }
    route("/authv4/talkplus/token") { req ->
        s.session(req)?.let { s.ok(JSONObject().put("token", "talkplus-${it.id}-${UUID.randomUUID()}")) } ?: s.fail(401, "unknown session")
    }
    return s
}
