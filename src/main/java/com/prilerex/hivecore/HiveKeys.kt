/*
 * Holds JSON field names as constants, so requests and stored records share one spelling per key;
 * each constant's value is its own name after the KEY_ prefix.
 */
package com.prilerex.hivecore

/** JSON keys of the platform's requests and stored records. */
object HiveKeys {
    /**
     * The string is what appears on the wire and in stored records, so changing a value renames
     * the field there, while renaming a constant changes only the code.
     */
    const val KEY_agreement = "agreement"
    const val KEY_app_version = "app_version"
    const val KEY_appid = "appid"
    const val KEY_authorization = "authorization"
    const val KEY_country = "country"
    const val KEY_data = "data"
    const val KEY_device_model = "device_model"
    const val KEY_did = "did"
    const val KEY_game_language = "game_language"
    const val KEY_is_ingame = "is_ingame"
    const val KEY_language = "language"
    const val KEY_mdn = "mdn"
    const val KEY_os = "os"
    const val KEY_os_api_level = "os_api_level"
    const val KEY_os_version = "os_version"
    const val KEY_player_id = "player_id"
    const val KEY_player_token = "player_token"
    const val KEY_scheme = "scheme"
    const val KEY_sdk_version = "sdk_version"
    const val KEY_session_key = "session_key"
    const val KEY_type = "type"
    const val KEY_user_id = "user_id"
    const val KEY_view_id = "view_id"
}
