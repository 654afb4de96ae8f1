/*
 * Tests SocialV4Impl.showCommunity under Robolectric, with PostingWebView registered as the
 * WebView shadow so the POST body the SDK sends can be read. The show helper runs the main looper
 * and returns the web view that latestWebView finds in the latest dialog. Each test then checks
 * the URL and body the SDK loaded, acts on the page through the web view's clients, and closes the
 * dialog with its close button, whose answer lands in results. A PlatformServer serves the pages,
 * and @After stops it and clears the player and Configuration.metaData that the tests set.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialV4.ViewType
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.standin.PlatformServer
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.net.URL

/** The web view of the dialog shown last. */
fun latestWebView(): WebView {
    // Depth-first search: the view itself if it is a WebView, otherwise its children in order,
    // returning the first hit; other views give null.
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // The !! fails the test when the latest dialog has no window or holds no web view.
    return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SocialV4Test.PostingWebView::class])
class SocialV4Test {
    /** Robolectric's web view keeps no POST body; this one keeps it. */
    @Implements(WebView::class)
    class PostingWebView : ShadowWebView() {
        /**
         * The last body passed to postUrl, decoded with the platform's default charset; it stays
         * null for pages opened with loadUrl.
         */
        var post: String? = null
        /**
         * The URL is handed on to loadUrl, so lastLoadedUrl is set just as for a plain load.
         */
        @Implementation fun postUrl(url: String, postData: ByteArray) { post = String(postData); loadUrl(url) }
    }

    private val server = PlatformServer().start()
    /**
     * Built and made recentActivity when the test instance is created, so activities the SDK
     * starts, such as the share sheet, can be read from its shadow.
     */
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get().also { HiveActivity.recentActivity = it }
    private val results = ArrayList<ResultAPI>()

    @After fun reset() { server.stop(); AuthV4Impl.playerInfo = null; Configuration.metaData = null }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun show(type: ViewType, url: String?): WebView {
        SocialV4Impl.showCommunity(type, url) { results += it }
        idle()
        return latestWebView()
    }

    private fun close(web: WebView) {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches views by their "close" content description;
        // single() requires exactly one such button.
        web.rootView.findViewsWithText(found, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        idle()
    }

    private fun shadow(web: WebView) = Shadow.extract<PostingWebView>(web)

    @Test fun fullScreenCommunityOpensForASignedInPlayerAndReportsWhenClosed() {
        SocialV4Impl.showCommunity(ViewType.FullScreen, null) { results += it }
        // With no player, the call answers SocialNeedSignIn without any looper idle, so the answer
        // is synchronous.
        assertEquals(ResultAPI.Code.SocialNeedSignIn, results.removeAt(0).code)

        AuthV4Impl.playerInfo = AuthV4.PlayerInfo(42L, "token-42", "did-1")
        val web = show(ViewType.FullScreen, null)
        assertEquals(UrlManager.CommunityWeb.view, shadow(web).lastLoadedUrl)
        assertNull(shadow(web).post) // the loopback host is not white-listed
        assertTrue(results.isEmpty())

        // The page's share link, followed as the web view would, opens the share sheet.
        val page = URL(shadow(web).lastLoadedUrl).readText()
        // Takes the first hivesocial link on the served page.
        val link = Regex("href=\"(hivesocial://[^\"]+)\"").find(page)!!.groupValues[1]
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, link))
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        val share = shadowOf(game).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("HIVE Community\n${server.url}/community", share.getStringExtra(Intent.EXTRA_TEXT))

        close(web)
        assertTrue(results.single().isSuccess())
    }

    @Test fun framedCommunityPostsPlayerDataOnlyToWhiteListedHostsAndPicksPictures() {
        AuthV4Impl.playerInfo = AuthV4.PlayerInfo(7L, "token-7", "did-7")
        // The host has upper-case letters yet still receives the player data, so the host check
        // ignores case.
        val web = show(ViewType.Frame, "https://community.GameStudio.example/board")
        val post = JSONObject(shadow(web).post!!)
        assertEquals(7L, post.getLong("player_id"))
        assertEquals("token-7", post.getString("player_token"))
        assertEquals("com.gamestudio.example.game", post.getString("appid"))

        // A file input of the page: the picker runs on a platform screen and answers the page once.
        val picked = ArrayList<Array<Uri?>?>()
        // The page's file input goes through the chrome client; picked records each answer given
        // to the callback.
        web.webChromeClient!!.onShowFileChooser(web, { picked += it }, null)
        val host = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        val image = Uri.parse("content://media/image/1")
        // The platform screen gets RESULT_OK with the image as the result data and then finishes.
        shadowOf(host.get()).receiveResult(shadowOf(host.get()).nextStartedActivity, Activity.RESULT_OK, Intent().setData(image))
        assertTrue(host.get().isFinishing)
        host.pause().stop().destroy()
        assertArrayEquals(arrayOf<Uri?>(image), picked.single())
        close(web)

        // Neither host gets a body: one only ends with the allowed name without a dot boundary,
        // and the other only starts with it.
        for (url in listOf("https://badgamestudio.example/board", "https://gamestudio.example.other.test/")) {
            val other = show(ViewType.Frame, url)
            assertEquals(url, shadow(other).lastLoadedUrl)
            assertNull(shadow(other).post)
            close(other)
        }

        // The game's manifest meta-data names its own community page.
        shadowOf(game.packageManager).getInternalMutablePackageInfo(game.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("community", "true"); putString("community_url", "https://community.gamestudio.example/own") }
        // An empty URL falls back to the community_url from the manifest meta-data.
        show(ViewType.Frame, "").let { assertEquals("https://community.gamestudio.example/own", shadow(it).lastLoadedUrl); close(it) }
        // Four successes: the first framed page, the two other hosts and the game's own page.
        assertEquals(4, results.count { it.isSuccess() })
        Configuration.metaData = JSONObject().put("community", "0") // the game turned the community page off
        SocialV4Impl.showCommunity(ViewType.Frame, "") { results += it }
        // With the page turned off, an empty URL answers SocialInvalidParam.
        assertEquals(ResultAPI.Code.SocialInvalidParam, results.last().code)
    }
}
