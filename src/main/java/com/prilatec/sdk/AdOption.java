package com.prilatec.sdk;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

/** Request options an app sets on a format and the adapters read. */
public class AdOption {
    private boolean childDirected = false;
    private boolean mute = false;
    private boolean direct = false;
    private int orientation = 0;

    public void setChildDirected(boolean childDirected) { this.childDirected = childDirected; }
    public boolean isChildDirected() { return childDirected; }
    public void setMute(boolean mute) { this.mute = mute; }
    public void setDirect(boolean direct) { this.direct = direct; }
    public void setOrientation(int orientation) { this.orientation = orientation; }
    public int getOrientation() { return orientation; }

    /** The Google adapters hand the child-directed tag, and mute where their format has it, to Google Mobile Ads. */
    public void applyToGoogle(boolean withMute) {
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTagForChildDirectedTreatment(childDirected
                ? RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE : RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE).build());
        if (withMute) MobileAds.setAppMuted(mute);
    }
}
