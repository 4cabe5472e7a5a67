// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// a report point with its options.
package com.quatatix.vivask.base.mta;

import java.util.HashMap;
import java.util.Map;

public class PointEntitySigmob {

    private final Map<String, String> options = new HashMap<>();

    public Map<String, String> getOptions() {
        return options;
    }
}
