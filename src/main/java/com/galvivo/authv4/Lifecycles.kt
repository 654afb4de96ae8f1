package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ui.OnActivityLifecycle

// The web screens of Auth v4 (jobs V7, V8), hosted by HiveUiActivity. Their pages and results are
// the work of those jobs; here they carry what their callers hand them.

/** The sign-in page; [postData] is the device's JSON the page is loaded with. */
internal class ShowSignInLifecycle(val postData: String, val apiName: String, val listener: AuthV4.AuthV4SignInListener) : OnActivityLifecycle()

/** The page to choose between the signed-in player and the conflicting one. */
internal class ShowConflictLifecycle(val postData: String, val providerType: AuthV4.ProviderType, val listener: AuthV4.AuthV4SignInListener, val apiName: String) : OnActivityLifecycle()

/** A player's profile page. */
internal class ShowProfileLifecycle(val targetPlayerId: Long, val postData: String, val playerInfo: AuthV4.PlayerInfo, val apiName: String, val listener: AuthV4.AuthV4ShowProfileListener) : OnActivityLifecycle()

/** The customer inquiry page. */
internal class InquiryLifecycle(val apiName: String, val listener: AuthV4.AuthV4ShowInquiryListener) : OnActivityLifecycle()

/** The user's own inquiries. */
internal class MyInquiryLifecycle(val apiName: String, val listener: AuthV4.AuthV4ShowMyInquiryListener) : OnActivityLifecycle()

/** The chatbot inquiry page. */
internal class ChatbotInquiryLifecycle(val additionalInfo: String, val apiName: String, val listener: AuthV4.AuthV4ShowChatbotInquiryListener) : OnActivityLifecycle()

/** The terms page at [reviewUrl]. */
internal class TermsLifecycle(val reviewUrl: String, val listener: AuthV4.AuthV4ShowTermsListener, val apiName: String) : OnActivityLifecycle()

/** The adult confirmation page. */
internal class AdultConfirmLifecycle(val playerInfo: AuthV4.PlayerInfo, val apiName: String, val listener: AuthV4.AuthV4AdultConfirmListener) : OnActivityLifecycle()
