// Stand-in for the ad SDK's native ad request, which no registry serves: it holds the placement id.
package com.hzhj.openads.req;

import java.util.Map;

public class HJNativeAdRequest {

    private final String placementId;

    public HJNativeAdRequest(String placementId, String userId, int adCount, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
