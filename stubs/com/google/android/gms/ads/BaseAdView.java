/*
 * Stand-in for Google Mobile Ads' BaseAdView, the banner view AdView and AdManagerAdView share.
 * loadAd asks StandInAdNetwork; a filled view takes the size of its AdSize, and a click on it is
 * reported to the listener. pause and destroy drop a load still under way.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;
    /** Counts loads; an outcome whose load is no longer the latest (or was dropped) is ignored. */
    private int loadCount;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final int load = ++loadCount;
        StandInAdNetwork.request(adUnitId, new StandInAdNetwork.Outcome() {
            @Override
            public void filled() {
                if (load != loadCount) {
                    return;
                }
                setMinimumWidth(adSize.widthPx(getContext()));
                setMinimumHeight(adSize.heightPx(getContext()));
                setOnClickListener(v -> {
                    if (adListener != null) {
                        adListener.onAdClicked();
                    }
                });
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void failed(LoadAdError error) {
                if (load == loadCount && adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public void pause() {
        loadCount++;
    }

    public void destroy() {
        loadCount++;
        adListener = null;
        setOnClickListener(null);
    }
}
