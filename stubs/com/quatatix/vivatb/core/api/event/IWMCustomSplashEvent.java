// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.event;

import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.models.BidPrice;

public interface IWMCustomSplashEvent extends IWMCustomBaseEvent {
    void callLoadSuccess();

    void callLoadFail(WMAdapterError error);

    void callLoadBiddingSuccess(BidPrice price);

    void callSplashAdShow();

    void callSplashAdClosed();

    void callSplashAdClick();

    void callSplashAdShowError(WMAdapterError error);

    void callSplashAdSkipped();
}
