package com.galvivo.auth

/**
 * The step of initialize after the agreement; it needs nothing more of the device here and lets
 * initialize go on at once. Follows whether the game's Activity is started.
 */
object AuthVerifier {
    @Volatile var isActivityStarted = false
        private set

    fun verifier(callback: AgreementVerifiedCallback) = callback.onVerified()

    fun onActivityStarted() { isActivityStarted = true }

    fun onActivityStoped() { isActivityStarted = false }
}
