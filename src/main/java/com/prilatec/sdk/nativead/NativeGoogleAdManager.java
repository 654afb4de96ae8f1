package com.prilatec.sdk.nativead;

import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.arpm.model.ARPMEntry;

/** Native adapter for Google Ad Manager: as NativeGoogleAdmob, with an Ad Manager request. */
public class NativeGoogleAdManager {
    private NativeAd mNativeAd;
    private int loadCount;

    public void loadNativeAd(BaseNativeAd owner, AdEntry entry, ImageView icon, ImageView mainImage, Button action,
                             ARPMEntry labelInfo) {
        nativeOnDestroy();
        final int load = ++loadCount;
        new AdLoader.Builder(owner.getContext(), entry.getAdcode())
                .forNativeAd(ad -> {
                    if (load != loadCount) {
                        ad.destroy();
                        return;
                    }
                    mNativeAd = ad;
                    NativeGoogleAdmob.place(owner, ad, icon, mainImage, action);
                    owner.loadSuccess();
                })
                .withAdListener(NativeGoogleAdmob.listener(owner, "NativeGoogleAdManager", () -> load == loadCount))
                .build()
                .loadAd(new AdManagerAdRequest.Builder().build());
    }

    public void nativeOnDestroy() {
        loadCount++;
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }
}
