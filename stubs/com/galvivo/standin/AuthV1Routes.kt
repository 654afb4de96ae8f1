/*
 * Stand-in for the platform server's Auth v1 endpoints (and the member profile of its social
 * service), which can't be had here: guest users (vid + session), members (uid) bound to a user,
 * the agreement policy per country, agreement logs and maintenance notices, all in memory. The web
 * pages (agreement, SMS consent, terms, member sign-in, user selection, adult confirmation,
 * repayment) are plain HTML whose `hive:` links hand the answer back to the SDK's web screens.
 */
package com.galvivo.standin

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Base64
import java.util.Calendar
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The Auth v1 state of one stand-in server. */
class AuthV1State {
    /** Countries whose users must accept the agreement, and the agreement's current version. */
    val agreementCountries: MutableSet<String> = mutableSetOf("KR")
    @Volatile var agreementVersion = 1
    /** Countries whose users are asked for the SMS notice consent (the "ex" agreement). */
    val smsCountries: MutableSet<String> = mutableSetOf()
    /** Maintenance notices given out (`title`, `message`, `button`, `action`, `url`, …). */
    val notices = CopyOnWriteArrayList<JSONObject>()
    /** Install referrers and agreement logs received. */
    val referrers = CopyOnWriteArrayList<JSONObject>()
    val agreementLogs = CopyOnWriteArrayList<JSONObject>()
    /** Users who were refunded a purchase: their sign-in leads to the repayment page. */
    val refunded: MutableSet<String> = ConcurrentHashMap.newKeySet()

    class User(val vid: String, var session: String, var uid: String? = null)
    class Member(val uid: String, val name: String, var session: String, var vid: String? = null)
    val users = ConcurrentHashMap<String, User>()
    val members = ConcurrentHashMap<String, Member>()
    internal val ids = AtomicInteger()
}

private val states = WeakHashMap<PlatformServer, AuthV1State>()

val PlatformServer.authV1: AuthV1State get() = synchronized(states) { states.getValue(this) }

private fun ok() = JSONObject().put("result_code", 0)
private fun fail(code: Int, msg: String) = JSONObject().put("result_code", code).put("result_msg", msg)
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
private fun b64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())
private fun link(host: String, params: Map<String, Any?>) = "hive://$host?" + params.entries.joinToString("&") { "${it.key}=${enc("${it.value ?: ""}")}" }
private fun page(title: String, body: String) = "<html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>"
private fun a(href: String, text: String) = "<p><a href=\"$href\">$text</a></p>"
private fun form(action: String, hidden: JSONObject, keys: List<String>, input: String) = "<form action=\"$action\" method=\"get\">" +
    keys.joinToString("") { "<input type=\"hidden\" name=\"$it\" value=\"${hidden.optString(it)}\"/>" } +
    "<input name=\"$input\"/><input type=\"submit\"/></form>"

