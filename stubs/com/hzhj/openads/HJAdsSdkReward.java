// Stand-in for the ad SDK's rewarded video, which no registry serves: a load always fails through
// the listener's error callback, posted on the main thread, and isReady() is false.
package com.hzhj.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;

import java.util.Map;

public class HJAdsSdkReward {

    private final HJRewardAdRequest request;
    private final HJOnAdsSdkRewardListener listener;

    public HJAdsSdkReward(Activity activity, HJRewardAdRequest request, HJOnAdsSdkRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onVideoAdLoadError(HJAdError.noAd(), request.getPlacementId()));
    }

    public boolean isReady() {
        return false;
    }

    public void show(Map<String, Object> options) {
    }

    public void destroy() {
    }
}
