/*
 * Stand-in for Google UMP's UserMessagingPlatform (com.google.android.ump), which is not served:
 * one in-memory ConsentInformation per application, and a consent form that loads only while the
 * last update made one available.
 */
package com.google.android.ump;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final Map<Context, ConsentInformation> INFOS = new WeakHashMap<>();

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        ConsentInformation info = INFOS.get(context.getApplicationContext());
        if (info == null) {
            info = new ConsentInformation();
            INFOS.put(context.getApplicationContext(), info);
        }
        return info;
    }

    /**
     * Unlike the library, no form is fetched: success depends only on the flag from the last
     * consent update, so a load before any update fails.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation info = getConsentInformation(context);
        ConsentInformation.post(() -> {
            if (info.formAvailable) {
                onSuccess.onConsentFormLoadSuccess(new ConsentForm(info));
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(
                        FormError.ErrorCode.INVALID_OPERATION, "No consent form is available"));
            }
        });
    }
}
