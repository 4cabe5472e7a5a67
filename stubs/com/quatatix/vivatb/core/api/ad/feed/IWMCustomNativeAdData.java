// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.ad.feed;

import com.quatatix.vivatb.core.api.event.IWMCustomNativeDataEvent;

public interface IWMCustomNativeAdData {
    void setEvent(IWMCustomNativeDataEvent event);

    void setName(String name);

    void destroy();
}
