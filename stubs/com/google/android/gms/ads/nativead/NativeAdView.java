/*
 * Stand-in for Google Mobile Ads' NativeAdView: the frame a native ad's views sit in. The asset
 * views registered with it report clicks to the ad given by setNativeAd.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, iconView, imageView, callToActionView;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) { headlineView = view; }

    public void setBodyView(View view) { bodyView = view; }

    public View getBodyView() { return bodyView; }

    public void setIconView(View view) { iconView = view; }

    public void setImageView(View view) { imageView = view; }

    public void setCallToActionView(View view) { callToActionView = view; }

    /** Shows ad in this frame: a click on any registered asset view is the ad's click. */
    public void setNativeAd(final NativeAd ad) {
        for (View v : new View[] {headlineView, bodyView, iconView, imageView, callToActionView}) {
            if (v != null) {
                v.setOnClickListener(x -> ad.click());
            }
        }
    }
}
