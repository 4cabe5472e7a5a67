/*
 * Robolectric tests with native graphics draw real views into a bitmap and check pixels where
 * LiquidGlassView lies over plain backgrounds, and where GlassCapsuleTabBar places its capsule.
 * Each glass test turns off adaptive tint and the highlight, so only the chosen effect changes the
 * pixels. screenshot idles the main looper before drawing the decor view, and assertColor compares
 * RGB with a tolerance of 2 while ignoring alpha.
 */
package com.ixleza.java.kernel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import tech.teldavo.emily.dp.pd.GlassCapsuleTabBar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiquidGlassViewTest {

    @Test
    public void drawsTheColourBehindItWithItsEffects() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff3366cc);
        // A 100×60 glass is centred in the root, so at+(50, 30) is its middle.
        LiquidGlassView glass = new LiquidGlassView(activity);
        glass.setEnableAdaptiveTint(false);
        glass.setHighlight(null);
        glass.setEffects(new LiquidGlassView.Effects() {
            @Override public void apply(BackdropEffectScope scope) {
                scope.vibrancy();
            }
        });
        root.addView(glass, new FrameLayout.LayoutParams(100, 60, Gravity.CENTER));
        activity.setContentView(root);
        Bitmap shot = screenshot(activity);
        int[] at = new int[2];
        glass.getLocationInWindow(at);
        // Vibrancy raises saturation 1.5 times around the luminance (98.5): 51,102,204 → 27,103,255.
        assertColor(Color.rgb(27, 103, 255), shot.getPixel(at[0] + 50, at[1] + 30));
        // Five pixels left of the glass the root's colour is unchanged, showing that the effect
        // stays inside the glass bounds.
        assertColor(0xff3366cc, shot.getPixel(at[0] - 5, at[1] + 30));
    }

    @Test
    public void lensBendsTheBackdropNearTheEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff0000ff);
        // A red strip 110 px wide covers the left of the blue root, and the glass starts at x =
        // 100, so the strip and the glass overlap by 10 px.
        root.addView(new View(activity), new FrameLayout.LayoutParams(110, FrameLayout.LayoutParams.MATCH_PARENT));
        root.getChildAt(0).setBackgroundColor(0xffff0000);
        LiquidGlassView glass = new LiquidGlassView(activity);
        glass.setEnableAdaptiveTint(false);
        glass.setHighlight(null);
        glass.setShape(new GlassShape(0));
        glass.setEffects(new LiquidGlassView.Effects() {
            @Override public void apply(BackdropEffectScope scope) {
                scope.lens(20f, 20f);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 60);
        params.leftMargin = 100;
        params.topMargin = 100;
        root.addView(glass, params);
        activity.setContentView(root);
        Bitmap shot = screenshot(activity);
        int[] at = new int[2];
        glass.getLocationInWindow(at);
        // The glass's first 10px lie over red, but its rim shows the blue from about 14px further in.
        assertColor(0xff0000ff, shot.getPixel(at[0] + 2, at[1] + 30));
        // Five pixels left of the glass, at about x = 95, the strip itself is still drawn red,
        // unbent.
        assertColor(0xffff0000, shot.getPixel(at[0] - 5, at[1] + 30));
    }

    @Test
    public void tabBarCapsuleStartsInTheMiddleOfItsTab() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlassCapsuleTabBar bar = new GlassCapsuleTabBar(activity);
        bar.setTabs(List.of(new GlassCapsuleTabBar.TabItem("首页", android.R.drawable.ic_menu_view),
                new GlassCapsuleTabBar.TabItem("工具", android.R.drawable.ic_menu_edit)));
        FrameLayout root = new FrameLayout(activity);
        // A 400 px bar with two tabs gives each tab 200 px, so the first tab's middle lies at x =
        // 100.
        root.addView(bar, new FrameLayout.LayoutParams(400, 100));
        activity.setContentView(root);
        // Idling lets the bar lay out and position the capsule before its size and x are read.
        shadowOf(Looper.getMainLooper()).idle();
        View capsule = bar.getChildAt(1);
        // The capsule is 78 % of the 200 px tab, centred on the first tab's middle.
        assertEquals(156, capsule.getWidth());
        // The capsule's centre, x plus half its 156 px width, must land within 1 px of 100.
        assertEquals(100f, capsule.getX() + capsule.getWidth() / 2f, 1f);
    }

    /** The window as drawn, once the looper has run. */
    private static Bitmap screenshot(Activity activity) {
        // Pending layout and posted work run first, so the decor has a size and its final content
        // when it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The bitmap covers the whole decor, so its pixel coordinates are window coordinates and
        // match getLocationInWindow.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by 2 to absorb rounding in the effects; alpha is not checked.
        assertEquals(Color.red(expected), Color.red(actual), 2);
        assertEquals(Color.green(expected), Color.green(actual), 2);
        assertEquals(Color.blue(expected), Color.blue(actual), 2);
    }
}
