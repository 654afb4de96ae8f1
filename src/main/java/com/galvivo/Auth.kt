package com.galvivo

/** Public types of Auth v1 (the calls are on `com.galvivo.auth.AuthImpl`). */
object Auth {
    const val TAG = "Auth"

    /** What ended a maintenance notice: its time ran out, or the user pressed its button. */
    enum class AuthMaintenanceActionType { TIMEOVER, OPEN_URL, EXIT, DONE }
}
