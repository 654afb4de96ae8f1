package com.prilatec.sdk.userinfo.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own stored GDPR consent flag, kept in the app's SharedPreferences.
 */
public class Consent {
    private static final String PREFS_NAME = "com.prilatec.sdk.consent";
    private static final String KEY_GDPR_CONSENT = "gdpr_consent";

    private final SharedPreferences prefs;

    public Consent(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whether an answer (given or refused) has been stored. */
    public boolean isConsentObtain() {
        return prefs.contains(KEY_GDPR_CONSENT);
    }

    public void setGdprConsent(boolean consent) {
        prefs.edit().putBoolean(KEY_GDPR_CONSENT, consent).apply();
    }
}
