/*
 * Stand-in for the outside sign-in providers (Google, Facebook) that Auth v4 reaches through
 * AuthV4ProviderAdapter, which can't be had here. The account signed in to a provider on this
 * device is the one the caller gives in `ProviderStandIn.accounts`; with none, the login is
 * canceled. A login issues a fresh provider token for that account.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ProviderStandIn {
    /** The account signed in to each provider on this device. */
    val accounts = ConcurrentHashMap<ProviderType, String>()
}

open class StandInProvider(type: ProviderType) : AuthV4ProviderAdapter(type) {
    override fun login(listener: ProviderLoginListener) {
        val account = ProviderStandIn.accounts[providerType]
            ?: return listener.onLogged(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4ProviderLoginCancel, "no $providerType account"), null)
        userId = account
        accessToken = "$providerType-${UUID.randomUUID()}"
        listener.onLogged(ResultAPI(), ProviderInfo(providerType, account))
    }

    override fun logout(listener: ProviderLogoutListener) {
        userId = null
        accessToken = null
        listener.onLogout(ResultAPI())
    }
}

class AuthV4ProviderGoogle : StandInProvider(ProviderType.GOOGLE) {
    /** Google's reCAPTCHA answers a token for the device's guest sign-in. */
    override fun executeRecaptcha(callback: (ResultAPI, String?) -> Unit) = callback(ResultAPI(), "recaptcha-${UUID.randomUUID()}")
}

class AuthV4ProviderFacebook : StandInProvider(ProviderType.FACEBOOK)
