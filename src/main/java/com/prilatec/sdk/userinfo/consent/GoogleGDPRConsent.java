package com.prilatec.sdk.userinfo.consent;

import android.app.Activity;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.prilatec.sdk.LogUtil;

/**
 * The SDK's side of Google's consent SDK (UMP): requests the consent info update (with the debug
 * settings from setDebug), reports form availability and consent status (UMP's own values), loads
 * and shows the form, resets, and reports each outcome to the listener on the main thread.
 */
public class GoogleGDPRConsent {
    private static final String TAG = "GoogleGDPRConsent";

    private final Activity activity;
    private final ConsentInformation consentInformation;
    private ConsentDebugSettings debugSettings;
    private ConsentForm consentForm;
    private GoogleGDPRListener listener;

    public GoogleGDPRConsent(Activity activity) {
        this.activity = activity;
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    public void setListener(GoogleGDPRListener listener) {
        this.listener = listener;
    }

    /** Makes the next updates answer as if this test device were in (or outside) the EEA. */
    public void setDebug(String testDeviceId, boolean isTestEurope) {
        debugSettings = new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(isTestEurope
                        ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                        : ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA)
                .addTestDeviceHashedId(testDeviceId)
                .build();
    }

    public void requestConsentInfoUpdate() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .build();
        consentInformation.requestConsentInfoUpdate(activity, params, () -> {
            LogUtil.write_Log(TAG, "onConsentInfoUpdateSuccess status = " + getConsentStatus());
            if (listener != null) {
                listener.onConsentInfoUpdateSuccess();
            }
        }, formError -> {
            LogUtil.write_Log(TAG, "onConsentInfoUpdateFailure " + formError.getMessage());
            if (listener != null) {
                listener.onConsentInfoUpdateFailure(formError);
            }
        });
    }

    public boolean isConsentFormAvailable() {
        return consentInformation.isConsentFormAvailable();
    }

    public int getConsentStatus() {
        return consentInformation.getConsentStatus();
    }

    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(activity, form -> {
            consentForm = form;
            LogUtil.write_Log(TAG, "onConsentFormLoadSuccess");
            if (listener != null) {
                listener.onConsentFormLoadSuccess();
            }
        }, formError -> {
            LogUtil.write_Log(TAG, "onConsentFormLoadFailure " + formError.getMessage());
            if (listener != null) {
                listener.onConsentFormLoadFailure(formError);
            }
        });
    }

    /** Shows the loaded form; with none loaded, reports a dismissal with that error. */
    public void showForm() {
        if (consentForm == null) {
            LogUtil.write_Log(TAG, "showForm : consent form is not loaded");
            if (listener != null) {
                listener.onConsentFormDismissed(new FormError(
                        FormError.ErrorCode.INVALID_OPERATION, "Consent form is not loaded"));
            }
            return;
        }
        consentForm.show(activity, formError -> {
            LogUtil.write_Log(TAG, "onConsentFormDismissed status = " + getConsentStatus());
            if (listener != null) {
                listener.onConsentFormDismissed(formError);
            }
        });
    }

    /** Forgets UMP's consent state and the loaded form. */
    public void reset() {
        consentInformation.reset();
        consentForm = null;
    }
}
