package com.galvivo.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.startActivityCatching

/** The platform's web view client: pages load http(s) links themselves; any other scheme goes to [schemeEvent]. */
open class HiveWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = onLink(view, request.url.toString())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = onLink(view, url)

    private fun onLink(view: WebView, url: String): Boolean {
        val scheme = Scheme(url)
        return if (scheme.scheme.equals("http", true) || scheme.scheme.equals("https", true)) false else schemeEvent(view, scheme)
    }

    /** A link of a non-http scheme; true when handled. By default the system opens it (e.g. `market:`, `mailto:`). */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        LoggerImpl.d("[HiveWebViewClient] schemeEvent: $scheme")
        view.context.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)))
        return true
    }
}
