package com.prilatec.sdk;

import android.content.Context;

import java.util.List;
import java.util.Random;

/**
 * Weighted first pick of a waterfall: walking the list from a start index, each entry is requested
 * with the probability of its weight (a percentage); the first entry that hits is the one to try.
 */
public class AdWeight {
    private static final Random RANDOM = new Random();
    private final List<AdEntry> adList;
    private final String adTypeName;

    public AdWeight(Context context, List<AdEntry> adList, String adTypeName) {
        this.adList = adList;
        this.adTypeName = adTypeName;
    }

    /**
     * Returns the first entry from index start on whose weight roll hits, with its weightorder
     * set to its index, or null when every entry misses.
     */
    public AdEntry applyWeight(AdEntry current, int start) {
        if (adList == null) {
            return null;
        }
        for (int i = Math.max(start, 0); i < adList.size(); i++) {
            AdEntry entry = adList.get(i);
            if (isHit(entry.getWeight())) {
                entry.weightorder = i;
                LogUtil.write_Log("AdWeight", adTypeName + " pick " + i + " (weight " + entry.getWeight() + ")");
                return entry;
            }
            LogUtil.write_Log("AdWeight", adTypeName + " skip " + i + " (weight " + entry.getWeight() + ")");
        }
        LogUtil.write_Log("AdWeight", adTypeName + " no pick after " + (current != null ? current.getAdtype() : ""));
        return null;
    }

    /** A weight of 1..99 hits with that percentage; 0 (no weight sent) and 100 or more always hit. */
    public static boolean isHit(int weight) {
        if (weight <= 0 || weight >= 100) {
            return true;
        }
        return RANDOM.nextInt(100) < weight;
    }
}
