// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// getContext() answers the running application's context.
package com.quatatix.vivask;

import android.content.Context;

public class SdkManager {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
