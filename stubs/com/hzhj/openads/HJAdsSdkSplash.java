// Stand-in for the ad SDK's splash ad, which no registry serves: a load always fails through the
// listener's error callback, posted on the main thread, so no ad is ever shown.
package com.hzhj.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkSplashListener;
import com.hzhj.openads.req.HJSplashAdRequest;

public class HJAdsSdkSplash {

    private final HJSplashAdRequest request;
    private final HJOnAdsSdkSplashListener listener;

    public HJAdsSdkSplash(Activity activity, HJSplashAdRequest request, HJOnAdsSdkSplashListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadAdOnly() {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onSplashAdFailToLoad(HJAdError.noAd(), request.getPlacementId()));
    }

    public void showAd(ViewGroup container) {
    }

    public void destroy() {
    }
}
