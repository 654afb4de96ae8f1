package com.prilatec.sdk.nativead;

import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.arpm.model.ARPMEntry;

/** Native adapter for Google Ad Manager: as NativeGoogleAdmob, with an Ad Manager request. */
public class NativeGoogleAdManager extends NativeGoogleAdmob {
    /** BaseNativeAd calls the Ad Manager adapter without an AdOption, so the owner's own options are used. */
    public void loadNativeAd(BaseNativeAd owner, AdEntry entry, ImageView icon, ImageView mainImage, Button action,
                             ARPMEntry labelInfo) {
        loadNativeAd(owner, entry, icon, mainImage, action, labelInfo, owner.adOpt);
    }

    @Override
    protected AdRequest request() {
        return new AdManagerAdRequest.Builder().build();
    }
}
