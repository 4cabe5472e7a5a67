// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves.
package com.quatatix.vivask.newInterstitial;

import com.quatatix.vivask.base.common.CustomEventInterstitialListener;

public interface NewInterstitialAdListener extends CustomEventInterstitialListener {
}
