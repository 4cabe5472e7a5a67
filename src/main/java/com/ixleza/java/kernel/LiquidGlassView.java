package com.ixleza.java.kernel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A pane of liquid glass: draws what lies behind it in its window (taken from the window's
 * backdrop snapshot, see ActivityBackdropManager), changed by its effects, clipped to its shape,
 * then its surface colour, the content-background callback and the highlight rim, and its children
 * on top. Plain Canvas and Bitmap work, so it draws the same on every API level.
 */
public class LiquidGlassView extends FrameLayout {
    /** Replaces the view's own effect settings with those it sets on the scope. */
    public interface Effects {
        void apply(BackdropEffectScope scope);
    }

    /** Draws over the glass, under the children, clipped to shapePath. */
    public interface DrawCallback {
        void draw(Canvas canvas, LiquidGlassView view, Path shapePath);
    }

    private static final Highlight EDGE_HIGHLIGHT = new Highlight(0.5f, 0f, 0.6f,
            new HighlightStyle.Default(0xffffffff, GlassBlendMode.PLUS, 45f, 1f));

    final float density;
    final BackdropEffectScope defaults = new BackdropEffectScope();
    private Effects effects;
    private GlassShape shape = GlassShape.capsule();
    private Highlight highlight = EDGE_HIGHLIGHT;
    private float backdropOpacity = 1f;
    private int surfaceColor;
    private DrawCallback contentBackground;
    /** Tint and content colour follow the brightness of the backdrop. */
    boolean adaptive = true;
    /** Whether the last backdrop drawn, with its surface colour, was light. */
    boolean backdropLight;
    private boolean dynamicBackground;
    private UISensor sensor;
    private ActivityBackdropManager.Backdrop backdrop;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public LiquidGlassView(Context context) {
        this(context, null);
    }

