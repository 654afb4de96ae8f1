/*
 * Stand-in for Google UMP's ConsentForm (com.google.android.ump), which is not served: showing it
 * stands for the user answering, so the consent becomes obtained; a form shows once.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation info;
    private boolean shown;

    ConsentForm(ConsentInformation info) {
        this.info = info;
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        if (shown) {
            ConsentInformation.post(() -> onDismissed.onConsentFormDismissed(new FormError(
                    FormError.ErrorCode.INVALID_OPERATION, "The consent form has already been shown")));
            return;
        }
        shown = true;
        ConsentInformation.post(() -> {
            info.setObtained();
            onDismissed.onConsentFormDismissed(null);
        });
    }
}
