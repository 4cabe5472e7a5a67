// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves:
// the base of custom network adapters, with the extras that the mediation hands in.
package com.quatatix.vivatb.custom;

import com.quatatix.vivatb.core.api.event.IWMCustomBaseEvent;

import java.util.Map;

public abstract class WMCustomBaseAdapter {

    protected Map<String, Object> extras;

    public abstract void setEvent(IWMCustomBaseEvent event);

    public abstract void destroyAd();

    public String getChannelName() {
        return "";
    }

    public String getPlacementId() {
        return null;
    }
}
