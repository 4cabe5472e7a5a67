// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.event;

import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.models.BidPrice;

import java.util.Map;

public interface IWMCustomRewardEvent extends IWMCustomBaseEvent {
    void callLoadSuccess();

    void callLoadFail(WMAdapterError error);

    void callLoadBiddingSuccess(BidPrice price);

    void callVideoAdShow();

    void callVideoAdPlayError(WMAdapterError error);

    void callVideoAdPlayComplete();

    void callVideoAdClosed();

    void callVideoAdClick();

    void callVideoAdSkipped();

    void callVideoAdDownload();

    void callVideoAdReward(boolean isReward);

    void callVideoAdRewardWithData(boolean isReward, Map<String, Object> customData);
}
