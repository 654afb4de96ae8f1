package com.prilatec.sdk.reward;

import com.prilatec.sdk.AdEntry;

/** How BaseReward passes its adapters' events on to the running WaterFallReward. */
public interface BridgeRewardListener {
    void loadAd(AdEntry adEntry);

    void showAd();

    void loadCompleted();

    void loadOpened();

    void loadClosed();

    void loadClicked();

    void loadSkipped();

    void loadFailed(String error, AdEntry adEntry);
}
