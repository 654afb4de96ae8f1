/*
 * Names the Property keys under which Auth v4 keeps its state, all with the authv4. prefix, so
 * every reader and writer uses one spelling.
 */
package com.galvivo.authv4

/** Property keys of Auth v4. */
object AuthV4Keys {
    const val AGREEMENT_AGREED_DATA = "authv4.agreement_agreed_data"
    const val AGREEMENT_AGREED_EVER = "authv4.agreement_agreed_ever"
    const val AGREEMENT_IS_SENT = "authv4.agreement_is_sent"
    const val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4.agreement_is_sent_before_login"
    const val AGREEMENT_REVIEW_URL = "authv4.agreement_review_url"
    const val AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement_sent_player_list"
    const val DID = "authv4.did"
    const val HIVE_MEMBER_SESSION = "authv4.hive_member_session"
    const val HIVE_SESSION = "authv4.hive_session"
    /**
     * The serialized PlayerInfo: written after each sign-in, emptied when the player is deleted.
     */
    const val PLAYER_INFO_SERIALIZE = "authv4.player_info_serialize"
}
