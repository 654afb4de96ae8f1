/*
 * Builds each server endpoint's address from a base URL that is read again on every access, so
 * setting the system property galvivo.server at run time moves every endpoint. The nested objects
 * group the paths by area: analytics, community, Auth v4 web pages and API, provisioning and
 * promotion. Every property is a getter, never a stored string. trimEnd removes any trailing
 * slashes from the base, so joining it with a path that starts with a slash never gives a double
 * slash.
 */
package com.prilerex.hiveprotocol

object UrlManager {
    /** The platform server's base URL; the system property `galvivo.server` points it elsewhere. */
    val server: String
        get() = System.getProperty("galvivo.server", "https://api.gamestudio.example").trimEnd('/')

    object Analytics {
        val log: String get() = "$server/analytics/log"
    }

    object CommunityWeb {
        /** The default community page. */
        val view: String get() = "$server/community"
    }

    /** The platform's web pages of Auth v4's screens. */
    object AuthV4Web {
        val signIn: String get() = "$server/authv4/web/signin"
        val conflict: String get() = "$server/authv4/web/conflict"
        val profile: String get() = "$server/authv4/web/profile"
        val inquiry: String get() = "$server/authv4/web/inquiry"
        val myInquiry: String get() = "$server/authv4/web/inquiry/my"
        val chatbot: String get() = "$server/authv4/web/chatbot"
        /** The terms page when provisioning gave no review URL. */
        val terms: String get() = "$server/terms"
        val adultConfirm: String get() = "$server/authv4/web/adult"
        val devices: String get() = "$server/authv4/web/devices"
    }

    /**
     * AddDownload, MetadataInitInteraction, GetAgreement and Integration in the provision package
     * post to download, metadata, agreement and integration respectively.
     */
    object Provision {
        val download: String get() = "$server/provision/download"
        val metadata: String get() = "$server/provision/metadata"
        val agreement: String get() = "$server/provision/agreement"
        val integration: String get() = "$server/provision/integration"
        val maintenance: String get() = "$server/provision/maintenance"
    }

    object Promotion {
        val downloadInfo: String get() = "$server/promotion/download"
    }

    /**
     * The JSON API endpoints, as opposed to AuthV4Web's pages; Idp takes idp from here as its
     * request URL, and HiveProtocol.request POSTs to it.
     */
    object AuthV4 {
        val idp: String get() = "$server/authv4/idp"
        val signInGuest: String get() = "$server/authv4/signin/guest"
        val signInPlayer: String get() = "$server/authv4/signin/player"
        val gamerId: String get() = "$server/authv4/gamerid"
        val signInIdp: String get() = "$server/authv4/signin/idp"
        val customGamerId: String get() = "$server/authv4/gamerid/custom"
        val signInCustom: String get() = "$server/authv4/signin/custom"
        val playerDelete: String get() = "$server/authv4/player/delete"
        val deviceCheck: String get() = "$server/authv4/device/check"
        val connect: String get() = "$server/authv4/connect"
        val connectCustom: String get() = "$server/authv4/connect/custom"
        val disconnect: String get() = "$server/authv4/disconnect"
        val selectIdp: String get() = "$server/authv4/select"
        val blacklist: String get() = "$server/authv4/blacklist"
        val profile: String get() = "$server/authv4/profile"
        val session: String get() = "$server/authv4/session"
        val policy: String get() = "$server/authv4/policy"
        val idpUid: String get() = "$server/authv4/idpuid"
        val talkPlusToken: String get() = "$server/authv4/talkplus/token"
        val provisionProfile: String get() = "$server/authv4/profile/upload"
    }
}