fun PlatformServer.authV1Routes() {
    val s = AuthV1State()
    synchronized(states) { states[this] = s }
    fun newId(prefix: String) = "$prefix${s.ids.incrementAndGet()}"
    fun session() = UUID.randomUUID().toString()
    /** The device's user, when the request's guest vid and session match. */
    fun userOf(r: JSONObject) = s.users[r.optString("guest_vid")]?.takeIf { it.session == r.optString("guest_session") }
    fun memberOf(uid: String, session: String) = s.members.values.firstOrNull { it.uid == uid && it.session == session }
    fun signedIn(u: AuthV1State.User, type: String): Map<String, Any?> {
        val m = u.uid?.let { uid -> s.members.values.firstOrNull { it.uid == uid } }
        return mapOf("login_type" to type, "vid" to u.vid, "vid_type" to if (m != null) "account" else "guest", "session_key" to u.session,
            "uid" to m?.uid, "uid_session" to m?.session, "refund" to (u.vid in s.refunded))
    }
    fun JSONObject.putAll(map: Map<String, Any?>) = apply { map.forEach { (k, v) -> if (v != null) put(k, v) } }

    route("/auth/v1/referrer") { s.referrers.add(it); ok() }
    route("/auth/v1/whitelist") { ok().put("domains", JSONArray().put(java.net.URI(url).host)) }
    route("/auth/v1/agreement") { r ->
        val country = r.optString("country")
        val required = country.uppercase() in s.agreementCountries
        val sms = country.uppercase() in s.smsCountries
        val agreed = s.agreementLogs.lastOrNull { it.optString("did") == r.optString("did") && r.optString("did").isNotEmpty() }
        ok().put("agreement_show", if (required) 1 else 0).put("agreement_ex_show", if (sms) 1 else 0).put("agreement_version", s.agreementVersion)
            .put("agreement_url", if (required) "$url/auth/v1/agreement/page?country=${enc(country)}" else "")
            .put("agreement_ex_url", if (sms) "$url/auth/v1/agreement/ex/page?country=${enc(country)}" else "")
            .put("agreement_review_url", "$url/auth/v1/terms/page?country=${enc(country)}")
            .put("agreement_scheme", if (required) "" else agreed?.optString("scheme") ?: "").put("type", "terms").put("country", country)
    }
    route("/auth/v1/agreement/page") {
        fun agree(push: Boolean) = link("agreement", mapOf("agreement" to b64("""{"item":{"push":$push,"night_push":false}}""")))
        page("Terms of service (${it.optString("country")}, version ${s.agreementVersion})",
            a(agree(true), "Agree (with push notices)") + a(agree(false), "Agree (no push notices)"))
    }
    route("/auth/v1/agreement/ex/page") {
        // the SDK URL-decodes the consent once more after reading the link's query
        page("SMS notices (${it.optString("country")})", a(link("agreement", mapOf("agreement_ex" to enc(b64("""{"sms":1}""")))), "Agree to SMS notices"))
    }
    route("/auth/v1/agreement/log") { s.agreementLogs.add(it); ok() }
    route("/auth/v1/terms/page") { page("Terms of service (${it.optString("country")})", a("hive://close", "Close")) }
    route("/auth/v1/prelogin") { r ->
        ok().put("did", r.optString("did").ifEmpty { newId("did-") })
    }
    route("/auth/v1/guest") { r ->
        if (r.optString("guest_vid").isEmpty()) {
            val u = AuthV1State.User(newId("v"), session()).also { s.users[it.vid] = it }
            ok().putAll(signedIn(u, "GUEST"))
        } else userOf(r)?.let { ok().putAll(signedIn(it, "AUTO")) } ?: fail(401, "invalid guest session")
    }
    route("/auth/v1/account/page") {
        page("Sign in", form("/auth/v1/account/signin", it, listOf("did", "guest_vid", "guest_session"), "name"))
    }
    route("/auth/v1/account/signin") { r ->
        val name = r.optString("name").ifEmpty { "player" }
        val m = s.members.getOrPut(name) { AuthV1State.Member(newId("u"), name, session()) }.apply { session = session() }
        val guest = userOf(r)
        val answer = when {
            m.vid == null -> {
                val u = guest ?: AuthV1State.User(newId("v"), session()).also { s.users[it.vid] = it }
                u.uid = m.uid
                m.vid = u.vid
                signedIn(u, "ACCOUNT")
            }
            guest != null && guest.vid != m.vid && guest.uid == null -> mapOf("login_type" to "SELECT", "select_url" to "$url/auth/v1/select/page",
                "vid" to guest.vid, "used_vid" to m.vid, "uid" to m.uid, "uid_session" to m.session)
            else -> signedIn(s.users.getValue(m.vid!!), "ACCOUNT")
        }
        page("Signed in as $name", a(link("login", answer), "Continue"))
    }
    route("/auth/v1/select/page") {
        page("Which user do you play, ${it.optString("name")}?",
            a(link("select", mapOf("vid" to it.optString("current_vid"))), "This device's user ${it.optString("current_vid")}") +
                a(link("select", mapOf("vid" to it.optString("used_vid"))), "Your member's user ${it.optString("used_vid")}"))
    }
    route("/auth/v1/update") { r ->
        val m = memberOf(r.optString("uid"), r.optString("uid_session")) ?: return@route fail(401, "invalid member session")
        val selected = r.optString("select_vid")
        val u = when (selected) {
            m.vid -> s.users.getValue(selected)
            userOf(r)?.vid -> userOf(r)!!
            else -> return@route fail(400, "not a user to select: $selected")
        }
        s.users.values.filter { it.uid == m.uid }.forEach { it.uid = null }
        u.uid = m.uid
        m.vid = u.vid
        ok().putAll(signedIn(u, "ACCOUNT"))
    }
    route("/social/v1/profile") { r ->
        memberOf(r.optString("uid"), r.optString("uid_session"))?.let { ok().put("profile", JSONObject().put("uid", it.uid).put("name", it.name)) }
            ?: fail(401, "invalid member session")
    }
    route("/auth/v1/logout") { r ->
        val u = userOf(r) ?: return@route fail(401, "invalid session")
        u.session = session()
        s.members.values.filter { it.uid == u.uid }.forEach { it.session = session() }
        ok()
    }
    route("/auth/v1/signout") { r ->
        val u = userOf(r) ?: return@route fail(401, "invalid session")
        u.session = session()
        // A guest no member plays is gone with its device.
        if (u.uid == null) s.users.remove(u.vid)
        ok()
    }
    route("/auth/v1/adult/page") { page("Adult confirmation", form("/auth/v1/adult/confirm", it, listOf("guest_vid", "guest_session"), "birth_year")) }
    route("/auth/v1/adult/confirm") { r ->
        val age = Calendar.getInstance().get(Calendar.YEAR) - r.optInt("birth_year", Int.MAX_VALUE)
        val confirmed = userOf(r) != null && age >= 19
        page("Adult confirmation", a(link("adult", mapOf("confirmed" to if (confirmed) 1 else 0)), "Continue"))
    }
    route("/auth/v1/repayment/page") { page("Repayment of ${it.optString("guest_vid")}", a("hive://close", "Close")) }
    route("/auth/v1/notice") { ok().put("notices", JSONArray(s.notices)) }
}
