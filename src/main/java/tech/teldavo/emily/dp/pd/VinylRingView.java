/*
 * Draws a set of concentric circle outlines around the view's centre. Their radii are fractions of
 * 1.15 times half the shorter side of the view. The setters clamp their input where needed, update
 * the paint or the fields, and trigger a redraw.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VinylRingView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int ringCount = 5;                     // 同心圆环数量
    private float ringGapRatio = 0.06f;            // 圆环间距
    private float strokeWidthDp = 1.2f;            // 线条粗细，可通过 setStrokeWidthDp 动态设置

    public VinylRingView(Context context) {
        super(context);
        init();
    }

    public VinylRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VinylRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        // 默认半透明白色，可通过 setRingColor 动态修改
        ringPaint.setColor(Color.argb(10, 255, 255, 255));
        ringPaint.setStrokeWidth(dp2px(strokeWidthDp));
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(false);
        setFocusable(false);
    }

    public void setRingCount(int count) {
        // Values below 1 are raised to 1, so at least one ring is always drawn.
        this.ringCount = count < 1 ? 1 : count;
        invalidate();
    }

    public void setRingColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidthDp(float strokeWidthDp) {
        this.strokeWidthDp = strokeWidthDp;
        // Converted to pixels immediately, using the current display density.
        ringPaint.setStrokeWidth(dp2px(strokeWidthDp));
        invalidate();
    }

    public void setRingGapRatio(float ringGapRatio) {
        // 不大于 0 时取 0.02；最大为 0.3
        this.ringGapRatio = (ringGapRatio <= 0 ? 0.02f : (ringGapRatio >= 0.3f ? 0.3f : ringGapRatio));
        invalidate();
    }

    private float dp2px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        float centerX = width / 2f;
        float centerY = height / 2f;
        // 最大半径为短边一半的 1.15 倍
        float maxRadius = Math.min(width, height) / 2f * 1.15f;

        for (int i = 0; i < ringCount; i++) {
            // In a 200x300 view, maxRadius is 115. With the defaults, the rings run from 115 ×
            // 0.57 ≈ 65.6 up to 115 × 0.81 ≈ 93.2. Larger gaps or more rings push the outer radii
            // past the view's edge, where they are clipped.
            float radius = maxRadius * (0.57f + i * ringGapRatio);
            if (radius <= 0) continue;
            canvas.drawCircle(centerX, centerY, radius, ringPaint);
        }
    }
}
