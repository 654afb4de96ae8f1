package com.galvivo.social

/** Property keys of the social module. */
object SocialKeys {
    const val UID = "social.uid"
    const val UID_SESSION_TOKEN = "social.uid_session_token"
}
