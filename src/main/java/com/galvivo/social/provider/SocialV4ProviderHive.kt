package com.galvivo.social.provider

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.prilerex.hivecore.BuildConfig
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import java.net.URLDecoder
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

/**
 * The init block runs when the object is first accessed, so this provider appears in providerMap
 * only after some code touches SocialV4ProviderHive.
 */
object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {
    init {
        // register provider
        providerMap[providerType] = this
    }

    override fun getServiceName(): String {
        return providerType.name
    }

    override fun showCommunity(
        viewType: SocialV4.ViewType,
        url: String?,
        listener: ShowCommunityListener
    ) {
        val playerInfo = AuthV4Impl.getPlayerInfo()
        // With no player signed in, the caller gets a canceled SocialNeedSignIn result and no view
        // is created.
        if (playerInfo == null) {
            LoggerImpl.d("[SocialV4ProviderHive] PlayerInfo is null. Need signIn")

            listener.onShowCommunity(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialNeedSignIn))
            return
        }

        val activity = HiveActivity.getRecentActivity()
        // An explicit non-empty url wins; null or "" falls back to the configured community URL,
        // which can itself be null.
        val targetUrl = if (url.isNullOrEmpty()) communityUrl else url

        if (targetUrl.isNullOrEmpty()) {
            LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid Url.")
            listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
            return
        }

