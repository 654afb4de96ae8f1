/*
 * Tests AuthV4Impl's calls made after sign-in against a PlatformServer whose authV4 part holds
 * players, their providers, custom accounts, blacklist entries and notices. The generic answer
 * helper turns each listener call into a return value. Each wrapper passes a done function that
 * stores the listener arguments, and await polls until they are set. Tests change provider links,
 * conflicts or notices on the server or in ProviderStandIn, then compare the SDK's answers and its
 * current player info with the server's records. The rejections test walks the error codes in
 * stages: before setup, before sign-in, after sign-in, and while a sign operation holds the lock.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Looper
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.ProviderStandIn
import com.galvivo.base.Property
import com.galvivo.standin.PlatformServer
import com.prilerex.hivecore.Configuration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Linking, conflicts, profiles, provider checks, notices and the device screen (its page: AuthV4ScreensTest). */
@RunWith(RobolectricTestRunner::class)
class AuthV4LinkTest : AuthV4TestBase() {
    /**
     * Each test instance starts its own server, and stand is the v4 part that tests both preset
     * and inspect.
     */
    private val server = PlatformServer().start()
    private val stand = server.authV4
    private lateinit var activity: Activity

    @Before fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.recentActivity = activity
        ProviderStandIn.accounts.clear()
        // ProviderStandIn.accounts is cleared and the provider adapters are logged out, with an
        // empty callback, before restartSdk. This keeps provider accounts and sessions from
        // carrying over between tests, and the Facebook friends rejection below depends on it.
        AuthV4ProviderAdapter.allLogout { }
        restartSdk()
    }

    @After fun stop() = server.stop()

    /**
     * call receives a done function that records the one value it is given, and await returns that
     * value once set. An answer of null would make the test fail after await's time limit.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var r: T? = null
        call { r = it }
        return await { r }
    }

    private fun setup() = answer<ResultAPI> { done -> AuthV4Impl.setup { r, _, _, _ -> done(r) } }
    private fun signIn(type: ProviderType) = answer<Pair<ResultAPI, PlayerInfo?>> { done -> AuthV4Impl.signIn(type) { r, p -> done(r to p) } }
    private fun signInWithAuthKey(key: String) = answer<Pair<ResultAPI, PlayerInfo?>> { done -> AuthV4Impl.signInWithAuthKey(key) { r, p -> done(r to p) } }
    private fun signOut() = answer<ResultAPI> { done -> AuthV4Impl.signOut { done(it) } }
    private fun connect(type: ProviderType?) = answer<Pair<ResultAPI, PlayerInfo?>> { done -> AuthV4Impl.connect(type) { r, p -> done(r to p) } }
    private fun connectWithAuthKey(key: String) = answer<Pair<ResultAPI, PlayerInfo?>> { done -> AuthV4Impl.connectWithAuthKey(key) { r, p -> done(r to p) } }
    private fun disconnect(type: ProviderType) = answer<ResultAPI> { done -> AuthV4Impl.disconnect(type) { done(it) } }
    private fun disconnect(name: String) = answer<ResultAPI> { done -> AuthV4Impl.disconnect(name) { done(it) } }
    private fun selectConflict(id: Long) = answer<Pair<ResultAPI, PlayerInfo?>> { done -> AuthV4Impl.selectConflict(id) { r, p -> done(r to p) } }
    private fun resolveConflict() = answer<ResultAPI> { done -> AuthV4Impl.resolveConflict { done(it) } }
    private fun getProfile(ids: ArrayList<Long>?) = answer<Pair<ResultAPI, ArrayList<PlayerInfo>?>> { done -> AuthV4Impl.getProfile(ids) { r, l -> done(r to l) } }
    private fun checkProvider(type: ProviderType?) = answer<Pair<ResultAPI, ProviderInfo?>> { done -> AuthV4Impl.checkProvider(type) { r, i -> done(r to i) } }
    /**
     * The middle listener argument is dropped. Only the result and the map from provider user id
     * to player id are kept.
     */
    private fun friends(type: ProviderType) = answer<Pair<ResultAPI, Map<String, Long>?>> { done -> AuthV4Impl.getProviderFriendsList(type) { r, _, m -> done(r to m) } }
    /**
     * blacklist selects checkBlacklist and otherwise checkMaintenance. show is passed through, and
     * the tests below check that it controls whether a popup appears.
     */
    private fun notices(blacklist: Boolean, show: Boolean) = answer<Pair<ResultAPI, ArrayList<AuthV4MaintenanceInfo>?>> { done ->
        if (blacklist) AuthV4Impl.checkBlacklist(show) { r, l -> done(r to l) } else AuthV4Impl.checkMaintenance(show) { r, l -> done(r to l) }
    }
    private fun talkPlusToken() = answer<Pair<ResultAPI, String>> { done -> AuthV4Impl.getHiveTalkPlusLoginToken { r, t -> done(r to t) } }
    /**
     * Returns the title of the latest alert dialog shown, or null if none has been shown yet.
     */
    private fun popupTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() }

    @Test fun connectBindsAFreeProviderAndDisconnectRemovesIt() {
        setup()
        val guest = signIn(ProviderType.GUEST).second!!
        ProviderStandIn.accounts[ProviderType.GOOGLE] = "g-1"
        // A connect without a conflict succeeds and answers no player.
        assertEquals(true to null, connect(ProviderType.GOOGLE).let { it.first.isSuccess to it.second })
        assertEquals("g-1", AuthV4Impl.getPlayerInfo()!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        // The server now links the Google user id to the guest player under the key "GOOGLE".
        assertEquals("g-1", stand.players[guest.playerId]!!.providers["GOOGLE"])
        assertTrue(connectWithAuthKey(stand.issueAuthKey("studio", "u-1")).first.isSuccess)
        assertEquals("u-1", AuthV4Impl.getPlayerInfo()!!.customProviderInfoData["studio"]?.providerUserId)
        assertTrue(disconnect(ProviderType.GOOGLE).isSuccess)
        assertTrue(disconnect("studio").isSuccess)
        // After both disconnects, the server keeps only the GUEST entry, whose value is the DID.
        assertEquals(mapOf("GUEST" to guest.did), stand.players[guest.playerId]!!.providers.toMap())
        assertTrue(stand.players[guest.playerId]!!.custom.isEmpty())
        assertEquals(setOf(ProviderType.GUEST), AuthV4Impl.getPlayerInfo()!!.providerInfoData.keys)
        assertTrue(AuthV4Impl.getPlayerInfo()!!.customProviderInfoData.isEmpty())
    }

    @Test fun aConflictIsBoundToTheCurrentPlayerOrSwitchedToOrResolved() {
        setup()
        ProviderStandIn.accounts[ProviderType.FACEBOOK] = "f-1"
        // The Facebook account first creates its own player, so the later connect from the guest
        // player conflicts with it.
        val owner = signIn(ProviderType.FACEBOOK).second!!
        signOut()
        val guest = signIn(ProviderType.GUEST).second!!
        val (result, conflict) = connect(ProviderType.FACEBOOK)
        assertEquals(Code.AuthV4ConflictPlayer, result.code)
        // The conflict answer carries the player that already owns the account.
        assertEquals(owner.playerId, conflict!!.playerId)
        // The game keeps the current player: the account moves to it.
        val (bound, player) = selectConflict(guest.playerId)
        assertTrue(bound.isSuccess)
        assertEquals(guest.playerId, player!!.playerId)
        assertEquals("f-1", stand.players[guest.playerId]!!.providers["FACEBOOK"])
        assertFalse(stand.players[owner.playerId]!!.providers.containsKey("FACEBOOK"))
        // The game switches to the player of a custom account.
        val key = stand.issueAuthKey("studio", "u-1")
        signOut()
        val keyOwner = signInWithAuthKey(key).second!!
        signOut()
        signIn(ProviderType.GUEST)
        // keyOwner already owns the key, so connecting it answers keyOwner as the conflicting
        // player.
        assertEquals(keyOwner.playerId, connectWithAuthKey(key).second!!.playerId)
        // Selecting the other player's id switches the current player instead of moving the
        // account.
        val (switched, now) = selectConflict(keyOwner.playerId)
        assertTrue(switched.isSuccess)
        assertEquals(keyOwner.playerId, now!!.playerId)
        assertEquals(keyOwner.playerId, AuthV4Impl.getPlayerInfo()!!.playerId)
        // Resolving drops the conflict.
        assertEquals(Code.AuthV4ConflictPlayer, connect(ProviderType.FACEBOOK).first.code)
        assertTrue(resolveConflict().isSuccess)
        // Once the conflict is resolved, there is nothing left to select.
        assertEquals(Code.AuthV4InvalidConflictInfo, selectConflict(guest.playerId).first.code)
    }

    @Test fun getProfileAnswersTheServersPlayers() {
        setup()
        val me = signIn(ProviderType.GUEST).second!!
        // The name is set only on the server, so seeing it in the answer shows getProfile reads
        // names from there.
        stand.players[me.playerId]!!.name = "Kim"
        val other = stand.newPlayer("elsewhere")
        // 1L brings back no entry: the answer holds only the two known players, in request order.
        val (result, players) = getProfile(arrayListOf(me.playerId, other.id, 1L))
        assertTrue(result.isSuccess)
        assertEquals(listOf(me.playerId to "Kim", other.id to null), players!!.map { it.playerId to it.playerName })
        // The other player's entry carries no player token.
        assertNull(players[1].playerToken)
    }

    @Test fun providerCheckChangeAndFriendsMappedToPlayers() {
        setup()
        ProviderStandIn.accounts[ProviderType.FACEBOOK] = "f-1"
        val friend = signIn(ProviderType.FACEBOOK).second!!
        signOut()
        ProviderStandIn.accounts[ProviderType.FACEBOOK] = "f-2"
        signIn(ProviderType.FACEBOOK)
        // f-2 has friends f-1 and f-3, but only f-1 has a player, so the map holds one entry: f-1
        // to the first player.
        ProviderStandIn.friends["f-2"] = listOf("f-1", "f-3")
        assertEquals(true to mapOf("f-1" to friend.playerId), friends(ProviderType.FACEBOOK).let { it.first.isSuccess to it.second })
        ProviderStandIn.friends["f-2"] = emptyList()
        // An empty friend list gives an empty map, not null.
        assertEquals(emptyMap<String, Long>(), friends(ProviderType.FACEBOOK).second)
        var changed: ProviderInfo? = null
        AuthV4Impl.setProviderChangedListener { _, info -> changed = info }
        ProviderStandIn.accounts[ProviderType.FACEBOOK] = "f-9"
        val (result, info) = checkProvider(ProviderType.FACEBOOK)
        assertTrue(result.isSuccess)
        assertEquals("f-9", info!!.providerUserId)
        assertEquals("f-9", changed?.providerUserId)
    }

    @Test fun maintenanceAndBlacklistNoticesReachTheListenerAndThePopupWhenAsked() {
        setup()
        // A maintenance notice with the DONE action: with show set to true, the listener gets it
        // and a popup shows its title.
        stand.notices["maintenance"] = JSONArray().put(stand.notice("Maintenance", "DONE"))
        val (result, list) = notices(blacklist = false, show = true)
        assertTrue(result.isSuccess)
        assertEquals("Maintenance", list!!.single().title)
        assertEquals("Maintenance", popupTitle())
        val player = signIn(ProviderType.GUEST).second!!
        // A signed-in player with no blacklist entry gets a null list.
        assertNull(notices(blacklist = true, show = true).second)
        stand.blacklist[player.playerId] = stand.notice("Blocked", "EXIT")
        assertEquals("Blocked", notices(blacklist = true, show = false).second!!.single().title)
        // With show set to false the list still arrives but no new popup appears, so the latest
        // dialog is still the maintenance one.
        assertEquals("Maintenance", popupTitle())
        notices(blacklist = true, show = true)
        // With show set to true, the blacklist notice becomes the latest popup.
        assertEquals("Blocked", popupTitle())
    }

    @Suppress("DEPRECATION")
    @Test fun talkPlusTokenPermissionsAndSettings() {
        setup()
        val player = signIn(ProviderType.GUEST).second!!
        val (result, token) = talkPlusToken()
        assertTrue(result.isSuccess)
        // The token is only checked for its prefix: "talkplus-", the player id and a dash.
        assertTrue(token.startsWith("talkplus-${player.playerId}-"))
        val data = answer<Permission.PermissionViewData> { done ->
            AuthV4Impl.requestPermissionViewData(object : Permission.PermissionViewDataListener {
                override fun onPermissionViewData(data: Permission.PermissionViewData) = done(data)
            })
        }
        assertTrue("android.permission.INTERNET" in data.permissions)
        // GOOGLE maps to "Google Play" and GUEST maps to an empty string.
        assertEquals(listOf("Google Play", ""), listOf(ProviderType.GOOGLE, ProviderType.GUEST).map(AuthV4Impl::providerTypeToString))
        AuthV4Impl.setFacebookPermission(listOf("email"))
        // Passing a null list leaves the earlier permission list unchanged.
        AuthV4Impl.setFacebookPermission(null)
        assertEquals(listOf("email"), Configuration.facebookPermissionList)
    }

    @Test fun rejections() {
        // Before setup, each of these calls fails with AuthV4NotInitialized.
        assertEquals(Code.AuthV4NotInitialized, connect(ProviderType.GOOGLE).first.code)
        assertEquals(Code.AuthV4NotInitialized, getProfile(arrayListOf()).first.code)
        assertEquals(Code.AuthV4NotInitialized, notices(blacklist = false, show = false).first.code)
        setup()
        // A null provider type is rejected even with no player signed in, before the sign-in
        // check.
        assertEquals(Code.AuthV4InvalidProviderType, connect(null).first.code)
        assertEquals(Code.AuthV4NeedSignIn, connect(ProviderType.GOOGLE).first.code)
        assertEquals(Code.AuthV4NeedSignIn, disconnect(ProviderType.GOOGLE).code)
        assertEquals(Code.AuthV4NeedSignIn, getProfile(arrayListOf()).first.code)
        assertEquals(Code.AuthV4NeedSignIn, notices(blacklist = true, show = false).first.code)
        assertEquals(Code.AuthV4NeedSignIn to "", talkPlusToken().let { it.first.code to it.second })
        val player = signIn(ProviderType.GUEST).second!!
        assertEquals(Code.AuthV4ProviderAlreadyConnected, connect(ProviderType.GUEST).first.code)
        assertEquals(Code.AuthV4InvalidProviderType, connect(ProviderType.LINE).first.code)
        assertEquals(Code.AuthV4ProviderLoginCancel, connect(ProviderType.GOOGLE).first.code)
        // A blank key fails with AuthV4InvalidParam.
        assertEquals(Code.AuthV4InvalidParam, connectWithAuthKey(" ").first.code)
        // An empty custom provider name fails as an invalid type, while a valid name that is not
        // linked fails as already disconnected.
        assertEquals(Code.AuthV4InvalidProviderType, disconnect("").code)
        assertEquals(Code.AuthV4ProviderAlreadyDisconnected, disconnect(ProviderType.FACEBOOK).code)
        assertEquals(Code.AuthV4ProviderAlreadyDisconnected, disconnect("studio").code)
        // With no conflict pending, both select and resolve fail with AuthV4InvalidConflictInfo.
        assertEquals(Code.AuthV4InvalidConflictInfo, selectConflict(player.playerId).first.code)
        assertEquals(Code.AuthV4InvalidConflictInfo, resolveConflict().code)
        // A null id list fails with AuthV4InvalidPlayeridList.
        assertEquals(Code.AuthV4InvalidPlayeridList, getProfile(null).first.code)
        assertEquals(Code.AuthV4InvalidProviderType, checkProvider(null).first.code)
        // LINE is accepted as a type by checkProvider but not supported there. For the friends
        // list, LINE is rejected as an invalid type, while Google is a valid type that is not
        // supported.
        assertEquals(Code.AuthV4NotSupportedProviderType, checkProvider(ProviderType.LINE).first.code)
        assertEquals(Code.AuthV4InvalidProviderType, friends(ProviderType.LINE).first.code)
        assertEquals(Code.AuthV4NotSupportedProviderType, friends(ProviderType.GOOGLE).first.code)
        // Not signed in to Facebook: its failure reaches the listener.
        assertEquals(Code.AuthV4NeedSignIn, friends(ProviderType.FACEBOOK).first.code)
        // A running sign operation rejects the others and keeps its lock.
        AuthV4Impl.isInProgressSign = true
        // All of these now answer AuthV4InProgress, including the conflict calls that just failed
        // with AuthV4InvalidConflictInfo, so the lock is checked before the conflict info.
        assertEquals(Code.AuthV4InProgress, connect(ProviderType.GOOGLE).first.code)
        assertEquals(Code.AuthV4InProgress, connectWithAuthKey("key").first.code)
        assertEquals(Code.AuthV4InProgress, disconnect(ProviderType.GUEST).code)
        assertEquals(Code.AuthV4InProgress, selectConflict(player.playerId).first.code)
        assertEquals(Code.AuthV4InProgress, resolveConflict().code)
        assertTrue(AuthV4Impl.isInProgressSign)
    }
}
