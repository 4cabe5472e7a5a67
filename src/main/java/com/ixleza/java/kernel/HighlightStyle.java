package com.ixleza.java.kernel;

import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;

/**
 * Colours the rim stroke of a glass view's highlight.
 */
public interface HighlightStyle {
    /**
     * Sets paint up for a rim around bounds; angle is in degrees, or NaN for the style's own.
     */
    void apply(Paint paint, RectF bounds, float alpha, float angle);

    /**
     * Light coming from angle (0 = right, 90 = down): the rim is brightest on the side facing it
     * and on the opposite side, fading to nothing in between; a larger falloff narrows the bright
     * arcs.
     */
    class Default implements HighlightStyle {
        private final int color;
        private final GlassBlendMode blendMode;
        private final float angle;
        private final float falloff;

        public Default(int color, GlassBlendMode blendMode, float angle, float falloff) {
            this.color = color;
            this.blendMode = blendMode;
            this.angle = angle;
            this.falloff = falloff;
        }

        @Override
        public void apply(Paint paint, RectF bounds, float alpha, float angle) {
            double light = Math.toRadians(Float.isNaN(angle) ? this.angle : angle);
            int[] colors = new int[37];
            for (int i = 0; i < colors.length; i++) {
                double cos = Math.abs(Math.cos(Math.toRadians(i * 10) - light));
                float strength = (float) Math.pow(cos, 1 + 2 * Math.max(0f, falloff)) * alpha;
                int a = Math.round(Math.max(0f, Math.min(1f, strength)) * ((color >>> 24) & 0xff));
                colors[i] = (a << 24) | (color & 0xffffff);
            }
            paint.setShader(new SweepGradient(bounds.centerX(), bounds.centerY(), colors, null));
            paint.setXfermode(blendMode == null ? null : new PorterDuffXfermode(blendMode.mode));
        }
    }
}
