/*
 * Stand-in for Google Mobile Ads' AppOpenAd: loaded per StandInAdNetwork, shown once (StandInFullScreenAd);
 * an ad keeps the orientation it was loaded with.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInFullScreenAd;

public class AppOpenAd extends StandInFullScreenAd {
    private final int orientation;

    private AppOpenAd(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Context and request are ignored here, unlike in the library: only whether adUnitId is blank
     * decides the fill.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        request(adUnitId, () -> new AppOpenAd(orientation), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public int getOrientation() {
        return orientation;
    }

    public void show(Activity activity) {
        present(activity, null);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
