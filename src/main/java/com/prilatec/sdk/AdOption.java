package com.prilatec.sdk;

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
}
