package com.galvivo.standalone

/**
 * The platform's sign-in state as other modules see it: the current account and whether one is
 * signed in, updated by Auth v1 and v4 as they set up, sign in and out.
 */
object HiveLifecycle {
    /** False when the game runs with SDK v1 (`initializeV1`); true otherwise. */
    var isStandAlone: Boolean = true

    @JvmField var account: HiveAccount = HiveAccount()
    fun getAccount(): HiveAccount = account
    fun setAccount(account: HiveAccount) { this.account = account }

    var isSdkV1: Boolean = false
        private set
    var isSignedIn: Boolean = false
        private set

    fun onInitializeFinished(providers: List<Any?>, did: String?, isSdkV1: Boolean) {
        this.isSdkV1 = isSdkV1
    }

    fun onSetupFinished(providers: List<Any?>, account: HiveAccount, did: String?) {
        this.isSdkV1 = false
        this.account = account
    }

    fun onSignIn(account: HiveAccount) {
        this.account = account
        isSignedIn = true
    }

    fun onSignOut() {
        account = HiveAccount()
        isSignedIn = false
    }

    open class HiveAccount() {
        var vid: String? = null
        var uid: String? = null
        var did: String? = null
        var accessToken: String? = null
        var uidSession: String? = null
        var vidType: String? = null

        override fun toString() = "HiveAccount(vidType=$vidType, vid=$vid, uid=$uid, did=$did)"
    }
}
