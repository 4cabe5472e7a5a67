// Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: it starts nothing and
// shows no ad.
package com.hzhj.openads;

import android.app.Application;

public class HJAdsSdk {

    private static final HJAdsSdk INSTANCE = new HJAdsSdk();

    public static HJAdsSdk sharedAds() {
        return INSTANCE;
    }

    public void setDebugEnable(boolean enable) {
    }

    public void setAdult(boolean adult) {
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
    }

    public void startWithAppId(Application application, String appId) {
    }
}
