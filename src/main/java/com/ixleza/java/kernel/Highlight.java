package com.ixleza.java.kernel;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Light rim along the edge of a glass view: a stroke widthDp wide, softened by blurRadius dp,
 * at the given alpha, coloured by its style.
 */
public class Highlight {
    private final float widthDp;
    private final float blurRadius;
    private final float alpha;
    private final HighlightStyle style;

    public Highlight(float widthDp, float blurRadius, float alpha, HighlightStyle style) {
        this.widthDp = widthDp;
        this.blurRadius = blurRadius;
        this.alpha = alpha;
        this.style = style;
    }

    void draw(Canvas canvas, Path shape, float w, float h, float density, float angle) {
        if (widthDp <= 0f || alpha <= 0f) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the outline, which the caller clips, so twice the width keeps
        // widthDp of it inside.
        paint.setStrokeWidth(2f * widthDp * density);
        if (blurRadius > 0f) {
            paint.setMaskFilter(new BlurMaskFilter(blurRadius * density, BlurMaskFilter.Blur.NORMAL));
        }
        style.apply(paint, new RectF(0, 0, w, h), alpha, angle);
        canvas.drawPath(shape, paint);
    }
}
