// Stand-in for the ad SDK's splash listener, which no registry serves.
package com.hzhj.openads.listener;

import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsSdkSplashListener {
    void onSplashAdSuccessLoad(String placementId);

    void onSplashAdSuccessPresent();

    void onSplashAdFailToLoad(HJAdError error, String placementId);

    void onSplashClosed();

    void onSplashAdClicked();
}
