// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.ad.splash;

import android.view.ViewGroup;

import java.util.Map;

public interface IWMCustomSplashAdapter {
    void showAd(ViewGroup container, Map<String, Object> options);
}
