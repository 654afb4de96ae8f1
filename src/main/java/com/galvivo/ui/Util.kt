/*
 * Screen helpers: an orientation check, and a listener that hides the system bars again whenever
 * they come back.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.res.Configuration
import android.view.View

object Util {
    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    fun isPortrait(activity: Activity): Boolean =
        activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    private const val FULLSCREEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

    /** Keeps the game full screen: when the system bars come back, they are hidden again. */
    @Suppress("DEPRECATION")
    fun setOnSystemUiVisibilityChangeListener(view: View) {
        // A visibility value without the FULLSCREEN bit means the bars are showing again.
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) view.systemUiVisibility = FULLSCREEN
        }
    }
}
