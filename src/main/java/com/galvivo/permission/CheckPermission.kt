package com.galvivo.permission

/** Which permissions the platform asks for on its own. */
object CheckPermission {
    /** The platform asks for no storage permission of its own, so there is nothing to turn on. */
    fun setEnableRequestStoragePermission() {}
}
