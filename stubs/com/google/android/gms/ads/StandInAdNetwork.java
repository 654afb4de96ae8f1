/*
 * Stand-in for Google's ad serving behind Google Mobile Ads (com.google.android.gms.ads), which
 * is not served here. Not a class of the real library: the one fill rule every stand-in ad format
 * (banner views, interstitial, rewarded, rewarded interstitial, app-open and native ads) shares.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StandInAdNetwork {
    /** How one ad request ends. */
    public interface Outcome {
        void filled();

        void failed(LoadAdError error);
    }

    private StandInAdNetwork() {
    }

    /**
     * A request for a non-blank ad unit id fills; a blank or missing one fails with no fill. The
     * outcome is delivered later on the main thread, as the real library does.
     */
    public static void request(String adUnitId, Outcome outcome) {
        final boolean fill = adUnitId != null && !adUnitId.trim().isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                outcome.filled();
            } else {
                outcome.failed(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }
}
