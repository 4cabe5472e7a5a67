// Stand-in for the ad SDK's native-ad load listener, which no registry serves.
package com.hzhj.openads.listener;

import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsNativeAdLoadListener {
    void onFeedAdLoad(String placementId);

    void onError(HJAdError error, String placementId);
}
