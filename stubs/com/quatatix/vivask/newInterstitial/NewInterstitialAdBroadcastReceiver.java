// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// register() listens for nothing, since no ad screen is ever opened.
package com.quatatix.vivask.newInterstitial;

import com.quatatix.vivask.base.models.BaseAdUnit;

public class NewInterstitialAdBroadcastReceiver {

    public NewInterstitialAdBroadcastReceiver(BaseAdUnit unit, NewInterstitialAdListener listener, String uuid) {
    }

    public void register(NewInterstitialAdBroadcastReceiver receiver) {
    }
}
