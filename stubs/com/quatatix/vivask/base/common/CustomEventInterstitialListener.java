// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves.
package com.quatatix.vivask.base.common;

public interface CustomEventInterstitialListener {
}
