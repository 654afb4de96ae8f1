package com.galvivo.authv4

import android.os.Looper
import com.galvivo.base.Property
import org.robolectric.Shadows.shadowOf

/** What the Auth v4 tests share: waiting for an answer, and the SDK as a new process has it. */
abstract class AuthV4TestBase {
    /** Delivers posted callbacks until [get] answers (bounded). */
    protected fun <T> await(get: () -> T?): T {
        repeat(1000) { get()?.let { return it }; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        throw AssertionError("no answer")
    }

    /** What a new process has: nothing in memory, the saved properties on disk. */
    protected fun restartSdk() {
        listOf("isSetup", "isInProgressSetup", "isInProgressSign", "isInProgressTerms", "isAutoSignIn").forEach {
            AuthV4Impl::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false)
        }
        AuthV4Impl.setPlayerInfo(null)
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null
        AuthV4Impl.checkProviderListener = null
        Property.INSTANCE.reload()
    }
}
