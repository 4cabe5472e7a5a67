package com.ixleza.java.kernel;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Outline of a glass view: a rounded rectangle whose corner radius, in pixels, is capped at half
 * the shorter side, so a capsule is a shape whose radius is always that cap.
 */
public class GlassShape {
    private final float cornerRadius;

    public GlassShape(float cornerRadiusPx) {
        this.cornerRadius = Math.max(0f, cornerRadiusPx);
    }

    public static GlassShape capsule() {
        return new GlassShape(Float.MAX_VALUE);
    }

    /**
     * The corner radius used for a w by h view; a capsule 120 by 48 gives 24.
     */
    float radius(float w, float h) {
        return Math.min(cornerRadius, Math.min(w, h) * 0.5f);
    }

    Path path(float w, float h) {
        Path path = new Path();
        float r = radius(w, h);
        path.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        return path;
    }
}
