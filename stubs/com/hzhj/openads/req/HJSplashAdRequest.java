// Stand-in for the ad SDK's splash ad request, which no registry serves: it holds the placement id.
package com.hzhj.openads.req;

import java.util.Map;

public class HJSplashAdRequest {

    private final String placementId;

    public HJSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
