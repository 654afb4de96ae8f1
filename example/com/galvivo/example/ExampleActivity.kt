package com.galvivo.example

import android.app.Activity
import android.os.Bundle
import com.daldavel.hive.adkit.HIVEAnalyticsLogPlugin

/** A game's Activity that calls the SDK as a game would, printing what each call returned. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HIVEAnalyticsLogPlugin.SetAdditionalInfo("""{"stage":1}""")
        val key = HIVEAnalyticsLogPlugin.CreateUniqueSessionKey()
        HIVEAnalyticsLogPlugin.AdLog("show", "example-unit", key, "admob", "main", "", 0.0)
        println("analytics: ad-watch log sent, session key $key")
    }
}
