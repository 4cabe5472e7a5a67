// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves:
// a logger that writes to android.util.Log.
package com.quatatix.vivatb.common.logger;

import android.util.Log;

import java.util.function.Supplier;

public class LogFactory {

    public interface Logger {
        void d(String tag, Supplier<Object> message);
    }

    private static final Logger LOGGER = (tag, message) -> Log.d(tag, String.valueOf(message.get()));

    public static Logger getLogger() {
        return LOGGER;
    }
}
