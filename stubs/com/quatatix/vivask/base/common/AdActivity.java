// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// launch() opens no ad screen, since ads are not shown in this build.
package com.quatatix.vivask.base.common;

import android.content.Context;
import android.os.Bundle;

public class AdActivity {

    public static void launch(Context context, Class<?> activityClass, String uuid, Bundle options, String layer) {
    }
}
