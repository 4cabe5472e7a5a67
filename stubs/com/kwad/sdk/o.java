// Stand-in for the one class of an outside ad SDK (com.kwad.sdk) that WallApi calls, which no
// registry serves: getContext() answers the running application's context.
package com.kwad.sdk;

import android.content.Context;

public class o {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
