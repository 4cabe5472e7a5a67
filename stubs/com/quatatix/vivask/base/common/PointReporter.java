// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// sendEvent() reports to no server.
package com.quatatix.vivask.base.common;

import com.quatatix.vivask.base.models.BaseAdUnit;

import java.util.function.Consumer;

public class PointReporter {

    public static void sendEvent(String category, Object subCategory, BaseAdUnit unit, Object request,
                                 Object extra, Consumer<Object> builder) {
    }
}
