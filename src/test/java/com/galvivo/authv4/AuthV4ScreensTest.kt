/*
 * Drives the Auth v4 web screens end to end under Robolectric. Each test calls an AuthV4Impl show
 * or sign-in method, takes the activity the game activity started, and builds it into a
 * HiveUiActivity. It then fetches that activity's loaded page from the PlatformServer, follows a
 * hiveauth link on the page as the web view would, and checks the callback result and the SDK
 * state. The @Before step clears ProviderStandIn accounts, HiveGraph data and the SDK's in-memory
 * state, then waits for setup to succeed. Callbacks arrive on the main looper, so answers are read
 * through await, which idles it.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.provider.ProviderStandIn
import com.galvivo.base.Property
import com.galvivo.social.HiveGraph
import com.galvivo.social.SocialV4Test.PostingWebView
import com.galvivo.social.latestWebView
import com.galvivo.standin.PlatformServer
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class AuthV4ScreensTest : AuthV4TestBase() {
    private val server = PlatformServer().start()
    private lateinit var game: Activity
    /**
     * Collects each (result, player) pair from sign-in callbacks; it is cleared before a call
     * whose answer is awaited with firstOrNull, so an earlier answer is not taken for the new one.
     */
    private val signIns = ArrayList<Pair<ResultAPI, PlayerInfo?>>()

    @Before fun start() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Screens are started from this activity, which screen() reads back through
        // shadowOf(game).nextStartedActivity.
        HiveActivity.recentActivity = game
        ProviderStandIn.accounts.clear()
        HiveGraph.defaultData.clear()
        // Clears isSetup and the in-progress flags an earlier test may have left, so setup runs
        // again from scratch.
        restartSdk()
        var done: ResultAPI? = null
        AuthV4Impl.setup { result, _, _, _ -> done = result }
        assertTrue(await { done }.isSuccess)
    }

    @After fun stop() = server.stop()

    /**
     * Runs every task posted to the main looper, so the host's finish and the SDK callbacks are
     * delivered before the next assertion.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Returns the player of the first answer; the !! fails the test if sign-in answered with no
     * player.
     */
    private fun signIn(type: ProviderType): PlayerInfo {
        signIns.clear()
        AuthV4Impl.signIn(type) { r, p -> signIns += r to p }
        return await { signIns.firstOrNull() }.second!!
    }

    /** The screen a call started: its host, its web view and the page it loaded (fetched as the web view did). */
    private inner class Screen(intent: Intent) {
        /**
         * Setup takes the host through create, start and resume, which shows the dialog holding
         * the web view that latestWebView then finds.
         */
        val host = Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
        val web = latestWebView()
        val url: String = Shadow.extract<PostingWebView>(web).lastLoadedUrl
        /**
         * Non-null only when the SDK opened the page with postUrl rather than loadUrl.
         */
        val post: String? = Shadow.extract<PostingWebView>(web).post
        /**
         * Robolectric's web view loads nothing, so the page is requested here; writing the body
         * with doOutput makes HttpURLConnection send a POST, as the SDK did.
         */
        val page = (URL(url).openConnection() as HttpURLConnection).run {
            post?.let { p -> doOutput = true; outputStream.use { it.write(p.toByteArray()) } }
            inputStream.readBytes().decodeToString()
        }

        /** Follows the page's link starting with [prefix]; the screen closes and its host goes. */
        fun follow(prefix: String) {
            val link = Regex("href=\"(\\Q$prefix\\E[^\"]*)\"").find(page)!!.groupValues[1]
            // True means the SDK's client handled the link itself instead of loading it.
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, link))
            idle()
            assertTrue(host.get().isFinishing)
            // Finishing only marks the activity; the test drives the rest of its lifecycle, and
            // the idle that follows delivers what destroy posts.
            host.pause().stop().destroy()
            idle()
        }
    }

    /**
     * nextStartedActivity is null until a screen starts and consumes the intent it returns, so
     * each call yields the next screen.
     */
    private fun screen() = Screen(await { shadowOf(game).nextStartedActivity })

    @Test fun signInScreenSignsInWithTheChosenProvider() {
        ProviderStandIn.accounts[ProviderType.GOOGLE] = "g-1"
        AuthV4Impl.showSignIn { r, p -> signIns += r to p }
        screen().apply {
            assertEquals(UrlManager.AuthV4Web.signIn, url)
            // The sign-in page is posted JSON whose did is the device id saved in Property.
            assertEquals(Property.INSTANCE.getValue(AuthV4Keys.DID), JSONObject(post!!).getString("did"))
            follow("hiveauth://close")
        }
        // Closing without a choice answers AuthV4CancelDialog.
        assertEquals(Code.AuthV4CancelDialog, await { signIns.firstOrNull() }.first.code)
        signIns.clear()
        // Closed without a choice, it lets the next one open.
        AuthV4Impl.showSignIn { r, p -> signIns += r to p }
        screen().follow("hiveauth://signin?provider=GOOGLE")
        val (result, player) = await { signIns.firstOrNull() }
        assertTrue(result.isSuccess)
        assertEquals("g-1", player!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        assertEquals(player.playerId, AuthV4Impl.getPlayerInfo()?.playerId)
    }

    @Test fun conflictScreenSwitchesToTheChosenPlayer() {
        ProviderStandIn.accounts[ProviderType.GOOGLE] = "g-1"
        val bound = signIn(ProviderType.GOOGLE)
        AuthV4Impl.signOut { }
        // signOut answers asynchronously; await stops only on non-null, so the lambda returns true
        // once the player is gone and no sign operation is running, and null until then.
        await { if (AuthV4Impl.getPlayerInfo() == null && !AuthV4Impl.isInProgressSign) true else null }
        ProviderStandIn.accounts[ProviderType.FACEBOOK] = "f-1"
        val current = signIn(ProviderType.FACEBOOK)
        // Google, linked to this player, turns out bound to the other one.
        var conflict: PlayerInfo? = null
        // The answer is the player Google is already bound to, the conflict that the selection
        // screen below resolves.
        AuthV4Impl.connect(ProviderType.GOOGLE) { _, p -> conflict = p }
        assertEquals(bound.playerId, await { conflict }.playerId)
        signIns.clear()
        AuthV4Impl.showConflictSelection(mapOf("player_id" to current.playerId), mapOf("player_id" to bound.playerId)) { r, p -> signIns += r to p }
        screen().apply {
            // The provider type in the URL comes from the conflicting connect call.
            assertEquals("${UrlManager.AuthV4Web.conflict}?provider_type=GOOGLE", url)
            assertEquals("bs", JSONObject(post!!).getString("view_id"))
            follow("hiveauth://select?player_id=${bound.playerId}")
        }
        val (result, player) = await { signIns.firstOrNull() }
        assertTrue(result.isSuccess)
        assertEquals(bound.playerId, player!!.playerId)
        assertEquals(bound.playerId, AuthV4Impl.getPlayerInfo()?.playerId)
        // Switching players also clears the recorded conflict.
        assertNull(AuthV4Impl.recentConflictPlayerInfo)
    }

    @Test fun eachOtherScreenReportsOnceWhenClosedAndOpensAgain() {
        ProviderStandIn.accounts[ProviderType.HIVE] = "h-1"
        val id = signIn(ProviderType.HIVE).playerId
        val results = ArrayList<ResultAPI>()
        // screen -> the page's URL, a text it shows, the link that closes it
        val screens = listOf<Triple<() -> Unit, Pair<String, String>, String>>(
            Triple({ AuthV4Impl.showProfile(id) { results += it } }, "${UrlManager.AuthV4Web.profile}?target_player_id=$id" to "Signed in to HIVE", "close"),
            Triple({ AuthV4Impl.showInquiry { results += it } }, UrlManager.AuthV4Web.inquiry to "From player $id", "close"),
            Triple({ AuthV4Impl.showMyInquiry { results += it } }, UrlManager.AuthV4Web.myInquiry to "No inquiries of player $id", "close"),
            Triple({ AuthV4Impl.showChatbotInquiry("order 7") { results += it } }, UrlManager.AuthV4Web.chatbot to "About: order 7", "close"),
            Triple({ AuthV4Impl.showTerms { results += it } }, "${server.url}/terms/review" to "Terms of service", "close"),
            Triple({ AuthV4Impl.showAdultConfirm { results += it } }, UrlManager.AuthV4Web.adultConfirm to "I am an adult", "adultconfirm"),
            Triple({ AuthV4Impl.showDeviceManagement { results += it } }, UrlManager.AuthV4Web.devices to "${Property.INSTANCE.getValue(AuthV4Keys.DID)} (this device)", "close"),
        )
        // Each screen opens twice; only the first pass (it == 0) removes the sessions.
        for ((show, page, close) in screens) repeat(2) {
            // First without the HIVE sessions, which the screen then fetches; then with them.
            if (it == 0) listOf(AuthV4Keys.HIVE_SESSION, AuthV4Keys.HIVE_MEMBER_SESSION).forEach { k -> Property.INSTANCE.setValue(k, null) }
            show()
            screen().apply {
                assertEquals(page.first, url)
                // The expected text is the failure message, so a failure names the screen.
                assertTrue(page.second, this.page.contains(page.second))
                follow("hiveauth://$close")
            }
            // single() proves each opening reported exactly once.
            assertTrue(results.single().isSuccess)
            results.clear()
        }
    }

    @Test fun screensInProgressAndClosedWithoutAnAnswer() {
        val terms = ArrayList<ResultAPI>()
        AuthV4Impl.showTerms { terms += it }
        val open = screen()
        AuthV4Impl.showTerms { terms += it }
        // The second call is asserted without await, so the in-progress answer is given
        // synchronously while the first terms screen is still open.
        assertEquals(Code.AuthV4InProgress, terms.single().code)
        AuthV4Impl.showSignIn { r, p -> signIns += r to p }
        val signIn = screen()
        AuthV4Impl.showSignIn { r, p -> signIns += r to p }
        assertEquals(Code.AuthV4InProgress, await { signIns.firstOrNull() }.first.code)
        assertTrue(AuthV4Impl.isInProgressSign)
        signIn.follow("hiveauth://close")
        open.follow("hiveauth://close")
        // The in-progress answer comes first; the open screen's own Success only comes once it is
        // closed.
        assertEquals(listOf(Code.AuthV4InProgress, Code.Success), terms.map { it.code })

        // Adult confirmation is shown to a signed-in guest; closing it with the plain close link
        // answers AuthV4CancelDialog, while its adultconfirm link answers Success.
        signIn(ProviderType.GUEST)
        val adult = ArrayList<ResultAPI>()
        AuthV4Impl.showAdultConfirm { adult += it }
        screen().follow("hiveauth://close")
        assertEquals(Code.AuthV4CancelDialog, adult.single().code)
    }
}
