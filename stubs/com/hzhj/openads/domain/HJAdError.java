// Stand-in for the ad SDK's error, which no registry serves: the one error its stand-ins report
// is "no ad".
package com.hzhj.openads.domain;

public class HJAdError {

    private final int code;
    private final String message;

    public HJAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static HJAdError noAd() {
        return new HJAdError(-1, "no ad: ad services are not available in this build");
    }

    @Override
    public String toString() {
        return "HJAdError{code=" + code + ", message=" + message + "}";
    }
}
