/*
 * Stand-in for the platform's community web page, which can't be had here: a plain page that greets
 * the player whose data the web view posted (or a guest), with a share link of the `hivesocial://sharesns`
 * scheme the SDK's community web view handles, and a picture input.
 */
package com.galvivo.standin

import java.net.URLEncoder

fun PlatformServer.communityRoutes() {
    route("/community") { request ->
        val player = request.optString("player_id").ifEmpty { "guest" }
        val share = "hivesocial://sharesns?title=" + URLEncoder.encode("HIVE Community", "UTF-8") +
            "&url=" + URLEncoder.encode("$url/community", "UTF-8")
        """<html><body><h1>Community</h1><p>Welcome, player $player</p>
            |<p><a href="$share">Share</a></p><p><input type="file" accept="image/*"></p></body></html>""".trimMargin()
    }
}
