/*
 * Decides whether an ad unit is a new-interstitial or MRAID-two creative, and shows it through the
 * MRAID interstitial flow. Both isNewInterstitialUnit and canShow need a parent readiness check
 * plus one of the two creative tests. Show tracks the unit, registers a broadcast receiver when
 * the listener has the specialized type, reports a "vopen" point with the slot's show count, and
 * launches a transparent or full-screen activity.
 */
package com.quatatix.vivask.newInterstitial;

import android.os.Bundle;

import com.quatatix.vivask.SdkManager;
import com.quatatix.vivask.base.common.AdActivity;
import com.quatatix.vivask.base.common.AdShowTracker;
import com.quatatix.vivask.base.common.TransparentAdActivity;
import com.quatatix.vivask.base.common.PointReporter;
import com.quatatix.vivask.base.common.CreativeType;
import com.quatatix.vivask.base.common.CustomEventInterstitialListener;
import com.quatatix.vivask.base.models.BaseAdUnit;
import com.quatatix.vivask.base.models.rtb.MaterialMeta;
import com.quatatix.vivask.base.mta.PointEntitySigmob;
import com.quatatix.vivask.mraid.MraidInterstitialAd;

import java.util.Map;

public class NewInterstitialAd extends MraidInterstitialAd {

    protected NewInterstitialAd(CustomEventInterstitialListener customEventInterstitialListener) {
        super(customEventInterstitialListener);
    }

    private static boolean isMraidTwoCreative(MaterialMeta materialMeta) {
        return materialMeta.creative_type == CreativeType.CreativeTypeMRAIDTWO.getValue();
    }

    private static boolean isNewInterstitialTemplate(MaterialMeta materialMeta) {
        // A new-interstitial creative with template_id 0 is rejected here, so it must carry a
        // nonzero template.
        return materialMeta.creative_type == CreativeType.CreativeTypeNewInterstitial.getValue() && materialMeta.template_id != 0;
    }

    public static boolean isNewInterstitialUnit(BaseAdUnit baseAdUnit) {
        // The static check uses isAdUnitSupported, whereas canShow relies on the instance-level
        // super.canShow.
        boolean apiReady = isAdUnitSupported(baseAdUnit);
        MaterialMeta materialMeta = baseAdUnit.getMaterial();
        boolean isNewInter = isMraidTwoCreative(materialMeta) || isNewInterstitialTemplate(materialMeta);
        if (apiReady && isNewInter)
            return true;
        return false;
    }

    @Override
    protected void setListener(CustomEventInterstitialListener customEventInterstitialListener) {
        super.setListener(customEventInterstitialListener);
    }

    @Override
    public void show(BaseAdUnit unit, Bundle options) {
        AdShowTracker.track(unit);

        super.show(unit, options);

        // Only a NewInterstitialAdListener gets the receiver that is keyed by the unit's uuid;
        // other listener types are not registered here.
        if (adListener instanceof NewInterstitialAdListener) {
            NewInterstitialAdBroadcastReceiver receiver = new NewInterstitialAdBroadcastReceiver(unit, (NewInterstitialAdListener) adListener, unit.getUuid());
            receiver.register(receiver);
        }

        Class clazz = TransparentAdActivity.class;

        String placementLayer = "new_interstitial";
        // The layer stays "new_interstitial" unless ad_type is 6 and the creative is MRAID-two.
        if (unit.getAd_type() == 6) {
            if (unit.getCreativeType() == CreativeType.CreativeTypeMRAIDTWO.getValue()) {
                placementLayer = "mraid_two";
            } else if (unit.getCreativeType() == CreativeType.CreativeTypeNewInterstitial.getValue()) {
                placementLayer = "new_interstitial";
            }
        }

        String ad_slot_id = unit.getAdslot_id();
        PointReporter.sendEvent("vopen", null, unit, null, null, point -> {
            if (point instanceof PointEntitySigmob) {
                Map<String, String> optionMap = ((PointEntitySigmob) point).getOptions();
                if (optionMap != null) {
                    // The count is written before it is incremented, so the point carries the
                    // value as it stood before this show; with no options map, neither the write
                    // nor the increment happens.
                    optionMap.put("show_count", String.valueOf(AdShowTracker.getShowCount(ad_slot_id)));
                    AdShowTracker.incrementShowCount(ad_slot_id);
                }
            }
        });

        // The transparent activity is kept when either theme_data or template type equals 1;
        // otherwise the full-screen AdActivity is used.
        if (unit.getMaterial().theme_data != 1 && unit.getTemplateType() != 1) {
            clazz = AdActivity.class;  // 全屏的mraid
        }

        // 尝试启动mraid activity
        AdActivity.launch(SdkManager.getContext(), clazz, unit.getUuid(), options, placementLayer);
    }

    @Override
    public boolean canShow(BaseAdUnit unit) {
        boolean apiReady = super.canShow(unit);
        MaterialMeta materialMeta = unit.getMaterial();
        boolean isNewInter = isMraidTwoCreative(materialMeta) || isNewInterstitialTemplate(materialMeta);
        if (apiReady && isNewInter)
            return true;
        return false;
    }
}
