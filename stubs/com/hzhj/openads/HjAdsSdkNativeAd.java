// Stand-in for the ad SDK's native feed ad, which no registry serves: a load always fails through
// the listener's error callback, posted on the main thread, and the ad list stays empty.
package com.hzhj.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.domain.HJNativeAdData;
import com.hzhj.openads.listener.HJOnAdsNativeAdLoadListener;
import com.hzhj.openads.req.HJNativeAdRequest;

import java.util.Collections;
import java.util.List;

public class HjAdsSdkNativeAd {

    private final HJNativeAdRequest request;

    public HjAdsSdkNativeAd(Activity activity, HJNativeAdRequest request) {
        this.request = request;
    }

    public void loadAd(HJOnAdsNativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onError(HJAdError.noAd(), request.getPlacementId()));
    }

    public List<HJNativeAdData> getNativeAdDataList() {
        return Collections.emptyList();
    }

    public void destroy() {
    }
}
