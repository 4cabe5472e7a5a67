/*
 * press must come before move, since move measures the offset from the point that press stored; a
 * move with no press before it measures from (0, 0). Only one animator runs at a time: each press
 * or release cancels the running one and starts from the current progress and offset, so a quick
 * release during the ease-in fades from wherever the progress had reached.
 */
package com.ixleza.java.kernel;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * A glow that follows the finger over a view: press eases it in, move drags it (the offset from
 * the press point is kept for the owner), release eases glow and offset back to nothing. The
 * frame listener is called on every change and animation frame.
 */
public class InteractiveHighlight {
    public interface FrameListener {
        void onInteractiveHighlightFrame(InteractiveHighlight owner);
    }

    private final View view;
    private FrameListener frameListener;
    private ValueAnimator animator;
    private float startX;
    private float startY;
    private float x;
    private float y;
    private float offsetX;
    private float offsetY;
    private float pressProgress;

    public InteractiveHighlight(View view) {
        this.view = view;
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public float getPressProgress() {
        return pressProgress;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void press(float x, float y) {
        startX = x;
        startY = y;
        // move runs first so the offset starts at zero and the glow sits at the press point before
        // the ease-in begins.
        move(x, y);
        animate(true);
    }

    public void move(float x, float y) {
        this.x = x;
        this.y = y;
        offsetX = x - startX;
        offsetY = y - startY;
        frame();
    }

    public void release() {
        animate(false);
    }

    /** A white radial glow around the finger, as strong as the press. */
    public void draw(Canvas canvas, int width, int height) {
        if (pressProgress <= 0f || width <= 0 || height <= 0) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Full press gives 35% of 255, about 89; e.g. progress 0.5 gives round(44.625) = 45.
        int alpha = Math.round(0.35f * 255 * Math.min(1f, pressProgress));
        // The glow fades to transparent white at half the longer side from the finger, and CLAMP
        // keeps everything past that radius transparent.
        paint.setShader(new RadialGradient(x, y, Math.max(width, height) * 0.5f,
                Color.argb(alpha, 255, 255, 255), 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
    }

    private void animate(final boolean pressing) {
        if (animator != null) {
            animator.cancel();
        }
        // The starting values are captured so that a cancelled animation hands over smoothly; e.g.
        // a release at progress 0.6 with offset 20 eases both from there to 0.
        final float progress = pressProgress;
        final float fromX = offsetX;
        final float fromY = offsetY;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(pressing ? 150 : 300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                if (pressing) {
                    // A press only raises the progress; the offset keeps following move while it
                    // eases in.
                    pressProgress = progress + (1f - progress) * f;
                } else {
                    pressProgress = progress * (1f - f);
                    offsetX = fromX * (1f - f);
                    offsetY = fromY * (1f - f);
                }
                frame();
            }
        });
        animator.start();
    }

    private void frame() {
        if (frameListener != null) {
            frameListener.onInteractiveHighlightFrame(this);
        }
        view.invalidate();
    }
}
