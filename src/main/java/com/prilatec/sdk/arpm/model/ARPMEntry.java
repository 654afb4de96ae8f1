package com.prilatec.sdk.arpm.model;

import org.json.JSONObject;

/** The label-service data of one ad-list answer, passed along with every adapter load. */
public class ARPMEntry {
    private final JSONObject label;
    private final String adId;

    public ARPMEntry(JSONObject label, String adId) {
        this.label = label;
        this.adId = adId;
    }
}
