// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// the creative types that the code compares.
package com.quatatix.vivask.base.common;

public enum CreativeType {
    CreativeTypeMRAIDTWO(1),
    CreativeTypeNewInterstitial(2);

    private final int value;

    CreativeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
