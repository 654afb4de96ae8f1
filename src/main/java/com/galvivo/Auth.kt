package com.galvivo

import com.galvivo.standalone.HiveLifecycle

/** Public types of Auth v1 (the calls are on `com.galvivo.auth.AuthImpl`). */
object Auth {
    const val TAG = "Auth"

    /** What ended a maintenance notice: its time ran out, or the user pressed its button. */
    enum class AuthMaintenanceActionType { TIMEOVER, OPEN_URL, EXIT, DONE }

    /**
     * How the user signs in: GUEST (a new guest), AUTO (the stored session), ACCOUNT (the member
     * sign-in screen); SELECT answers a sign-in whose member already plays another user (vid).
     */
    enum class LoginType(val value: String) {
        GUEST("GUEST"), ACCOUNT("ACCOUNT"), AUTO("AUTO"), SELECT("SELECT");

        companion object {
            fun find(value: String?): LoginType? = values().firstOrNull { it.value == value }
        }
    }

    /** The signed-in user: the game's user id (vid), the member id (uid), the device id and the session. */
    class Account() : HiveLifecycle.HiveAccount() {
        constructor(vid: String?, uid: String?, did: String?, accessToken: String?) : this() {
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
        }
    }

    /** What initialize found: the login type the game should use next, and the device id. */
    class AuthInitResult(
        val authorized: Boolean, val loginType: LoginType, val did: String?,
        val isPGSLogin: Boolean, val playerName: String?, val playerId: String?,
    ) {
        override fun toString() = "AuthInitResult(authorized=$authorized, loginType=$loginType, did=$did)"
    }

    /** A maintenance notice from the server. */
    open class AuthMaintenanceInfo(
        val title: String, val message: String, val button: String, val action: AuthMaintenanceActionType,
        val url: String, val remainingTime: Int, val customerButton: String, val customerLink: String,
    ) {
        override fun toString() = "AuthMaintenanceInfo(title=$title, action=$action, url=$url, remainingTime=$remainingTime)"
    }

    fun interface AuthInitializeListener { fun onAuthInitialize(result: ResultAPI, initResult: AuthInitResult?) }
    fun interface AuthLoginListener { fun onAuthLogin(result: ResultAPI, loginType: LoginType?, currentAccount: Account?, usedAccount: Account?) }
    fun interface AuthLogoutListener { fun onAuthLogout(result: ResultAPI) }
    fun interface AuthShowTermsListener { fun onAuthShowTerms(result: ResultAPI) }
    fun interface AuthAdultConfirmListener { fun onAuthAdultConfirm(result: ResultAPI) }
    fun interface AuthMaintenanceListener { fun onAuthMaintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthMaintenanceInfo>?) }
}
