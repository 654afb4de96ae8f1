package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.galvivo.ui.common.view.HiveCustomViewBanner

/** What a web screen of [com.galvivo.ui.common.HiveUi] loads: [targetUrl], POSTing [postData] unless it is empty. */
sealed class HiveViewData(
    val targetUrl: String,
    val postData: String,
    val webViewClient: WebViewClient,
    val webChromeClient: WebChromeClient,
)

/** A web page over the whole screen. */
class HiveFullscreenViewData(targetUrl: String, postData: String, webViewClient: WebViewClient, webChromeClient: WebChromeClient) :
    HiveViewData(targetUrl, postData, webViewClient, webChromeClient)

/** A web page in a frame of the given [appearance]. */
class HiveCustomViewBannerData(
    val appearance: HiveCustomViewBanner.ViewAppearance,
    targetUrl: String,
    postData: String,
    webViewClient: WebViewClient,
    webChromeClient: WebChromeClient,
) : HiveViewData(targetUrl, postData, webViewClient, webChromeClient)

/** Told when a web screen closes. */
fun interface OnClosedListener { fun onClosed() }
