package com.galvivo.social.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4

/** A social provider: each one puts itself into [providerMap] under its [providerType]. */
abstract class SocialV4ProviderAdapter(val providerType: SocialV4.ProviderType) {
    /** Result of a community screen, reported when the screen closes (or at once on failure). */
    fun interface ShowCommunityListener { fun onShowCommunity(result: ResultAPI) }

    /** Listener of a provider request. */
    interface SocialV4RequestListener

    abstract fun getServiceName(): String
    abstract fun showCommunity(viewType: SocialV4.ViewType, url: String?, listener: ShowCommunityListener)
    abstract fun isAuthorized(listener: SocialV4RequestListener): Int
    abstract fun disconnect()
    abstract fun isConnected(): Boolean

    companion object {
        /** The registered providers by type. */
        internal val providerMap: MutableMap<SocialV4.ProviderType, SocialV4ProviderAdapter> = HashMap()
    }
}
