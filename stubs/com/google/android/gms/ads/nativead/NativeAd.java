/*
 * Stand-in for Google Mobile Ads' NativeAd: the assets of one native ad. Here they are made from
 * the ad unit that was requested (texts naming it, icon and image drawn in a colour taken from it);
 * a click on a view registered in a NativeAdView goes to the loader's AdListener until destroy().
 */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    private final String adUnitId;
    private AdListener clickListener;

    /** Made by the stand-in AdLoader for a filled request. */
    public NativeAd(String adUnitId, AdListener clickListener) {
        this.adUnitId = adUnitId;
        this.clickListener = clickListener;
    }

    public String getHeadline() {
        return "Ad " + adUnitId.trim();
    }

    public String getBody() {
        return "Sponsored by ad unit " + adUnitId.trim();
    }

    public String getCallToAction() {
        return "Open " + adUnitId.trim();
    }

    public Image getIcon() {
        return image(adUnitId.hashCode());
    }

    public List<Image> getImages() {
        return Collections.singletonList(image(~adUnitId.hashCode()));
    }

    public void destroy() {
        clickListener = null;
    }

    void click() {
        if (clickListener != null) {
            clickListener.onAdClicked();
        }
    }

    private static Image image(int seed) {
        final int color = Color.rgb((seed >> 16) & 0xff, (seed >> 8) & 0xff, seed & 0xff);
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(color);
            }
        };
    }
}
