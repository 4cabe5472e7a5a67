/*
 * Base for a custom rewarded video adapter that forwards load, playback, click, skip and reward
 * events to a reward event listener. setEvent stores the listener by casting the generic event,
 * and destroyAd clears it. Every call* method writes a debug log tagged with the channel name plus
 * the adapter tag and including the placement id, then forwards only if the listener is still set.
 * Events fired before setEvent or after destroyAd are logged and dropped. getRewardType reads the
 * reward type from the inherited extras map.
 */
package com.quatatix.vivatb.custom;

import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.common.logger.LogFactory;
import com.quatatix.vivatb.core.api.ad.reward.IWMCustomRewardAdapter;
import com.quatatix.vivatb.core.api.event.IWMCustomBaseEvent;
import com.quatatix.vivatb.core.api.event.IWMCustomRewardEvent;
import com.quatatix.vivatb.models.BidPrice;

import java.util.Collections;
import java.util.Map;

public abstract class WMCustomRewardAdapter
        extends WMCustomBaseAdapter
        implements IWMCustomRewardAdapter {


    
    /**
     * Static and not final, so assigning it changes the log tag for every reward adapter at once.
     */
    public static String rewardAdapterLogTag = "RewardAdapter";
    public IWMCustomRewardEvent rewardEvent;

    @Override
    public void setEvent(IWMCustomBaseEvent event) {
        // Throws ClassCastException if the event is not a reward event.
        this.rewardEvent = (IWMCustomRewardEvent) event;
    }

    @Override
    public void destroyAd() {
        rewardEvent = null;
    }

    /**
     * Returns an immutable empty map by default. A caller that tries to add entries gets
     * UnsupportedOperationException, so a subclass that supplies options must override this
     * method.
     */
    @Override
    public Map<String, Object> getRewardExtraOption() {
        return Collections.emptyMap();
    }

    
    public final void callLoadSuccess() {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callLoadSuccess " + getPlacementId());
        if (rewardEvent != null) {
            rewardEvent.callLoadSuccess();
        }
    }

    
    public final void callLoadFail(WMAdapterError error) {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callLoadFail " + getPlacementId() + " error " + error);
        if (rewardEvent != null) {
            rewardEvent.callLoadFail(error);
        }
    }

    public final void callLoadBiddingSuccess(BidPrice price) {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callLoadBiddingSuccess " + getPlacementId() + " price " + price);
        if (rewardEvent != null) {
            rewardEvent.callLoadBiddingSuccess(price);
        }
    }

    
    public final void callVideoAdShow() {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdShow " + getPlacementId());
        if (rewardEvent != null) {
            rewardEvent.callVideoAdShow();
        }
    }

    
    public final void callVideoAdPlayError(WMAdapterError error) {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdPlayError " + getPlacementId() + " error " + error);
        if (rewardEvent != null) {
            rewardEvent.callVideoAdPlayError(error);
        }
    }

    
    public final void callVideoAdPlayComplete() {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdPlayComplete " + getPlacementId());
        if (rewardEvent != null) {
            rewardEvent.callVideoAdPlayComplete();
        }
    }

    
    public final void callVideoAdClosed() {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdClosed " + getPlacementId());
        if (rewardEvent != null) {
            rewardEvent.callVideoAdClosed();
        }
    }

    
    public final void callVideoAdClick() {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdClick " + getPlacementId());
        if (rewardEvent != null) {
            rewardEvent.callVideoAdClick();
        }
    }

    
    public final void callVideoAdSkipped() {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdSkipped " + getPlacementId());
        if (rewardEvent != null) {
            rewardEvent.callVideoAdSkipped();
        }
    }

    
    /**
     * Unlike the other call* methods here this one is not final, so a subclass can override it and
     * change or suppress the forwarding.
     */
    public void callVideoAdDownload() {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdDownload " + getPlacementId());
        if (rewardEvent != null) {
            rewardEvent.callVideoAdDownload();
        }
    }

    
    /**
     * Forwards only the boolean. Use callVideoAdRewardWithData when the listener also needs extra
     * fields.
     */
    public final void callVideoAdReward(boolean isReward) {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdReward " + getPlacementId() + " isReward " + isReward);
        if (rewardEvent != null) {
            rewardEvent.callVideoAdReward(isReward);
        }
    }

    
    /**
     * The custom data map is passed on as the same reference and logged through its string form. A
     * null map is forwarded without a check.
     */
    public final void callVideoAdRewardWithData(boolean isReward, Map<String, Object> customData) {
        LogFactory.getLogger().d(getChannelName() + rewardAdapterLogTag, () -> "callVideoAdRewardWithData " + getPlacementId() + " isReward " + isReward + " customData " + customData);
        if (rewardEvent != null) {
            rewardEvent.callVideoAdRewardWithData(isReward, customData);
        }
    }

    
    /**
     * No exception is caught, so a stored non-Integer value throws ClassCastException. A missing
     * key or a null value gives 1.
     */
    public final int getRewardType() {
        if (extras != null) {
            Object obj = extras.get("extra_reward_type");
            if (obj != null) {
                return (int) obj;
            }
        }
        return 1;
    }
}
