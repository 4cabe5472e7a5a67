// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// an ad unit with the fields that the code reads.
package com.quatatix.vivask.base.models;

import com.quatatix.vivask.base.models.rtb.MaterialMeta;

public class BaseAdUnit {

    private MaterialMeta material = new MaterialMeta();
    private String uuid;
    private String adslot_id;
    private int ad_type;
    private int creativeType;
    private int templateType;

    public MaterialMeta getMaterial() {
        return material;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAdslot_id() {
        return adslot_id;
    }

    public int getAd_type() {
        return ad_type;
    }

    public int getCreativeType() {
        return creativeType;
    }

    public int getTemplateType() {
        return templateType;
    }
}
