package com.galvivo.authv4.provider

import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.Profile

/**
 * A sign-in provider (Google, Facebook, …) as Auth v4 uses it. Each provider lives in its own
 * module, found by class name (`com.galvivo.authv4.provider.AuthV4Provider<Type>`, e.g.
 * `AuthV4ProviderGoogle`); a type whose module is absent has no adapter.
 */
abstract class AuthV4ProviderAdapter(val providerType: ProviderType) {
    /** The provider account signed in on this device, after [login]. */
    var userId: String? = null
        protected set
    /** The provider's token for that account, which the platform server checks. */
    var accessToken: String? = null
        protected set

    /** Signs in to the provider; answers the provider account. */
    abstract fun login(listener: ProviderLoginListener)
    abstract fun logout(listener: ProviderLogoutListener)

    open fun getFriends(listener: ProviderFriendsListener) =
        listener.onGetFriends(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType), null, null)

    open fun getProfile(listener: ProviderGetProfileListener) =
        listener.onGetProfile(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType), null, null)

    /** A reCAPTCHA token for a guest sign-in; providers without the service answer no token. */
    open fun executeRecaptcha(callback: (ResultAPI, String?) -> Unit) =
        callback(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType), null)

    fun interface ProviderLoginListener { fun onLogged(resultCode: ResultAPI, providerInfo: ProviderInfo?) }
    fun interface ProviderLogoutListener { fun onLogout(resultAPI: ResultAPI) }
    fun interface ProviderFriendsListener { fun onGetFriends(resultCode: ResultAPI, playerInfo: PlayerInfo?, uids: List<String>?) }
    fun interface ProviderGetProfileListener { fun onGetProfile(result: ResultAPI, profilePlayerInfo: PlayerInfo?, profile: Profile?) }

    companion object {
        private val adapters = HashMap<ProviderType, AuthV4ProviderAdapter?>()

        @Synchronized
        fun getInstance(type: ProviderType): AuthV4ProviderAdapter? = adapters.getOrPut(type) {
            val name = type.name.lowercase().split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
            try {
                Class.forName("com.galvivo.authv4.provider.AuthV4Provider$name").getDeclaredConstructor().newInstance() as AuthV4ProviderAdapter
            } catch (e: ReflectiveOperationException) {
                null
            }
        }

        /** Logs out of every provider used so far; answers once all did, with the first failure if any. */
        fun allLogout(listener: ProviderLogoutListener) {
            val used = synchronized(this) { adapters.values.filterNotNull() }
            if (used.isEmpty()) return listener.onLogout(ResultAPI())
            var left = used.size
            var failure: ResultAPI? = null
            used.forEach { adapter ->
                adapter.logout { result ->
                    val done = synchronized(this) {
                        if (!result.isSuccess && failure == null) failure = result
                        --left == 0
                    }
                    if (done) listener.onLogout(failure ?: ResultAPI())
                }
            }
        }
    }
}
