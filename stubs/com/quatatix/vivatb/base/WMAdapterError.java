// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves:
// an adapter error with a code and a message.
package com.quatatix.vivatb.base;

public class WMAdapterError {

    private final int code;
    private final String message;

    public WMAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "WMAdapterError{code=" + code + ", message=" + message + "}";
    }
}
