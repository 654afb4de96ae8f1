/*
 * Runs four SDK areas in order from onCreate: an analytics ad-watch log, a banner ad that becomes
 * the content view, platform setup followed by a guest sign-in, and a rewarded ad that shows
 * itself once loaded. Each listener only prints what it hears, so the output reads as a trace of
 * the calls. The platform part needs HiveActivity.recentActivity set before AuthV4Impl.setup. The
 * zone ids in the companion are the ones the run registers with the ad server.
 */
package com.galvivo.example

import android.app.Activity
import android.os.Bundle
import com.daldavel.hive.adkit.HIVEAnalyticsLogPlugin
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.authv4.AuthV4Impl
import com.prilatec.sdk.adview.AdViewListener
import com.prilatec.sdk.adview.BaseAdView
import com.prilatec.sdk.reward.BaseReward
import com.prilatec.sdk.reward.RewardListener

/** A game's Activity that calls the SDK as a game would, printing what each call returned. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HIVEAnalyticsLogPlugin.SetAdditionalInfo("""{"stage":1}""")
        // A fresh key is made for this one log and printed, so the output can be matched with the
        // logs the analytics server received.
        val key = HIVEAnalyticsLogPlugin.CreateUniqueSessionKey()
        HIVEAnalyticsLogPlugin.AdLog("show", "example-unit", key, "admob", "main", "", 0.0)
        println("analytics: ad-watch log sent, session key $key")

        val banner = BaseAdView(this)
        banner.setAdInfo(BANNER_ZONE)
        banner.setAdViewListener(object : AdViewListener {
            override fun onLoadAd(networkName: String) = println("banner: loaded from $networkName")
            override fun onClickAd() = println("banner: clicked")
            override fun onFailedAd() = println("banner: failed")
        })
        // The banner is set as the content view before onceLoad, so it is already attached when
        // its load starts.
        setContentView(banner)
        banner.onceLoad()

        // This must come before setup, because HiveActivity throws IllegalStateException while no
        // Activity is set.
        HiveActivity.recentActivity = this
        AuthV4Impl.setup { result, isAutoSignIn, did, providers ->
            println("platform setup: $result, auto sign-in $isAutoSignIn, DID $did, providers $providers")
            // Guest sign-in starts only inside the setup callback and only when setup succeeded,
            // so it never runs ahead of setup.
            if (result.isSuccess) AuthV4Impl.signIn(AuthV4.ProviderType.GUEST) { signIn, player ->
                println("guest sign-in: $signIn, player ${player?.playerId}")
            }
        }

        val reward = BaseReward(this)
        reward.setAdInfo(REWARD_ZONE)
        reward.setRewardListener(object : RewardListener {
            // show() is called from the load callback, so it never runs before a load has
            // succeeded.
            override fun onLoadAd(zoneId: String) = println("reward: loaded").also { reward.show() }
            override fun onShowAd(zoneId: String) = println("reward: shown")
            override fun onCompleteAd(zoneId: String) = println("reward: earned")
            // Open and click events are ignored, while each of the other reward events prints one
            // line.
            override fun onOpenAd(zoneId: String) {}
            override fun onCloseAd(zoneId: String) = println("reward: closed")
            override fun onClickAd(zoneId: String) {}
            override fun onSkippedAd(zoneId: String) = println("reward: skipped")
            override fun onFailedAd(zoneId: String) = println("reward: failed")
        })
        reward.load()
    }

    /**
     * ExampleRun registers zones under these same names, so each ad's load finds its entries.
     */
    companion object {
        const val BANNER_ZONE = "demo-banner"
        const val REWARD_ZONE = "demo-reward"
    }
}
