/*
 * Names the property keys under which Auth v1 keeps its state, each with the "auth." prefix.
 * AuthNetwork reads them through Property.INSTANCE when it builds each request body.
 */
package com.galvivo.auth

/** Property keys of Auth v1 (the `*_VALUE_*` names are stored values). */
object AuthKeys {
    /**
     * Guest and account have separate vid and session keys, and sessionBody in AuthNetwork sends
     * both pairs together.
     */
    const val ACCOUNT_SESSION_KEY = "auth.account_session_key"
    const val ACCOUNT_VID = "auth.account_vid"
    const val ACCOUNT_VID_TYPE = "auth.account_vid_type"
    const val AGREEMENT_AGREED_EVER = "auth.agreement_agreed_ever"
    const val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"
    const val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_scheme_data"
    const val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    const val AGREEMENT_LOG_PROPERTY = "auth.agreement_log"
    /**
     * Unlike the keys around them, the *_VALUE_* constants are stored values and carry no auth.
     * prefix.
     */
    const val AGREEMENT_LOG_VALUE_SENDING = "sending"
    const val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    const val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    const val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    const val AGREEMENT_REVIEW_URL = "auth.agreement_review_url"
    const val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"
    const val AGREEMENT_VERSION = "auth.agreement_version"
    /**
     * deviceBody reads this key, so every AuthNetwork request carries the stored DID, or an empty
     * string when none is stored.
     */
    const val DID = "auth.did"
    const val GUEST_SESSION_KEY = "auth.guest_session_key"
    const val GUEST_VID = "auth.guest_vid"
    const val GUEST_VID_TYPE = "auth.guest_vid_type"
    const val IS_AUTHORIZED = "auth.is_authorized"
}
