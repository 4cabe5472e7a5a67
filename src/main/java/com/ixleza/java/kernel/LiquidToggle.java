/*
 * Draws a rounded track in onDraw and slides a child LiquidGlassView thumb by translation, using
 * the view's own selected state as the on/off value. performClick flips that state through
 * setSelected and then reports it. onLayout re-places the thumb when the size changes, since its
 * target x depends on the width.
 */
package com.ixleza.java.kernel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * An on/off switch: a track, green when on, with a glass thumb at its right end when on and at
 * its left end when off. A tap flips it and reports the new state; setSelected from code does not.
 */
public class LiquidToggle extends FrameLayout {
    public interface OnSelectListener {
        void onSelect(LiquidToggle toggle, boolean selected);
    }

    private final float density;
    private final LiquidGlassView thumb;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSelectListener listener;

    public LiquidToggle(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
        setMinimumWidth(dp(56));
        setMinimumHeight(dp(28));
        thumb = new LiquidGlassView(context);
        thumb.setSurfaceColor(0xffffffff);
        addView(thumb, new LayoutParams(dp(32), dp(24), Gravity.CENTER_VERTICAL | Gravity.LEFT));
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setSelected(boolean selected, boolean animate) {
        super.setSelected(selected);
        // On sits 2dp in from the right end and off 2dp in from the left, as thumbX computes.
        float x = thumbX();
        if (animate) {
            thumb.animate().translationX(x).setDuration(200).start();
        } else {
            // Cancels any running slide so it cannot finish at the old position afterwards.
            thumb.animate().cancel();
            thumb.setTranslationX(x);
        }
        invalidate();
        // The track under the glass thumb changed colour.
        ActivityBackdropManager.invalidate(this);
    }

    @Override
    public boolean performClick() {
        setSelected(!isSelected(), true);
        if (listener != null) {
            listener.onSelect(this, isSelected());
        }
        // The flip happens before super.performClick, so a click listener already sees the new
        // state.
        return super.performClick();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            thumb.animate().cancel();
            thumb.setTranslationX(thumbX());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isSelected() ? 0xff34c759 : 0x4d787880);
        // A radius of half the height gives the track round ends.
        float r = getHeight() * 0.5f;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, paint);
    }

    private float thumbX() {
        // E.g. at density 2, a 112px-wide toggle with a 64px thumb: on gives 112 − 64 − 4 = 44,
        // off gives 4.
        return isSelected() ? getWidth() - thumb.getWidth() - dp(2) : dp(2);
    }

    private int dp(float value) {
        return Math.round(value * density);
    }
}
