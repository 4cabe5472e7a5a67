// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// an interstitial that supports no ad unit and shows nothing.
package com.quatatix.vivask.mraid;

import android.os.Bundle;

import com.quatatix.vivask.base.common.CustomEventInterstitialListener;
import com.quatatix.vivask.base.models.BaseAdUnit;

public class MraidInterstitialAd {

    protected CustomEventInterstitialListener adListener;

    protected MraidInterstitialAd(CustomEventInterstitialListener listener) {
        adListener = listener;
    }

    public static boolean isAdUnitSupported(BaseAdUnit unit) {
        return false;
    }

    protected void setListener(CustomEventInterstitialListener listener) {
        adListener = listener;
    }

    public boolean canShow(BaseAdUnit unit) {
        return false;
    }

    public void show(BaseAdUnit unit, Bundle options) {
    }
}
