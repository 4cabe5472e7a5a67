// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// an ad's material with the fields that the code reads.
package com.quatatix.vivask.base.models.rtb;

public class MaterialMeta {
    public int creative_type;
    public int template_id;
    public int theme_data;
}
