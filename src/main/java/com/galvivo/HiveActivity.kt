package com.galvivo

import android.app.Activity

/**
 * Holds the game's most recent Activity, on which the platform shows its screens and dialogs. The
 * game sets it (`HiveActivity.recentActivity = this`) in its Activity's onCreate.
 */
object HiveActivity {
    private var activity: Activity? = null

    @get:JvmName("recentActivityValue") @set:JvmName("setRecentActivityValue")
    var recentActivity: Activity
        get() = activity ?: throw IllegalStateException("HiveActivity.recentActivity is not set")
        set(value) { activity = value }

    fun getRecentActivity(): Activity = recentActivity
}
