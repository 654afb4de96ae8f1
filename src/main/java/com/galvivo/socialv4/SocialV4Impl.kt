package com.galvivo.socialv4

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderAdapter.ShowCommunityListener
import com.galvivo.social.provider.SocialV4ProviderHive
import com.prilerex.hivecore.startActivityCatching

object SocialV4Impl {
    const val TAG = "SocialV4"

    init {
        // Each provider object registers itself in providerMap on first access (its init).
        SocialV4ProviderHive.getServiceName()
    }

    /** Shows the HIVE community page ([url], or the configured one when null or empty); see [SocialV4ProviderHive.showCommunity]. */
    fun showCommunity(viewType: SocialV4.ViewType, url: String?, listener: ShowCommunityListener) {
        LoggerImpl.d(TAG, "showCommunity($viewType, $url)")
        SocialV4ProviderAdapter.providerMap.getValue(SocialV4.ProviderType.HIVE).showCommunity(viewType, url, listener)
    }

    /** Opens the system share sheet with [title] and [url] on the game's Activity. */
    fun showShare(title: String, url: String) {
        LoggerImpl.d(TAG, "showShare($title, $url)")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, listOf(title, url).filter { it.isNotEmpty() }.joinToString("\n"))
        HiveActivity.getRecentActivity().startActivityCatching(Intent.createChooser(send, title))
    }
}
