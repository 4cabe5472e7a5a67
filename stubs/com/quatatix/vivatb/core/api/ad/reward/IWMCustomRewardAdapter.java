// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.ad.reward;

import java.util.Map;

public interface IWMCustomRewardAdapter {
    Map<String, Object> getRewardExtraOption();
}
