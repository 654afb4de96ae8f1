package com.galvivo.example

import android.app.Activity
import android.os.Bundle
import com.daldavel.hive.adkit.HIVEAnalyticsLogPlugin
import com.prilatec.sdk.adview.AdViewListener
import com.prilatec.sdk.adview.BaseAdView

/** A game's Activity that calls the SDK as a game would, printing what each call returned. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HIVEAnalyticsLogPlugin.SetAdditionalInfo("""{"stage":1}""")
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
        setContentView(banner)
        banner.onceLoad()
    }

    companion object {
        const val BANNER_ZONE = "demo-banner"
    }
}