        val postData = targetUrl.takeIf { isWhiteDomain(it) }?.let {
            val postDataObject = JSONObject().putCI()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                postDataObject.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                postDataObject.put(HiveKeys.KEY_did, did)
                postDataObject.put(HiveKeys.KEY_sdk_version, BuildConfig.SDK_VERSION_NAME)
                postDataObject.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                postDataObject.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                postDataObject.put(HiveKeys.KEY_os, Platform.getPlatform())
                postDataObject.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                postDataObject.put(HiveKeys.KEY_country, Android.getCountry())
                postDataObject.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                postDataObject.put(HiveKeys.KEY_player_id, playerInfo.playerId)
                postDataObject.put(HiveKeys.KEY_player_token, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid post data. ${e.message}")
                listener.onShowCommunity(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam))
                // Because let is inline, this return leaves showCommunity itself, so after the
                // invalid-param result no view is shown.
                return
            }
            postDataObject.toString()
        } ?: ""

        val webViewClient = SocialV4WebViewClient()
        val chromeClient = SocialV4ChromeClient()

        // Both view types share this listener, so the caller is notified once the view closes,
        // with a default-constructed ResultAPI.
        val onClosedListener = object : OnClosedListener {
            override fun onClosed() {
                listener.onShowCommunity(ResultAPI())
            }
        }

        when (viewType) {
            SocialV4.ViewType.FullScreen -> {
                val data = HiveFullscreenViewData(targetUrl, postData, webViewClient, chromeClient)

                HiveUi(activity, data)
                    .addOnClosedListener(onClosedListener)
                    .show()
            }

            SocialV4.ViewType.Frame -> {
                val data = HiveCustomViewBannerData(
                    appearance = HiveCustomViewBanner.ViewAppearance(
                        "#2A84D8",
                        "#000000",
                        "#61676d"
                    ),
                    targetUrl = targetUrl,
                    postData = postData,
                    webViewClient = webViewClient,
                    webChromeClient = chromeClient
                )
                HiveUi(activity, data)
                    .addOnClosedListener(onClosedListener)
                    .show()
            }
        }
    }

    // Only hosts on the allowed domains (or their subdomains) receive the player's post data.
    private fun isWhiteDomain(url: String): Boolean {
        // The host is compared without regard to case: the exact check lowercases it, and the
        // suffix check ignores case. The leading dot in the suffix stops look-alike hosts that
        // merely end in the same letters.
        val whiteDomains = arrayOf("gamestudio.example", "withhive.com")
        try {
            // A URL with no host gives "", which matches no domain, so it is treated as not
            // allowed.
            val host = Uri.parse(url).host ?: ""
            val matchedDomains = whiteDomains.filter {
                host.lowercase(Locale.ROOT) == it || host.endsWith(".$it", true)
            }
            val isWhite = matchedDomains.isNotEmpty()
            LoggerImpl.d(SocialV4Impl.TAG, "isWhiteDomain() isWhiteDomain = $isWhite")
            return isWhite
        } catch (e: Exception) {
            LoggerImpl.d(SocialV4Impl.TAG, "isWhiteDomain(url) Invalid url. e: ${e.message}")
        }
        return false
    }

    /**
     * The value is recomputed from Configuration.metaData on every read, and it is null when there
     * is no metadata at all.
     */
    private val communityUrl: String?
        get() {
            var returnValue: String? = null

            val metaData = Configuration.metaData
            metaData ?: return returnValue

            // The community key changes the result as follows. Absent: use the configured Hive
            // community URL, or UrlManager's default if that is blank. A string such as "TRUE",
            // "true" or "1": use community_url. "FALSE", "false", "0" or any other string: null. A
            // non-string value, such as a JSON boolean true, fails the String cast and also takes
            // the default-URL branch.
            if (metaData.has("community")) {
                try {

                    val communityFlag = metaData.opt("community") as? String
                    LoggerImpl.d("[SocialV4ProviderHive] Community communityFlag ${communityFlag}")

                    communityFlag?.let {
                        returnValue = when (it) {
                            "FALSE", "false", "0" -> {
                                returnValue
                            }

                            "TRUE", "true", "1" -> {
                                // getString throws JSONException when community_url is missing;
                                // the catch below logs it and the getter returns null.
                                metaData.getString("community_url")
                            }

                            else -> {
                                returnValue
                            }
                        }
                    } ?: let {
                        returnValue = Configuration.getHiveCommunityUrl().takeIf { it.isNotBlank() } ?: UrlManager.CommunityWeb.view
                    }
                } catch (e: JSONException) {
                    LoggerImpl.d("[SocialV4ProviderHive] getCommunityUrl exception ${e.message}")
                }
            } else {
                returnValue = Configuration.getHiveCommunityUrl().takeIf { it.isNotBlank() } ?: UrlManager.CommunityWeb.view
            }

            return returnValue
        }

    /**
     * This always returns 0 and never invokes the listener.
     */
    override fun isAuthorized(listener: SocialV4RequestListener): Int = 0

    override fun disconnect() = Unit

    /**
     * This provider always reports itself as connected, and disconnect has nothing to release.
     */
    override fun isConnected(): Boolean = true

    internal class SocialV4ChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri?>?>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            LoggerImpl.i("[SocialV4ChromeClient] Call SocialV4ChromeClient.onShowFileChooser()")
            // Returning true tells the WebView that the app owns this chooser request; the page
            // receives its files only when HivePicture calls back and the result reaches
            // filePathCallback.
            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: Array<Uri?>?) {
                    filePathCallback?.onReceiveValue(result)
                }
            })
            return true
        }
    }

    private class SocialV4WebViewClient : HiveWebViewClient() {

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[${SocialV4WebViewClient.TAG}] schemeEvent: $scheme")

            // Only the scheme hivesocial with host sharesns is consumed here; every other scheme
            // goes to HiveWebViewClient's default handling.
            return if (scheme.scheme == "hivesocial" && scheme.host == "sharesns") {
                LoggerImpl.d("[${SocialV4WebViewClient.TAG}] schemeEvent handle \"sharesns\"")
                var url = ""
                // A missing title becomes "", so the share call always gets a non-null title.
                val title = scheme.parameter["title"] as String? ?: ""
                (scheme.parameter["url"] as String?)?.let {
                    try {
                        url = URLDecoder.decode(it, Charsets.UTF_8.name())
                    }catch (e: Exception){
                        LoggerImpl.d("[${SocialV4WebViewClient.TAG}] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                    }
                } ?: let {
                    LoggerImpl.d("[${SocialV4WebViewClient.TAG}] schemeEvent handle url is null")
                }

                SocialV4Impl.showShare(title, url)

                // Returning true marks the link as handled, so the WebView does not try to load
                // it.
                true
            } else {
                super.schemeEvent(view, scheme)
            }
        }

        companion object {
            private const val TAG = "SocialV4WebViewClient"
        }
    }
}
