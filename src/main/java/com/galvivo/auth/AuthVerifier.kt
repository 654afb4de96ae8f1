package com.galvivo.auth

/**
 * The step of initialize after the agreement; it needs nothing more of the device here and lets
 * initialize go on at once. The game's Activity start and stop need nothing of it.
 */
object AuthVerifier {
    fun verifier(callback: AgreementVerifiedCallback) = callback.onVerified()

    fun onActivityStarted() {}

    fun onActivityStoped() {}
}