    public LiquidGlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        defaults.vibrancy();
        defaults.blur(2f * density);
        defaults.lens(12f * density, 24f * density);
    }

    public void setVibrancyEnabled(boolean enabled) {
        defaults.vibrancy = enabled;
        invalidate();
    }

    public void setShape(GlassShape shape) {
        this.shape = shape;
        invalidate();
    }

    public void setBlurRadiusDp(float radiusDp) {
        defaults.blur(radiusDp * density);
        invalidate();
    }

    public void setLensDp(float heightDp, float amountDp, boolean depthEffect, boolean chromaticAberration) {
        defaults.lens(heightDp * density, amountDp * density, depthEffect, chromaticAberration);
        invalidate();
    }

    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
        invalidate();
    }

    public void setBackdropOpacity(float opacity) {
        backdropOpacity = Math.max(0f, Math.min(1f, opacity));
        invalidate();
    }

    public void setSurfaceColor(int color) {
        surfaceColor = color;
        invalidate();
    }

    public void setOnDrawContentBackground(DrawCallback callback) {
        contentBackground = callback;
        invalidate();
    }

    public void setEffects(Effects effects) {
        this.effects = effects;
        invalidate();
    }

    // Pixel and on/off settings; a radius past half the shorter side makes a capsule.
    public void setCornerRadius(int radiusPx) {
        setShape(new GlassShape(radiusPx));
    }

    /** How far the rim bends the backdrop: the lens amount. */
    public void setRefractionHeight(int heightPx) {
        defaults.lensAmount = heightPx;
        invalidate();
    }

    /** How wide the bent rim is: the lens height. */
    public void setBevelWidth(int widthPx) {
        defaults.lensHeight = Math.max(0, widthPx);
        invalidate();
    }

    public void setDispersionStrength(float strength) {
        defaults.dispersion = Math.max(0f, strength);
        invalidate();
    }

    /** The highlight's light comes from where the device's gravity sensor says up is. */
    public void setEnableSensorHighlight(boolean enabled) {
        if (sensor != null) {
            sensor.stop();
        }
        sensor = enabled ? new UISensor(getContext()) : null;
        if (sensor != null) {
            sensor.onChange = new Runnable() {
                @Override public void run() {
                    invalidate();
                }
            };
            if (isAttachedToWindow()) {
                sensor.start();
            }
        }
        invalidate();
    }

    public void setEnableAdaptiveTint(boolean enabled) {
        adaptive = enabled;
        invalidate();
    }

    /** Retakes the window's backdrop every frame, for backgrounds that move. */
    public void setEnableDynamicBackground(boolean enabled) {
        dynamicBackground = enabled;
        if (isAttachedToWindow()) {
            ActivityBackdropManager.setContinuousCapture(this, enabled);
        }
    }

    public void setEnableBackdropBlur(boolean enabled) {
        defaults.blur(enabled ? Math.max(defaults.blurRadius, 2f * density) : 0f);
        invalidate();
    }

    public void setEnableEdgeHighlight(boolean enabled) {
        setHighlight(enabled ? (highlight != null ? highlight : EDGE_HIGHLIGHT) : null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        backdrop = ActivityBackdropManager.attach(this);
        if (dynamicBackground) {
            ActivityBackdropManager.setContinuousCapture(this, true);
        }
        if (sensor != null) {
            sensor.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (backdrop != null) {
            backdrop.glass.remove(this);
            backdrop = null;
        }
        if (sensor != null) {
            sensor.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        // Glass is left out of the backdrop snapshot, children included.
        if (!ActivityBackdropManager.capturing) {
            super.draw(canvas);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        Path path = shape.path(w, h);
        canvas.save();
        canvas.clipPath(path);
        float luminance = drawBackdrop(canvas, w, h);
        float surfaceAlpha = Color.alpha(surfaceColor) / 255f;
        luminance = luminance * (1f - surfaceAlpha) + luminance(surfaceColor) * surfaceAlpha;
        backdropLight = luminance > 0.6f;
        if (surfaceColor != 0) {
            canvas.drawColor(surfaceColor);
        }
        if (adaptive) {
            // A light veil over dark backdrops and a dark one over light backdrops.
            canvas.drawColor(backdropLight ? 0x14000000 : 0x1fffffff);
            applyContentColor(backdropLight);
        }
        if (contentBackground != null) {
            contentBackground.draw(canvas, this, path);
        }
        if (highlight != null) {
            float angle = sensor != null && sensor.isStarted() ? sensor.getGravityAngle() : Float.NaN;
            highlight.draw(canvas, path, w, h, density, angle);
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /** Called while drawing with adaptive colour on, before the children draw. */
    void applyContentColor(boolean light) {
    }

    /** Draws the backdrop and returns its mean luminance, 0 to 1. */
    private float drawBackdrop(Canvas canvas, int w, int h) {
        ActivityBackdropManager.Backdrop source = backdrop != null ? backdrop : ActivityBackdropManager.of(this);
        if (source.bitmap == null || source.stale) {
            source.capture();
        }
        View root = source.root();
        if (source.bitmap == null || root == null) {
            return 0f;
        }
        BackdropEffectScope scope = defaults;
        if (effects != null) {
            scope = new BackdropEffectScope();
            effects.apply(scope);
        }
        int scale = ActivityBackdropManager.SCALE;
        int[] at = new int[2];
        int[] rootAt = new int[2];
        getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        int gw = (w + scale - 1) / scale;
        int gh = (h + scale - 1) / scale;
        int[] pixels = scope.render(source.bitmap, Math.round((at[0] - rootAt[0]) / (float) scale),
                Math.round((at[1] - rootAt[1]) / (float) scale), gw, gh, scale,
                shape.radius(w, h), backdropOpacity);
        if (pixels == null) {
            return 0f;
        }
        float sum = 0f;
        for (int c : pixels) {
            sum += luminance(c);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, gw, gh, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, gw * scale, gh * scale), bitmapPaint);
        return sum / pixels.length;
    }

    private static float luminance(int c) {
        return (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f;
    }
}
