/*
 * Draws a rounded track and its accent fill in onDraw, and moves a child LiquidGlassView thumb by
 * translation. Every position change goes through place, which stores fraction, moves the thumb,
 * redraws, and asks ActivityBackdropManager to refresh, since the glass thumb shows the track
 * beneath it. value is kept in range units and fraction in 0 to 1. setValue converts value to
 * fraction; drag converts touch x to both and is the only path that calls the listener.
 */
package com.ixleza.java.kernel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A horizontal slider over a value range (0 to 1 unless set): a track filled in the accent colour
 * up to a glass thumb. Dragging moves the value and reports each change to the listener; setValue
 * from code does not.
 */
public class LiquidSlider extends FrameLayout {
    public interface OnValueChangeListener {
        void onValueChange(LiquidSlider slider, float value);
    }

    private final float density;
    private final LiquidGlassView thumb;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener listener;
    private ValueAnimator animator;
    private float min = 0f;
    private float max = 1f;
    private float value;
    /** Thumb position, 0 to 1, which trails value while animating. */
    private float fraction;
    private int accentColor = 0xff0088ff;
    private int trackColor = 0x33787880;

    public LiquidSlider(Context context) {
        this(context, null);
    }

    public LiquidSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setMinimumHeight(Math.round(28 * density));
        thumb = new LiquidGlassView(context);
        // Opaque white at rest; onTouchEvent swaps in a translucent surface while the thumb is
        // held.
        thumb.setSurfaceColor(0xffffffff);
        addView(thumb, new LayoutParams(Math.round(38 * density), Math.round(24 * density),
                Gravity.CENTER_VERTICAL | Gravity.LEFT));
    }

    public void setValue(float value, boolean animate) {
        // Clamped into the range before converting; with min 0 and max 10, setting 12 keeps 10 and
        // targets fraction 1.
        this.value = clamp(value);
        float target = fractionOf(this.value);
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            place(target);
            return;
        }
        // Animates only the thumb's fraction; value already holds the target, so the listener is
        // not called.
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                place((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void setValueRange(float min, float max) {
        this.min = min;
        this.max = max;
        // Reclamps and re-places the thumb for the current value without animation, so a value now
        // outside the range is pulled to its nearest end.
        setValue(value, false);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        // Goes through place so the backdrop under the glass thumb refreshes with the new colour.
        place(fraction);
    }

    public void setTrackColor(int color) {
        trackColor = color;
        place(fraction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture once a drag has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // While held, the thumb grows and turns to clear glass.
                thumb.setSurfaceColor(0x33ffffff);
                thumb.animate().scaleX(1.4f).scaleY(1.4f).setDuration(120).start();
                drag(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                thumb.setSurfaceColor(0xffffffff);
                thumb.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                // Release only restores the thumb's look; the value was already set by the last
                // drag.
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplies the position after layout, since translation is in pixels and depends on the
        // current width.
        thumb.setTranslationX(fraction * (getWidth() - thumb.getWidth()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = thumb.getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;
        float line = 6 * density;
        // The fill ends at the thumb's centre; the track runs from half a thumb in from each edge.
        float x = half + fraction * (getWidth() - 2 * half);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(line);
        paint.setColor(trackColor);
        canvas.drawLine(half, cy, getWidth() - half, cy, paint);
        paint.setColor(accentColor);
        canvas.drawLine(half, cy, x, cy, paint);
    }

    private void drag(float x) {
        if (animator != null) {
            animator.cancel();
        }
        float track = getWidth() - thumb.getWidth();
        // Centres the thumb under the finger and clamps: width 238px with a 38px thumb gives track
        // 200, so x 119 gives (119 − 19) / 200 = 0.5, which maps range 0 to 10 to 5. A zero or
        // negative track gives 0.
        float f = track <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - thumb.getWidth() * 0.5f) / track));
        float newValue = min + f * (max - min);
        place(f);
        // Only a real change updates value and calls the listener, so holding still sends nothing.
        if (newValue != value) {
            value = newValue;
            if (listener != null) {
                listener.onValueChange(this, newValue);
            }
        }
    }

    private void place(float f) {
        fraction = f;
        thumb.setTranslationX(f * (getWidth() - thumb.getWidth()));
        invalidate();
        // The track under the glass thumb changed.
        ActivityBackdropManager.invalidate(this);
    }

    private float fractionOf(float v) {
        // An empty or reversed range maps every value to the left end.
        return max > min ? (v - min) / (max - min) : 0f;
    }

    private float clamp(float v) {
        // Works whichever of min and max is larger.
        return Math.max(Math.min(min, max), Math.min(Math.max(min, max), v));
    }
}
