/*
 * Draws a round dial face with a soft highlight that drifts to random spots inside it, using a
 * light or dark palette chosen from the context's night-mode flag. The constructor reads the theme
 * and starts a chain of short animations. Each animation moves the highlight from its current spot
 * to a new random target, and when it ends it starts the next one only while the drawable is
 * visible. draw reads the shared highlight position and theme flag on every frame. refreshTheme
 * re-reads the flag when the host reports a mode change.
 */
package tech.teldavo.emily.dp.pd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.Random;

public class RemoteDialDrawable extends Drawable {

    // 日间模式颜色
    private static final int LIGHT_BODY = 0xFFF7EFE2;
    private static final int LIGHT_RIM = 0xFFD9C9B0;
    private static final int LIGHT_HL = 0x99A9713F;

    // 夜间模式颜色
    private static final int DARK_BODY = 0xFF3A2E24;
    private static final int DARK_RIM  = 0xFF5A4635;
    private static final int DARK_HL   = 0x77FFD7A0;

    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path clipPath = new Path();

    // 反光位置（相对圆心 -1..1）
    private float lightX = -0.3f;
    private float lightY = -0.3f;

    /**
     * The animator driving the current leg of the drift; it is replaced each time
     * startWanderAnimation runs, after the previous one is cancelled.
     */
    private ValueAnimator wanderAnimator;
    private final Random random = new Random();

    private final Context context;
    private boolean darkMode = false;
    /**
     * Kept separately because draw calls setColor on every frame, and setColor also overwrites a
     * paint's alpha, so this value has to be re-applied afterwards.
     */
    private int alpha = 255;

    public RemoteDialDrawable(Context context) {
        this.context = context;
        // The theme is read once here; later night-mode changes only show after refreshTheme is
        // called.
        this.darkMode = isNightMode(context);
        // The drift starts before bounds are set; draw returns early while the bounds are still
        // empty.
        startWanderAnimation();
    }

    private boolean isNightMode(Context context) {
        // With a null context the light palette is used.
        if (context == null) return false;
        int uiMode = context.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 外部切换夜间模式后调用 */
    public void refreshTheme() {
        // invalidateSelf makes the next draw pick up the new palette.
        darkMode = isNightMode(context);
        invalidateSelf();
    }

    private void startWanderAnimation() {
        if (wanderAnimator != null) wanderAnimator.cancel();
        wanderAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Each leg lasts 1000 to 1499 ms, so the drift speed varies from leg to leg.
        wanderAnimator.setDuration(1000 + random.nextInt(500));
        wanderAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // The leg starts where the previous one stopped, so the highlight never jumps.
        final float startX = lightX;
        final float startY = lightY;
        // Targets fall in -0.4..0.4 of the radius on each axis: for example, nextFloat 0.9 gives
        // (0.9 - 0.5) * 0.8 = 0.32.
        final float targetX = (random.nextFloat() - 0.5f) * 0.8f;
        final float targetY = (random.nextFloat() - 0.5f) * 0.8f;

        wanderAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // The fraction is already eased by the interpolator. With a start of -0.3, a target of
            // 0.32 and a fraction of 0.5, lightX becomes -0.3 + 0.5 * 0.62 = 0.01.
            lightX = startX + fraction * (targetX - startX);
            lightY = startY + fraction * (targetY - startY);
            invalidateSelf();
        });

        wanderAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // onAnimationEnd also runs after cancel, so cancelling while hidden ends the chain
                // instead of restarting it.
                if (isVisible()) startWanderAnimation();
            }
        });
        wanderAnimator.start();
    }

    /** The light wanders only while the drawable is shown; its view hides it when it goes away. */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Hiding always cancels. Showing restarts only on a real change, so a repeated
        // setVisible(true) does not reset the current leg.
        if (!visible) wanderAnimator.cancel();
        else if (changed) startWanderAnimation();
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // The radius comes from the smaller side, so the dial stays round in non-square bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (radius <= 0) return;

        final int currentBodyColor = darkMode ? DARK_BODY : LIGHT_BODY;
        final int currentRimColor  = darkMode ? DARK_RIM  : LIGHT_RIM;
        final int currentHlColor   = darkMode ? DARK_HL   : LIGHT_HL;

        // 1) Body
        bodyPaint.setShader(null);
        // The shader is cleared and the colour set again on every frame; alpha is applied after
        // setColor because setColor replaces it.
        bodyPaint.setColor(currentBodyColor);
        bodyPaint.setAlpha(alpha);
        // At 0.94 of the radius, the body leaves room for the rim stroke inside the bounds.
        canvas.drawCircle(cx, cy, radius * 0.94f, bodyPaint);

        // 计算反光中心（画高光用）
        float hx = cx + lightX * radius;
        // lightX and lightY are fractions of the radius: with a 100 px radius and lightX of -0.3,
        // the highlight centre sits 30 px left of the dial centre.
        float hy = cy + lightY * radius;

        // 2) 高光（在主体圆内剪裁，避免溢出）
        highlightPaint.setStyle(Paint.Style.FILL);
        // A new gradient is built on every frame because its centre moves. It fades from the
        // highlight colour to fully transparent at 0.75 of the radius.
        highlightPaint.setShader(new RadialGradient(
                hx, hy, radius * 0.75f,
                new int[]{ currentHlColor, 0x00FFFFFF },
                new float[]{ 0.0f, 1.0f },
                Shader.TileMode.CLAMP
        ));

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius * 0.94f, Path.Direction.CW);
        // save and restore limit the circular clip to the highlight, so the rim drawn afterwards
        // is not clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawCircle(hx, hy, radius * 0.75f, highlightPaint);
        canvas.restore();

        // 3) Rim
        rimPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 1% of the radius and is centred on the same circle as the body edge.
        rimPaint.setStrokeWidth(radius * 0.01f);
        rimPaint.setColor(currentRimColor);
        // Alpha is set after setColor for the same reason as for the body.
        rimPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius * 0.94f, rimPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        bodyPaint.setAlpha(alpha);
        rimPaint.setAlpha(alpha);
        highlightPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bodyPaint.setColorFilter(colorFilter);
        rimPaint.setColorFilter(colorFilter);
        highlightPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the circle are transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
