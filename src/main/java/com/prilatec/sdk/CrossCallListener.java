package com.prilatec.sdk;

/** Receives an ad list entry that the host (e.g. the open-bidding helper) must load itself. */
public interface CrossCallListener {
    void onCalled(AdEntry entry);
}
