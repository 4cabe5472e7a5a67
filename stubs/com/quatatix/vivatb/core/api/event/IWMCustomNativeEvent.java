// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.event;

import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.core.api.ad.feed.IWMCustomNativeAdData;
import com.quatatix.vivatb.models.BidPrice;

import java.util.List;

public interface IWMCustomNativeEvent extends IWMCustomBaseEvent {
    void callLoadSuccess(List<? extends IWMCustomNativeAdData> results);

    void callLoadFail(WMAdapterError error);

    void callLoadBiddingSuccess(BidPrice price);
}
