/*
 * Drives AuthImpl end to end against the test server. It covers V4 and V1 initialization, the
 * agreement screen, guest, auto and account login, account selection and binding, and the three
 * kinds of exit. It also covers terms and adult confirmation, maintenance notices, emergency and
 * C2S modes, pass-through calls, and the error codes of rejected calls. Screens are started as
 * activities and driven by reading their WebView page and clicking one of its links. The
 * initialize, login and logout helpers return what the listeners reported.
 */
package com.galvivo.auth

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.galvivo.Auth
import com.galvivo.Auth.LoginType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standin.authV1
import com.prilerex.hivecore.Configuration.ZoneType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AuthImplTest : AuthTestBase() {
    @Test fun w1_initializeV4AndV1ReportTheLoginTypeAndDid() {
        // Without arguments initialize runs in V4 mode; the run with v1 = true below is the V1
        // one.
        val (result, init) = initialize()
        assertTrue("$result", result.isSuccess)
        assertEquals(LoginType.GUEST, init!!.loginType)
        assertNotNull(init.did)
        // The DID in the init data equals what getDID reports afterward.
        assertEquals(AuthImpl.getDID(), init.did)
        // A V4 initialize leaves isSdkV1 false; the V1 run below sets it.
        assertFalse(HiveLifecycle.isSdkV1)

        // initialize ended, so it runs again; after a guest login the stored session gives AUTO;
        // an install not reported yet is reported
        login { AuthImpl.login(LoginType.GUEST, it) }
        // Marking the referrer as unsent makes the next initialize post the install with this
        // device's DID, then set the flag back to true.
        Property.INSTANCE.setValue("auth.is_sent_referrer", "false")
        val (resultV1, initV1) = initialize(v1 = true)
        // The posted referrer carries the V4 run's DID, so both modes share one device id.
        assertEquals(init.did, await { server.authV1.referrers.firstOrNull() }.getString("did"))
        await { Property.INSTANCE.getValue("auth.is_sent_referrer").takeIf { it == "true" } }
        assertTrue("$resultV1", resultV1.isSuccess)
        assertEquals(LoginType.AUTO, initV1!!.loginType)
        assertEquals(init.did, initV1.did)
        assertTrue(HiveLifecycle.isSdkV1)
        assertEquals(ZoneType.REAL, ConfigurationImpl.zone)
    }

    @Test fun w1_requiredAgreementOpensItsScreenAndInitializeGoesOnAfterConsent() {
        // Adding US makes the server require the agreement for this device.
        server.authV1.agreementCountries += "US"
        // closed with the back key: no consent, so initialize goes on and the agreement is asked again
        var closed: ResultAPI? = null
        AuthImpl.initializeV4({ r, _ -> closed = r }, null)
        // The screen's activity is destroyed without any link clicked.
        screen().first.destroy()
        assertTrue("${await { closed }}", closed!!.isSuccess)
        // No privacy state is saved when the screen closes without a click.
        assertNull(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE))
        var answer: ResultAPI? = null
        AuthImpl.initializeV4({ r, _ -> answer = r }, null)
        val web = screen().second
        val page = web.page()
        // The page names the country and version the server serves.
        assertTrue(page, page.contains("Terms of service (US, version 1)"))
        // The first link is taken as the consent.
        web.click(links(page).first())
        assertTrue("${await { answer }}", answer!!.isSuccess)
        assertEquals(AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED, Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE))
        // Consenting also stores push.agree_notice as true.
        assertEquals("true", Property.INSTANCE.getValue("push.agree_notice"))

        // the agreement is logged once for the user who signs in
        val vid = login { AuthImpl.login(LoginType.GUEST, it) }.current!!.vid
        // The log is sent after login, so it is awaited; it carries the new user's vid and the
        // agreement scheme.
        await { server.authV1.agreementLogs.firstOrNull() }.let {
            assertEquals(vid, it.getString("vid"))
            assertTrue(it.getString("scheme").startsWith("hive://agreement?agreement="))
        }

        // accepted: not shown again, until the country's agreement has a newer version
        assertTrue(initialize().first.isSuccess)
        // No activity was started, so the accepted version is not shown again.
        assertNull(shadowOf(activity.application).nextStartedActivity)
        // Raising the server's version to 2 reopens the screen with the new version.
        server.authV1.agreementVersion = 2
        AuthImpl.initializeV4(null, null)
        assertTrue(screen().second.page().contains("version 2"))
    }

    @Test fun w2_guestAutoAndAccountLogin() {
        initialize()
        val guest = login { AuthImpl.login(LoginType.GUEST, it) }
        assertTrue("${guest.result}", guest.result.isSuccess)
        assertEquals(LoginType.GUEST, guest.type)
        // single() also proves that the guest login created exactly one user on the server.
        val vid = server.authV1.users.keys.single()
        assertEquals(vid, guest.current!!.vid)
        assertEquals(vid, AuthImpl.getAccount().vid)

        // AUTO reuses the guest login's session and gives the same vid.
        val auto = login { AuthImpl.login(LoginType.AUTO, it) }
        assertEquals(LoginType.AUTO, auto.type)
        assertEquals(vid, auto.current!!.vid)

        // a refunded user sees the repayment page first
        server.authV1.refunded += vid
        // Login does not finish until the repayment page's only link is clicked; the result then
        // carries RefundUser but still holds the account.
        val refund = login { AuthImpl.login(LoginType.AUTO, it); screen().second.let { web -> web.click(links(web.page()).single()) } }
        assertEquals(Code.RefundUser, refund.result.code)
        assertEquals(vid, refund.current!!.vid)
        // Clearing the refund keeps later logins off the repayment page.
        server.authV1.refunded.clear()

        // The account login keeps the guest's vid, takes the member's uid and marks the device
        // authorized.
        val account = accountLogin("alice")
        assertTrue("${account.result}", account.result.isSuccess)
        assertEquals(LoginType.ACCOUNT, account.type)
        assertEquals(vid, account.current!!.vid)
        assertEquals(server.authV1.members.getValue("alice").uid, AuthImpl.getAccount().uid)
        assertEquals("true", Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED))
    }

    @Test fun w2_selectionBindsTheChosenUser() {
        initialize()
        val first = login { AuthImpl.login(LoginType.GUEST, it) }.current!!.vid
        accountLogin("alice")
        logout { AuthImpl.logout(it) }
        // After logout a new guest is made, so second differs from first, the vid the member
        // account is tied to.
        val second = login { AuthImpl.login(LoginType.GUEST, it) }.current!!.vid

        // alice plays another user than this device's guest: the game is asked to select
        val select = accountLogin("alice")
        // The member is tied to first while the device plays second, so login returns SELECT:
        // current is the device's guest and used is the member's user.
        assertEquals(LoginType.SELECT, select.type)
        assertEquals(second, select.current!!.vid)
        assertEquals(first, select.used!!.vid)

        // showLoginSelection takes the current and used users as maps. The selection page names
        // the member and has one link per vid, and clicking the one ending in first's vid binds
        // that user.
        val chosen = login {
            AuthImpl.showLoginSelection(AuthImpl.convertJsonToMap(JSONObject().put("vid", second)),
                AuthImpl.convertJsonToMap(JSONObject().put("vid", first)), it)
            val web = screen().second
            val page = web.page()
            assertTrue(page, page.contains("alice"))
            web.click(links(page).single { l -> l.endsWith("vid=$first") })
        }
        // Choosing the used user turns the result into an ACCOUNT login as first.
        assertEquals(LoginType.ACCOUNT, chosen.type)
        assertEquals(first, chosen.current!!.vid)
        assertEquals(first, AuthImpl.getAccount().vid)

        // the game's own selection: bindLogin with the device's new guest
        logout { AuthImpl.logout(it) }
        val third = login { AuthImpl.login(LoginType.GUEST, it) }.current!!.vid!!
        assertEquals(LoginType.SELECT, accountLogin("alice").type)
        // bindLogin with the new guest's vid moves the member onto third on the server.
        val bound = login { AuthImpl.bindLogin(third, it) }
        assertEquals(third, bound.current!!.vid)
        assertEquals(third, server.authV1.members.getValue("alice").vid)
    }

    @Test fun w3_logoutSignOutAndUserExitClearTheAccount() {
        initialize()
        // Each exit runs after a fresh guest login. GUEST_VID is then left as an empty string
        // rather than removed.
        val exits = listOf<(Auth.AuthLogoutListener) -> Unit>({ AuthImpl.logout(it) }, { AuthImpl.signOut(it) }, { AuthImpl.logoutForHiveUserExit(it) })
        for (exit in exits) {
            login { AuthImpl.login(LoginType.GUEST, it) }
            assertTrue(HiveLifecycle.isSignedIn)
            val result = logout(exit)
            assertTrue("$result", result.isSuccess)
            assertNull(AuthImpl.getAccount().vid)
            assertEquals("", Property.INSTANCE.getValue(AuthKeys.GUEST_VID))
            assertFalse(HiveLifecycle.isSignedIn)
        }
        login { AuthImpl.login(LoginType.GUEST, it) }
        AuthImpl.reset()
        // The effect of reset is awaited rather than checked at once.
        await { AuthImpl.getAccount().takeIf { it.vid == null } }
    }

    @Test fun w4_termsAndAdultConfirmReportTheirListeners() {
        initialize()
        var terms: ResultAPI? = null
        AuthImpl.showTerms { terms = it }
        val web = screen().second
        // The terms page has one link; clicking it ends the terms with success and clears
        // isInProgressTerms.
        web.click(links(web.page()).single())
        assertTrue(await { terms }.isSuccess)
        assertFalse(AuthImpl.isInProgressTerms)

        login { AuthImpl.login(LoginType.GUEST, it) }
        for ((year, adult) in listOf("1990" to true, "2020" to false)) {
            var confirm: ResultAPI? = null
            AuthImpl.showAdultConfirm { confirm = it }
            val page = screen().second
            // The year is filled into the page's birth_year field before the link is clicked; 1990
            // must pass as adult and 2020 must fail.
            page.click(links(submit(page.page(), "birth_year", year)).single())
            assertEquals(adult, await { confirm }.isSuccess)
        }
    }

    @Test fun w5_checkMaintenanceGivesTheNoticesAndShowsThemWhenAsked() {
        // One notice is served, and its action text done maps to AuthMaintenanceActionType.DONE.
        server.authV1.notices += JSONObject().put("title", "Maintenance").put("message", "Back at 10:00").put("button", "OK").put("action", "done")
        for (show in listOf(false, true)) {
            var answer: ArrayList<Auth.AuthMaintenanceInfo>? = null
            AuthImpl.checkMaintenance(show) { r, list -> assertTrue(r.isSuccess); answer = list }
            val notice = await { answer }.single()
            assertEquals("Maintenance", notice.title)
            assertEquals(Auth.AuthMaintenanceActionType.DONE, notice.action)
            // With show true an activity is started to display the notice, and with false none is;
            // peek leaves it queued for host() below.
            assertEquals(show, shadowOf(activity.application).peekNextStartedActivity() != null)
        }
        host()
        // The hosted notice is an alert dialog whose message is the notice's message.
        assertEquals("Back at 10:00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun w6_emergencyModeAndC2SLoginGiveTheStoredAccount() {
        initialize()
        val vid = login { AuthImpl.login(LoginType.GUEST, it) }.current!!.vid
        // memoryReset drops the in-memory account but not the stored one, which setEmergencyMode
        // then restores along with the DID.
        AuthImpl.memoryReset()
        assertNull(AuthImpl.getAccount().vid)
        assertTrue(AuthImpl.setEmergencyMode())
        assertEquals(vid, AuthImpl.getAccount().vid)
        assertEquals(AuthImpl.getDID(), AuthImpl.getAccount().did)
        // In emergency mode signOut is refused with NOT_SUPPORTED and AuthInvalidUser.
        assertResult(ResultAPI.NOT_SUPPORTED, Code.AuthInvalidUser, logout { AuthImpl.signOut(it) })

        // With a uid given, emergency mode uses it and sets the vid type to v0.
        assertTrue(AuthImpl.setEmergencyModeWithUid("u9"))
        assertEquals("u9", AuthImpl.getAccount().uid)
        assertEquals("v0", AuthImpl.getAccount().vidType)

        HiveLifecycle.isStandAlone = true
        // onC2SModuleLogin succeeds while isStandAlone is true, taking the uid and the device's
        // DID; with the flag false it fails and u7 stays.
        assertTrue(AuthImpl.onC2SModuleLogin("u7", "ignored", "s7"))
        assertEquals(AuthImpl.getDID(), HiveLifecycle.account.did)
        HiveLifecycle.isStandAlone = false
        assertFalse(AuthImpl.onC2SModuleLogin("u8", null, null))
        assertEquals("u7", HiveLifecycle.account.uid)
    }

    @Test fun w7_passThroughs() {
        var agreed: Int? = null
        // Setting the listener before initialize makes initialize report USER_AGREE_SUCCESS to it.
        AuthImpl.setUserAgreeListener(object : AuthImpl.UserAgreeListener { override fun onUserAgreeResult(callbackMsg: Int) { agreed = callbackMsg } })
        initialize()
        assertEquals(AuthImpl.USER_AGREE_SUCCESS, agreed)

        AuthImpl.sendFunnelsLogs("tutorial", "step1")
        // Funnel logs reach the analytics endpoint with funnel_track and option_tag fields.
        assertEquals("step1", await { server.analyticsLogs.firstOrNull { it.optString("funnel_track") == "tutorial" } }.getString("option_tag"))

        // the permissions not granted yet are asked for; the answer comes once the user answered
        shadowOf(activity.application).grantPermissions(CAMERA)
        var lists: Pair<List<String>, List<String>>? = null
        // CAMERA is already granted, so only RECORD_AUDIO and READ_CONTACTS are requested, from a
        // prompt activity that host() builds.
        AuthImpl.requestUserPermissions(listOf(CAMERA, RECORD_AUDIO, READ_CONTACTS)) { _, g, d -> lists = g to d }
        val prompt = host().get()
        val asked = shadowOf(prompt).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO, READ_CONTACTS), asked.requestedPermissions.toList())
        assertNull(lists)
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        // The result grants RECORD_AUDIO and denies READ_CONTACTS, so the granted list holds
        // CAMERA, granted before, and RECORD_AUDIO.
        prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(CAMERA, RECORD_AUDIO) to listOf(READ_CONTACTS), await { lists })
        // The prompt finishes itself after reporting.
        assertTrue(prompt.isFinishing)

        var viewData: ResultAPI? = null
        @Suppress("DEPRECATION")
        AuthImpl.requestPermissionViewData(object : com.galvivo.Permission.PermissionViewDataListener {
            override fun onResult(result: ResultAPI, resultData: com.galvivo.Permission.PermissionViewData) { viewData = result }
        })
        assertTrue(await { viewData }.isSuccess)

        @Suppress("DEPRECATION") AuthImpl.setPermissionViewState(true)
        // setPermissionViewState writes ConfigurationImpl.hivePermissionViewOn.
        assertTrue(com.galvivo.configuration.ConfigurationImpl.hivePermissionViewOn)
        AuthImpl.setFacebookPermission(listOf("email"))
        // A null list is ignored, so the earlier email list stays in facebookPermissionList.
        AuthImpl.setFacebookPermission(null)
        assertEquals(listOf("email"), com.prilerex.hivecore.Configuration.facebookPermissionList)
    }

    @Test fun rejectionsGiveTheirCodes() {
        // Calls made before initialize are refused with NEED_INITIALIZE and AuthNotInitialized,
        // each through its own listener.
        assertResult(ResultAPI.NEED_INITIALIZE, Code.AuthNotInitialized, login { AuthImpl.login(LoginType.GUEST, it) }.result)
        assertResult(ResultAPI.NEED_INITIALIZE, Code.AuthNotInitialized, logout { AuthImpl.logout(it) })
        var terms: ResultAPI? = null
        AuthImpl.showTerms("x") { terms = it }
        assertResult(ResultAPI.NEED_INITIALIZE, Code.AuthNotInitialized, terms!!)

        // AuthV4Impl's private isSetup flag is forced true through reflection to show that
        // initialize refuses with AuthOnRunningV4; finally restores the flag so later calls are
        // not refused.
        val v4Setup = com.galvivo.authv4.AuthV4Impl::class.java.getDeclaredField("isSetup").apply { isAccessible = true }
        v4Setup.setBoolean(null, true)
        try { assertResult(ResultAPI.NOT_SUPPORTED, Code.AuthOnRunningV4, initialize().first) } finally { v4Setup.setBoolean(null, false) }
        var second: ResultAPI? = null
        AuthImpl.initializeV4(null, null)
        // A second initializeV4 while the first is running is refused with IN_PROGRESS, and the
        // test waits for the first to finish before going on.
        AuthImpl.initializeV4({ r, _ -> second = r }, null)
        assertResult(ResultAPI.IN_PROGRESS, Code.AuthInProgressInitialize, await { second })
        await { AuthImpl.isInitialize.takeIf { it } }

        // SELECT and null are not accepted as login types.
        for (type in listOf(LoginType.SELECT, null))
            assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidParamLoginType, login { AuthImpl.login(type, it) }.result)
        // AUTO with no stored session key is refused with AuthInvalidParamSessionKey.
        assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidParamSessionKey, login { AuthImpl.login(LoginType.AUTO, it) }.result)
        // With no selection URL known yet, bindLogin and showLoginSelection fail with
        // AuthInvalidSelectedAccountURL.
        assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidSelectedAccountURL, login { AuthImpl.bindLogin("v1", it) }.result)
        assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidSelectedAccountURL, login { AuthImpl.showLoginSelection(emptyMap(), emptyMap(), it) }.result)

        login { AuthImpl.login(LoginType.GUEST, it) }
        // A guest login while already logged in is refused with AuthInvalidParamVID.
        assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidParamVID, login { AuthImpl.login(LoginType.GUEST, it) }.result)
        // Setting recentSelectAccountUrl by hand gets past the URL check, so the next calls reach
        // their vid and session checks.
        AuthImpl.recentSelectAccountUrl = "${server.url}/auth/v1/select/page"
        // A blank vid fails with AuthInvalidSelectedVID.
        assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidSelectedVID, login { AuthImpl.bindLogin(" ", it) }.result)
        // A non-blank vid passes that check and is refused with INVALID_SESSION instead.
        assertResult(ResultAPI.INVALID_SESSION, Code.AuthInvalidParamLoginType, login { AuthImpl.bindLogin("v1", it) }.result)
        // A null current map fails with AuthInvalidParamVID, while empty maps get as far as the
        // session check.
        assertResult(ResultAPI.INVALID_PARAM, Code.AuthInvalidParamVID, login { AuthImpl.showLoginSelection(null, emptyMap(), it) }.result)
        assertResult(ResultAPI.INVALID_SESSION, Code.AuthInvalidAccountSession, login { AuthImpl.showLoginSelection(emptyMap(), emptyMap(), it) }.result)

        // A stale stored guest session key makes AUTO fail with AuthInvalidAccountSession.
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "stale")
        assertResult(ResultAPI.INVALID_SESSION, Code.AuthInvalidAccountSession, login { AuthImpl.login(LoginType.AUTO, it) }.result)
        // While isInProgressTerms is set, showTerms answers at once with IN_PROGRESS and
        // AuthCanceled.
        AuthImpl.isInProgressTerms = true
        AuthImpl.showTerms { terms = it }
        assertResult(ResultAPI.IN_PROGRESS, Code.AuthCanceled, terms!!)
    }
}
