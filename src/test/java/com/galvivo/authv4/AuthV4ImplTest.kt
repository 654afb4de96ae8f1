/*
 * Tests AuthV4Impl's setup, sign-in, sign-out, player delete and reset against a PlatformServer
 * whose authV4 part acts as the game server. Each helper starts one call, captures its listener
 * arguments and blocks in the base class's await until they arrive. The tests then compare those
 * answers with the devices, players, agreements and downloads the server recorded. Some calls open
 * a platform screen, such as a required agreement or an exiting maintenance notice. Those calls
 * are started directly, the screen is created and its dialog pressed through pressOnScreen, and
 * only then is the answer awaited.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.provider.ProviderStandIn
import com.galvivo.base.Property
import com.galvivo.standin.PlatformServer
import com.galvivo.ui.HiveUiActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AuthV4ImplTest : AuthV4TestBase() {
    /**
     * Each test instance starts its own server, and stand is its v4 state, which tests both preset
     * and inspect.
     */
    private val server = PlatformServer().start()
    private val stand = server.authV4
    private lateinit var activity: Activity

    @Before fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.recentActivity = activity
        // ProviderStandIn.accounts is shared across tests, so it is emptied before restartSdk. A
        // provider with no entry there answers sign-in with AuthV4ProviderLoginCancel, as the
        // Facebook case below shows.
        ProviderStandIn.accounts.clear()
        restartSdk()
    }

    @After fun stop() = server.stop()

    private fun setup(): List<Any?> {
        var r: List<Any?>? = null
        // The four setup arguments are kept in order (result, auto sign-in flag, DID, provider
        // list), so tests read them by destructuring or by index.
        AuthV4Impl.setup { result, auto, did, providers -> r = listOf(result, auto, did, providers) }
        return await { r }
    }

    private fun signIn(type: ProviderType): Pair<ResultAPI, PlayerInfo?> {
        var r: Pair<ResultAPI, PlayerInfo?>? = null
        AuthV4Impl.signIn(type) { result, player -> r = result to player }
        return await { r }
    }

    private fun signInWithAuthKey(key: String): Pair<ResultAPI, PlayerInfo?> {
        var r: Pair<ResultAPI, PlayerInfo?>? = null
        AuthV4Impl.signInWithAuthKey(key) { result, player -> r = result to player }
        return await { r }
    }

    private fun signOut(delete: Boolean = false): ResultAPI {
        var r: ResultAPI? = null
        // With delete set, playerDelete runs instead of signOut, and the player is also removed on
        // the server.
        if (delete) AuthV4Impl.playerDelete { r = it } else AuthV4Impl.signOut { r = it }
        return await { r }
    }

    /** Creates the screen setup started, then presses [button] of the dialog it shows. */
    private fun pressOnScreen(button: Int = AlertDialog.BUTTON_POSITIVE): HiveUiActivity {
        // The platform screen is started from the test activity, so its Intent is read from that
        // activity's shadow and used to build the HiveUiActivity.
        val intent = await { shadowOf(activity).nextStartedActivity }
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Idling the main looper runs the work the button click posted, before the caller awaits
        // the answer.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    @Test fun setupReportsTheDidAndProvidersTheServerIssued() {
        // The server offers GUEST then FACEBOOK, and setup must report them in the same order.
        stand.idps = listOf("GUEST", "FACEBOOK")
        val (result, auto, did, providers) = setup()
        assertTrue((result as ResultAPI).isSuccess)
        // The first setup has no saved session, so auto sign-in is false.
        assertEquals(false, auto)
        assertEquals(stand.devices.keys.single(), did)
        assertEquals(listOf(ProviderType.GUEST, ProviderType.FACEBOOK), providers)
        // Exactly one download report is expected, naming the package path the server records.
        assertEquals(listOf("com.gamestudio.example.game/"), stand.downloads)
        // A new process keeps its DID and reports its download once.
        restartSdk()
        assertEquals(did, setup()[2])
        assertEquals(1, stand.downloads.size)
    }

    @Test fun aRequiredAgreementOpensItsScreenAndSetupGoesOnAfterConsent() {
        stand.agreements.add(JSONObject().put("type", "terms").put("view_mode", "require").put("version", 3))
        var r: List<Any?>? = null
        // setup is called here rather than through the helper, because its answer only arrives
        // after the agreement screen has been pressed.
        AuthV4Impl.setup { result, auto, did, providers -> r = listOf(result, auto, did, providers) }
        val screen = pressOnScreen()
        val (result, _, did) = await { r }
        assertTrue((result as ResultAPI).isSuccess)
        assertTrue(screen.isFinishing)
        // Consent is recorded on the server under the DID that setup reported.
        assertEquals(setOf("terms"), stand.devices[did]!!.agreed)
        // Accepted once: a later setup shows no screen.
        restartSdk()
        assertTrue((setup()[0] as ResultAPI).isSuccess)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun aMaintenanceExitEndsSetupWithItsDoExitCode() {
        stand.notices["metadata"] = JSONArray().put(stand.notice("Maintenance", "EXIT"))
        var r: List<Any?>? = null
        AuthV4Impl.setup { result, auto, did, providers -> r = listOf(result, auto, did, providers) }
        val screen = pressOnScreen()
        // Only the result's code is compared, together with the other three arguments, which must
        // be false, null and null on this exit.
        assertEquals(listOf(Code.AuthV4MaintenanceActionExit_DoExit, false, null, null), await { r }.let { listOf((it[0] as ResultAPI).code) + it.drop(1) })
        assertTrue(screen.isFinishing)
        // An exit leaves isSetup false, which is what lets the setup below run again.
        assertFalse(AuthV4Impl.isSetup)
        // The ended setup can run again once the notice is gone.
        stand.notices.clear()
        assertTrue((setup()[0] as ResultAPI).isSuccess)
    }

    @Test fun guestSignInThenAutoSignInAfterARestart() {
        setup()
        val (result, player) = signIn(ProviderType.GUEST)
        assertTrue(result.isSuccess)
        assertTrue(stand.players.containsKey(player!!.playerId))
        assertTrue(player.isGuest)
        assertEquals(player.playerId, AuthV4Impl.getPlayerInfo()?.playerId)
        // The server links the DID to the new player, and the later auto sign-in relies on that
        // link.
        assertTrue(stand.players[player.playerId]!!.devices.contains(player.did))
        restartSdk()
        // After a restart, the saved session makes setup report auto sign-in as true, and an AUTO
        // sign-in returns the same player.
        assertEquals(true, setup()[1])
        val (again, same) = signIn(ProviderType.AUTO)
        assertTrue(again.isSuccess)
        assertEquals(player.playerId, same!!.playerId)
    }

    @Test fun providerAndAuthKeySignInsThroughTheirStandIns() {
        setup()
        ProviderStandIn.accounts[ProviderType.GOOGLE] = "g-1"
        val player = signIn(ProviderType.GOOGLE).second!!
        assertEquals("g-1", player.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        assertFalse(player.isGuest)
        signOut()
        // Signing in again with the same Google account finds the player it created before.
        assertEquals(player.playerId, signIn(ProviderType.GOOGLE).second!!.playerId)
        signOut()
        assertEquals(Code.AuthV4ProviderLoginCancel, signIn(ProviderType.FACEBOOK).first.code)
        // An auth key issued for custom provider "studio" and user "u-7" creates a new player
        // carrying that custom provider entry.
        val (result, custom) = signInWithAuthKey(stand.issueAuthKey("studio", "u-7"))
        assertTrue(result.isSuccess)
        assertEquals("u-7", custom!!.customProviderInfoData["studio"]?.providerUserId)
        assertNotEquals(player.playerId, custom.playerId)
    }

    @Test fun signOutPlayerDeleteAndReset() {
        setup()
        signIn(ProviderType.GUEST)
        assertTrue(signOut().isSuccess)
        assertNull(AuthV4Impl.getPlayerInfo())
        // Sign-out also empties the stored player serialization, not just the in-memory player
        // info.
        assertEquals("", Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        val player = signIn(ProviderType.GUEST).second!!
        assertTrue(signOut(delete = true).isSuccess)
        assertFalse(stand.players.containsKey(player.playerId))
        assertNull(AuthV4Impl.getPlayerInfo())
        // After a delete no session is left, so AUTO fails with AuthV4SessionNotExist.
        assertEquals(Code.AuthV4SessionNotExist, signIn(ProviderType.AUTO).first.code)
        signIn(ProviderType.GUEST)
        AuthV4Impl.reset()
        // reset has no listener. The test therefore waits until the player info is gone and no
        // sign operation is running before signing in again.
        await { if (AuthV4Impl.getPlayerInfo() == null && !AuthV4Impl.isInProgressSign) true else null }
        assertTrue(signIn(ProviderType.GUEST).first.isSuccess)
    }

    @Test fun rejections() {
        // Before setup, both sign-in and sign-out fail with AuthV4NotInitialized.
        assertEquals(Code.AuthV4NotInitialized, signIn(ProviderType.GUEST).first.code)
        assertEquals(Code.AuthV4NotInitialized, signOut().code)
        setup()
        assertEquals(Code.AuthV4SessionNotExist, signIn(ProviderType.AUTO).first.code)
        // Deleting needs a signed-in player, so with none it fails with AuthV4NeedSignIn.
        assertEquals(Code.AuthV4NeedSignIn, signOut(delete = true).code)
        // A running sign-in rejects the others and keeps its lock.
        AuthV4Impl.isInProgressSign = true
        assertEquals(Code.AuthV4InProgress, signIn(ProviderType.GUEST).first.code)
        assertEquals(Code.AuthV4InProgress, signOut().code)
        assertTrue(AuthV4Impl.isInProgressSign)
        AuthV4Impl.isInProgressSign = false
        assertTrue(signIn(ProviderType.GUEST).first.isSuccess)
        // Once a player is signed in, both a second sign-in and an auth key sign-in fail with
        // AuthV4SessionExist.
        assertEquals(Code.AuthV4SessionExist, signIn(ProviderType.GUEST).first.code)
        assertEquals(Code.AuthV4SessionExist, signInWithAuthKey("key").first.code)
    }
}
