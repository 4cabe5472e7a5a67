/*
 * Base for a custom splash ad adapter that forwards load, show, click, skip and close events to a
 * splash event listener and reports at most one close per show. splashClosed links the show, close
 * and skip methods: a show clears it, the first close sets it and forwards, and later closes are
 * ignored until the next show. A skip forwards the skip and then goes through the same close path,
 * so a skip followed by a normal close reports a single close.
 */
package com.quatatix.vivatb.custom;

import android.view.ViewGroup;

import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.common.logger.LogFactory;
import com.quatatix.vivatb.core.api.ad.splash.IWMCustomSplashAdapter;
import com.quatatix.vivatb.core.api.event.IWMCustomBaseEvent;
import com.quatatix.vivatb.core.api.event.IWMCustomSplashEvent;
import com.quatatix.vivatb.models.BidPrice;

import java.util.Map;

public abstract class WMCustomSplashAdapter
        extends WMCustomBaseAdapter
        implements IWMCustomSplashAdapter {

    public static final String splashAdapterLogTag = "SplashAdapter";
    public IWMCustomSplashEvent splashEvent;
    /**
     * Starts false, so a close that arrives before any show is still forwarded once.
     */
    public boolean splashClosed;

    @Override
    public void setEvent(IWMCustomBaseEvent event) {
        splashEvent = (IWMCustomSplashEvent) event;
    }

    @Override
    public void destroyAd() {
        splashEvent = null;
    }

    
    public final void callLoadSuccess() {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callLoadSuccess " + getPlacementId());
        if (splashEvent != null) {
            splashEvent.callLoadSuccess();
        }
    }

    
    public final void callLoadFail(WMAdapterError error) {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callLoadFail " + getPlacementId() + " error " + error);
        if (splashEvent != null) {
            splashEvent.callLoadFail(error);
        }
    }

    public final void callLoadBiddingSuccess(BidPrice price) {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callLoadBiddingSuccess " + getPlacementId() + " price " + price);
        if (splashEvent != null) {
            splashEvent.callLoadBiddingSuccess(price);
        }
    }

    
    public final void callSplashAdShow() {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callSplashAdShow " + getPlacementId());
        if (splashEvent != null) {
            splashEvent.callSplashAdShow();
        }
        // Reset after the show is forwarded, whether or not a listener is set, so the next close
        // will be reported.
        splashClosed = false;
    }

    
    public final void callSplashAdClosed() {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callSplashAdClosed " + getPlacementId());
        // Report the close only once per show.
        if (!splashClosed) {
            // Set before the listener check, so a close that arrives after destroyAd still uses up
            // the single close for this show.
            splashClosed = true;
            if (splashEvent != null) {
                splashEvent.callSplashAdClosed();
            }
        }
    }

    
    public final void callSplashAdClick() {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callSplashAdClick " + getPlacementId());
        if (splashEvent != null) {
            splashEvent.callSplashAdClick();
        }
    }

    
    /**
     * Not final, so a subclass can override how show errors are forwarded. It leaves splashClosed
     * unchanged.
     */
    public void callSplashAdShowError(WMAdapterError error) {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callSplashAdShowError " + getPlacementId() + " error " + error);
        if (splashEvent != null) {
            splashEvent.callSplashAdShowError(error);
        }
    }

    
    public final void callSplashAdSkipped() {
        LogFactory.getLogger().d(getChannelName() + splashAdapterLogTag, () -> "callSplashAdSkipped " + getPlacementId());
        if (splashEvent != null) {
            splashEvent.callSplashAdSkipped();
        }
        // For example, a skip followed by a close from the network yields a skip event and one
        // close event. The second close is ignored because the flag is already set.
        callSplashAdClosed();
    }

    @Override
    public abstract void showAd(ViewGroup viewGroup, Map<String, Object> map);

    /**
     * A missing key or a null value gives 0. Nothing is caught, so a non-Integer value throws
     * ClassCastException.
     */
    public int getSplashType() {
        if (extras != null) {
            Object obj = extras.get("extra_splash_type");
            if (obj != null) {
                return (int) obj;
            }
        }
        return 0;
    }
}
