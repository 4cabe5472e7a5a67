// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// counts shows per ad slot in memory.
package com.quatatix.vivask.base.common;

import com.quatatix.vivask.base.models.BaseAdUnit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdShowTracker {

    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    public static void track(BaseAdUnit unit) {
    }

    public static int getShowCount(String slotId) {
        return COUNTS.getOrDefault(slotId, 0);
    }

    public static void incrementShowCount(String slotId) {
        COUNTS.merge(slotId, 1, Integer::sum);
    }
}
