package com.prilatec.sdk.nativead;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;

import java.util.function.BooleanSupplier;

/**
 * Native adapter for Google AdMob: loads the entry's ad unit (adcode) and fills the game's views
 * (icon, title, body, main image, call to action) with the ad's assets.
 */
public class NativeGoogleAdmob {
    private NativeAd mNativeAd;
    /** Counts loads; a result of a load that is no longer the latest (or was destroyed) is dropped. */
    private int loadCount;

    public void loadNativeAd(BaseNativeAd owner, AdEntry entry, ImageView icon, ImageView mainImage, Button action,
                             ARPMEntry labelInfo, AdOption adOpt) {
        nativeOnDestroy();
        final int load = ++loadCount;
        adOpt.applyToGoogle(true);
        new AdLoader.Builder(owner.getContext(), entry.getAdcode())
                .forNativeAd(ad -> {
                    if (load != loadCount) {
                        ad.destroy();
                        return;
                    }
                    mNativeAd = ad;
                    place(owner, ad, icon, mainImage, action);
                    owner.loadSuccess();
                })
                .withAdListener(listener(owner, getClass().getSimpleName(), () -> load == loadCount))
                .build()
                .loadAd(request());
    }

    protected AdRequest request() {
        return new AdRequest.Builder().build();
    }

    /** Reports a failed load (while it is still the current one) to the waterfall and a click to the game. */
    private static AdListener listener(final BaseNativeAd owner, final String tag, final BooleanSupplier current) {
        return new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.write_Log(tag, "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                if (current.getAsBoolean()) owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
            }

            @Override
            public void onAdClicked() {
                owner.onClicked(ADS.LOGTYPE.TYPE_CLICK.getName());
            }
        };
    }

    /**
     * Fills the game's views from the ad, registers them with the container's NativeAdView and
     * puts the game's detail layout, inside that view, into the container.
     */
    private static void place(BaseNativeAd owner, NativeAd ad, ImageView icon, ImageView mainImage, Button action) {
        TextView title = owner.getTitleText();
        TextView body = owner.getBodyText();
        title.setText(ad.getHeadline());
        body.setText(ad.getBody());
        action.setText(ad.getCallToAction());
        if (ad.getIcon() != null) {
            icon.setImageDrawable(ad.getIcon().getDrawable());
        }
        if (mainImage != null && !ad.getImages().isEmpty()) {
            mainImage.setImageDrawable(ad.getImages().get(0).getDrawable());
        }

        NativeAdView adView = owner.getNativeAdContainer().getAdmobLayout();
        adView.removeAllViews();
        if (owner.getNativeAdInnerContainer().getParent() != null) {
            ((ViewGroup) owner.getNativeAdInnerContainer().getParent()).removeView(owner.getNativeAdInnerContainer());
        }
        adView.addView(owner.getNativeAdInnerContainer());
        adView.setHeadlineView(title);
        adView.setBodyView(body);
        adView.setIconView(icon);
        adView.setImageView(mainImage);
        adView.setCallToActionView(action);
        adView.setNativeAd(ad);
        if (adView.getParent() == null) {
            owner.getNativeAdContainer().addView(adView);
        }
    }

    public void nativeOnDestroy() {
        loadCount++;
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }
}
