package com.galvivo

/** Helpers of the platform for the game, such as asking the user for Android permissions. */
object PlatformHelper {
    fun interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }
}
