/*
 * Base for a custom native ad adapter that reports load results to a native event listener and
 * reads ad options from the inherited extras map. setEvent sets the listener and destroyAd clears
 * it. Each call* method logs, then forwards only while the listener is set. The getters return
 * fixed defaults when extras lacks a key.
 */
package com.quatatix.vivatb.custom;

import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.common.logger.LogFactory;
import com.quatatix.vivatb.common.util.NumberUtils;
import com.quatatix.vivatb.core.api.ad.feed.IWMCustomNativeAdData;
import com.quatatix.vivatb.core.api.event.IWMCustomBaseEvent;
import com.quatatix.vivatb.core.api.event.IWMCustomNativeEvent;
import com.quatatix.vivatb.models.BidPrice;

import java.util.List;

public abstract class WMCustomNativeAdapter extends WMCustomBaseAdapter {

    public static final String nativeAdapterLogTag = "NativeAdapter";
    public IWMCustomNativeEvent nativeEvent;

    @Override
    public void setEvent(IWMCustomBaseEvent baseEvent) {
        // The cast throws ClassCastException if the event passed in is not a native event.
        this.nativeEvent = (IWMCustomNativeEvent) baseEvent;
    }

    @Override
    public void destroyAd() {
        nativeEvent = null;
    }

    
    /**
     * The list is forwarded as given, with no check for an empty or null list.
     */
    public final void callLoadSuccess(final List<? extends IWMCustomNativeAdData> results) {
        LogFactory.getLogger().d(getChannelName() + nativeAdapterLogTag, () -> "callLoadSuccess " + getPlacementId() + " list " + results);
        if (nativeEvent != null) {
            nativeEvent.callLoadSuccess(results);
        }
    }

    
    public final void callLoadFail(WMAdapterError error) {
        LogFactory.getLogger().d(getChannelName() + nativeAdapterLogTag, () -> "callLoadFail " + getPlacementId() + " error " + error);
        if (nativeEvent != null) {
            nativeEvent.callLoadFail(error);
        }
    }

    
    public final void callLoadBiddingSuccess(BidPrice price) {
        LogFactory.getLogger().d(getChannelName() + nativeAdapterLogTag, () -> "callLoadBiddingSuccess " + getPlacementId() + " price " + price);
        if (nativeEvent != null) {
            nativeEvent.callLoadBiddingSuccess(price);
        }
    }

    
    public abstract boolean isExpressRender();

    
    /**
     * Any failure while reading is caught and yields 1. That covers a key mapped to null and any
     * non-Integer value; for example, a stored Long 3 fails the cast and returns 1.
     */
    public int getAdCount() {
        try {
            if (extras != null && extras.containsKey("extra_ad_count")) {
                return (int) extras.get("extra_ad_count");
            }
        } catch (Throwable e) {
        }
        return 1;
    }

    
    /**
     * Unlike getAdCount, nothing is caught here, so a non-Integer value throws. A missing key or a
     * null value gives -1.
     */
    public int getNativeAdType() {
        if (extras != null) {
            Object obj = extras.get("extra_ad_template_type");
            if (obj != null) {
                return (int) obj;
            }
        }
        return -1;
    }

    
    /**
     * Converts with NumberUtils.parseInt instead of a cast, so the stored value need not be an
     * Integer. A missing key or a null value gives 1.
     */
    public int getNativeSubType() {
        if (extras != null) {
            final Object obj = extras.get("extra_sub_type");
            if (obj != null) {
                return NumberUtils.parseInt(obj);
            }
        }
        return 1;
    }
}
