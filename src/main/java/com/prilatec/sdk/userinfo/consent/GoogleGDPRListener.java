package com.prilatec.sdk.userinfo.consent;

import com.google.android.ump.FormError;

/**
 * Outcomes of GoogleGDPRConsent, one callback per step, on the main thread.
 */
public interface GoogleGDPRListener {
    void onConsentInfoUpdateSuccess();

    void onConsentInfoUpdateFailure(FormError formError);

    void onConsentFormLoadSuccess();

    void onConsentFormLoadFailure(FormError formError);

    /** formError is null when the form was answered and closed. */
    void onConsentFormDismissed(FormError formError);
}
