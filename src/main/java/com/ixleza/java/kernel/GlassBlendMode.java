package com.ixleza.java.kernel;

import android.graphics.PorterDuff;

/**
 * How a highlight is laid onto the glass; PLUS adds its light to the colours below.
 */
public enum GlassBlendMode {
    PLUS(PorterDuff.Mode.ADD);

    final PorterDuff.Mode mode;

    GlassBlendMode(PorterDuff.Mode mode) {
        this.mode = mode;
    }
}
