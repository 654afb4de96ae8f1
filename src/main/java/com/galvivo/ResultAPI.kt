/*
 * Carries an API result as a base category plus a detailed Code, and decides success by the base
 * alone. The three-argument constructor takes both values as given, while the code-and-text
 * constructor derives the base from the code. toString prints the base by its constant's name, or
 * as the bare number for any other value.
 */
package com.galvivo

/**
 * The result every platform API reports: a base category ([baseCode], one of the constants below),
 * a detailed [resultCode] and a message. A result counts as success when its base is [SUCCESS].
 */
class ResultAPI(val baseCode: Int, val resultCode: Code, val message: String) {
    /**
     * The no-argument form is a plain success with an empty message.
     */
    constructor() : this(SUCCESS, Code.Success, "")
    constructor(base: Int, code: Code) : this(base, code, "")
    /** A code alone: success for [Code.Success] and [Code.RefundUser], a cancel for every other code. */
    constructor(code: Code, text: String) : this(if (code == Code.Success || code == Code.RefundUser) SUCCESS else CANCELED, code, text)

    /**
     * The getter is renamed on the JVM so it does not clash with the isSuccess() function below;
     * Java callers use that function.
     */
    @get:JvmName("isSuccessProp")
    val isSuccess: Boolean get() = baseCode == SUCCESS
    fun isSuccess(): Boolean = isSuccess
    /**
     * isFailure is true for every base other than SUCCESS, CANCELED included.
     */
    val isFailure: Boolean get() = !isSuccess
    val code: Code get() = resultCode

    override fun toString(): String = "ResultAPI(base=${baseName(baseCode)}, code=$resultCode, message=$message)"

    /**
     * A Code does not fix the base, since the primary constructor takes each one separately.
     */
    enum class Code {
        Success, RefundUser,
        // Auth v1
        AuthAgreementFail_DoExit, AuthCanceled, AuthInProgressInitialize, AuthInProgressLoginLogout,
        AuthInvalidAccountSession, AuthInvalidConfigurationXml, AuthInvalidParamLoginType, AuthInvalidParamSessionKey,
        AuthInvalidParamVID, AuthInvalidSelectedAccountURL, AuthInvalidSelectedVID, AuthInvalidUser,
        AuthNotInitialized, AuthOnRunningV4, AuthNetworkError, AuthServerResponseError,
        // Auth v4
        AuthV4ConflictPlayer,
        AuthV4CancelDialog, AuthV4InProgress, AuthV4InvalidConflictInfo, AuthV4InvalidParam, AuthV4InvalidParamDid,
        AuthV4InvalidParamPlayerID, AuthV4InvalidPlayeridList, AuthV4InvalidProviderType, AuthV4InvalidResponseData,
        AuthV4InvalidSavedPlayerInfo, AuthV4JsonException, AuthV4MaintenanceActionDefault_DoExit,
        AuthV4MaintenanceActionDone, AuthV4MaintenanceActionExit_DoExit, AuthV4MaintenanceActionOpenURL_DoExit,
        AuthV4MaintenanceTimeover_DoExit, AuthV4NeedSignIn, AuthV4NotInitialized, AuthV4NotSupportedProviderType,
        AuthV4ProviderAlreadyConnected, AuthV4ProviderAlreadyDisconnected, AuthV4ProviderNotSupportedMyInquiry,
        AuthV4SessionExist, AuthV4SessionNotExist, AuthV4ServerResponseError, AuthV4NetworkError, AuthV4ProviderLoginCancel,
        // Social
        SocialInvalidParam, SocialNeedSignIn,
    }

    companion object {
        /**
         * SUCCESS is 0, and each failure base is negative, running from -1 to -8.
         */
        const val SUCCESS = 0
        const val INVALID_PARAM = -1
        const val NOT_SUPPORTED = -2
        const val IN_PROGRESS = -3
        const val NETWORK = -4
        const val NEED_INITIALIZE = -5
        const val RESPONSE_FAIL = -6
        const val CANCELED = -7
        const val INVALID_SESSION = -8

        /**
         * Example: baseName(-7) gives "CANCELED", and an unlisted base such as 3 gives "3".
         */
        private fun baseName(base: Int) = when (base) {
            SUCCESS -> "SUCCESS"; INVALID_PARAM -> "INVALID_PARAM"; NOT_SUPPORTED -> "NOT_SUPPORTED"
            IN_PROGRESS -> "IN_PROGRESS"; NETWORK -> "NETWORK"; NEED_INITIALIZE -> "NEED_INITIALIZE"
            RESPONSE_FAIL -> "RESPONSE_FAIL"; CANCELED -> "CANCELED"; INVALID_SESSION -> "INVALID_SESSION"
            else -> base.toString()
        }
    }
}
