package com.prilatec.sdk.nativead;

/** What a native ad reports to the game (BaseNativeAd.setNativeListener). */
public interface NativeListener {
    /** A network's ad, or the house ad, is shown in the game's layout. */
    void onLoadAd();

    /** No network filled and no house ad is set. */
    void onFailedAd();

    void onClickAd();
}
