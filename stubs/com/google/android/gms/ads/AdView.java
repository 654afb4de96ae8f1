/* Stand-in for Google Mobile Ads' AdView (AdMob banner); the work is in the stand-in BaseAdView. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
