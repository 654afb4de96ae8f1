/*
 * Shows a web page in a dialog over the activity and reports when that dialog goes away. The
 * dialog is either full screen with a corner close button or inset inside a coloured frame. show
 * builds the WebView and dialog on the UI thread, keeps the dialog so close can dismiss it, and
 * only then starts loading the page. The dismiss listener destroys the WebView and calls each
 * listener added through addOnClosedListener.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.HiveViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner

/**
 * A web screen on [activity]: full-screen or framed, as [data] says. It loads the target URL (a POST
 * of the post data when there is any, else a GET) and tells its closed listeners when the user closes
 * it (its close button or the back key).
 */
class HiveUi(private val activity: Activity, private val data: HiveViewData) {
    /**
     * Read when the dialog is dismissed, so a listener added after show but before closing is
     * still called. Adding the same listener twice calls it twice.
     */
    private val closedListeners = ArrayList<OnClosedListener>()
    /**
     * Null until show has run on the UI thread, so an earlier close does nothing. A second show
     * replaces it, and close then reaches only the newest dialog.
     */
    private var dialog: Dialog? = null

    fun addOnClosedListener(listener: OnClosedListener): HiveUi {
        closedListeners.add(listener)
        return this
    }

    /** Closes the screen as its close button does. */
    fun close() = activity.runOnUiThread { dialog?.dismiss() }

    fun show() = activity.runOnUiThread {
        LoggerImpl.d("[HiveUi] show ${data::class.java.simpleName}: ${data.targetUrl}")
        val webView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = data.webViewClient
            webChromeClient = data.webChromeClient
        }
        // The when has no else: sealed HiveViewData has just these two subclasses, so dialog is
        // assigned on every path.
        val dialog: Dialog
        when (data) {
            is HiveFullscreenViewData -> {
                dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                // 40 dp in pixels; on a screen of density 3 this is a 120 px square.
                val size = HiveCustomViewBanner.dp(activity, 40)
                dialog.setContentView(FrameLayout(activity).apply {
                    addView(webView, MATCH_PARENT, MATCH_PARENT)
                    addView(HiveCustomViewBanner.closeButton(activity, Color.DKGRAY) { dialog.dismiss() },
                        FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
                })
            }
            is HiveCustomViewBannerData -> {
                dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
                // Inset on a translucent theme, so the activity stays visible around the frame.
                val margin = HiveCustomViewBanner.dp(activity, 24)
                dialog.setContentView(FrameLayout(activity).apply {
                    setPadding(margin, margin, margin, margin)
                    addView(HiveCustomViewBanner(activity, data.appearance, webView) { dialog.dismiss() }, MATCH_PARENT, MATCH_PARENT)
                })
            }
        }
        // Every dismissal passes through here, whether it comes from the close button, close() or
        // the back key.
        dialog.setOnDismissListener {
            webView.destroy()
            closedListeners.forEach { it.onClosed() }
        }
        dialog.show()
        this.dialog = dialog
        // An empty postData means a plain GET. Otherwise the string goes as a POST body, encoded
        // by toByteArray as UTF-8.
        if (data.postData.isEmpty()) webView.loadUrl(data.targetUrl) else webView.postUrl(data.targetUrl, data.postData.toByteArray())
    }
}
