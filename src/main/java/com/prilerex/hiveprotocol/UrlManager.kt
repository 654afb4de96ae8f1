package com.prilerex.hiveprotocol

object UrlManager {
    /** The platform server's base URL; the system property `galvivo.server` points it elsewhere. */
    val server: String
        get() = System.getProperty("galvivo.server", "https://api.gamestudio.example").trimEnd('/')

    object Analytics {
        val log: String get() = "$server/analytics/log"
    }
}
