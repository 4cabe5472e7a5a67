/*
 * Each test starts MainActivity and opens a demo page by clicking the LiquidButton at that index,
 * then idling a simulated second. Widgets are located by type with find, a depth-first walk of the
 * decor, so every pick by index depends on tree order. They are driven with clicks or synthetic
 * single-pointer touches. The sensor tests add a gravity sensor to the shadow SensorManager and
 * count its listeners to see the toggle, back navigation and activity destruction start and stop
 * it.
 */
package com.ixleza.java.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The widgets as the demo's pages use them; pages open from the menu buttons, in menu order. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The gyro test swaps in an activity built by its own controller, so find and openPage act on
     * that one.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tabTapSelectsAndReports() {
        openPage(0);
        LiquidBottomTabs tabs = find(LiquidBottomTabs.class).get(0);
        // The third tab of the first LiquidBottomTabs on page 0 is clicked; the expected toast
        // text is that tab's label.
        find(tabs, LiquidBottomTab.class).get(2).performClick();
        assertEquals(2, tabs.getSelectedIndex());
        assertEquals("消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sliderReportsDragsButNotSetValue() {
        openPage(4);
        LiquidSlider slider = find(LiquidSlider.class).get(0);
        TextView label = (TextView) ((LinearLayout) slider.getParent()).getChildAt(0);
        // A press and release at the slider's full width drive it to 1, which the label shows as
        // 32.0.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth());
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth());
        // The first slider maps 0..1 onto a refraction height of 0..32.
        assertEquals("折射高度  32.0", label.getText().toString());
        // Setting the value in code with false leaves the label untouched, unlike a drag.
        slider.setValue(0f, false);
        assertEquals("折射高度  32.0", label.getText().toString());
    }

    @Test
    public void toggleReportsAndDrivesTheGyro() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the page opens, so the toggle finds a gravity sensor to
        // listen to. One click registers one listener, and a second click removes it.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        openPage(4);
        LiquidToggle toggle = find(LiquidToggle.class).get(0);
        toggle.performClick();
        assertTrue(toggle.isSelected());
        assertEquals(1, shadowOf(manager).getListeners().size());
        toggle.performClick();
        assertEquals(0, shadowOf(manager).getListeners().size());
    }

    @Test
    public void dialogFollowsTheFinger() {
        openPage(5);
        // The first LiquidButton on page 5 opens the dialog. The dialog is taken to be the last
        // LiquidGlassView in the tree that is not itself a LiquidButton.
        find(LiquidButton.class).get(0).performClick();
        idle();
        LiquidGlassView dialog = null;
        for (LiquidGlassView view : find(LiquidGlassView.class)) {
            if (!(view instanceof LiquidButton)) dialog = view;
        }
        touch(dialog, MotionEvent.ACTION_DOWN, 20);
        // A 200 px drag to the right must move the dialog. After release and a second of idling,
        // it must return to 0 within 0.01.
        touch(dialog, MotionEvent.ACTION_MOVE, 220);
        assertTrue(dialog.getTranslationX() > 0f);
        touch(dialog, MotionEvent.ACTION_UP, 220);
        idle();
        assertEquals(0f, dialog.getTranslationX(), 0.01f);
    }

    @Test
    public void gyroHighlightFollowsTheTiltAndStopsWithThePage() throws Exception {
        // This test builds its own controller so it can later pause, stop and destroy the
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(manager).addSensor(gravity);
        openPage(4);
        find(LiquidToggle.class).get(0).performClick();
        // Up toward the screen's bottom edge: 90°.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0f, -9.8f, 0f}).build());
        LiquidGlassView card = find(LiquidGlassView.class).get(0);
        // The angle is read through three private fields: highlight on the view, style on
        // Highlight and angle on HighlightStyle.Default.
        assertEquals(90f, (Float) field(field(field(card, LiquidGlassView.class, "highlight"),
                Highlight.class, "style"), HighlightStyle.Default.class, "angle"), 0.01f);
        // Leaving the page must remove the listener. The page is then reopened so that destroying
        // the activity can be checked the same way.
        activity.onBackPressed();
        assertEquals(0, shadowOf(manager).getListeners().size());

        openPage(4);
        find(LiquidToggle.class).get(0).performClick();
        assertEquals(1, shadowOf(manager).getListeners().size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(manager).getListeners().size());
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField does not search superclasses, so type must be the class that declares
        // the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void openPage(int index) {
        find(LiquidButton.class).get(index).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task and animation frame due within one simulated second on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event is built with equal down and event times, at the given x and half the view's
        // height, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private <T extends View> List<T> find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Preorder, parents before children. It is package-visible and static so that
     * LiquidSpinnerTest can search a window with it.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
