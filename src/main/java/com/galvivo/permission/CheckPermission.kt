package com.galvivo.permission

/** Which permissions the platform asks for on its own. */
object CheckPermission {
    /** Whether the platform also asks for the storage permission (off unless the game turns it on). */
    var isEnableRequestStoragePermission = false
        private set

    fun setEnableRequestStoragePermission() { isEnableRequestStoragePermission = true }
}
