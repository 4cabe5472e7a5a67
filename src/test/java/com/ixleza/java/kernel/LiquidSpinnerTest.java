/*
 * Robolectric test that opens a LiquidSpinner's menu by clicking its first child, then taps the
 * "720p" entry found among the window's TextViews. It checks the reported item, the selected index
 * and that the menu closed.
 */
package com.ixleza.java.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiquidSpinnerTest {

    @Test
    public void opensItsListAndReportsTheChosenItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiquidSpinner spinner = new LiquidSpinner(activity);
        spinner.setItems(new CharSequence[]{"480p", "720p"});
        // A one-element array lets the anonymous listener hand the chosen item back to the test.
        final String[] chosen = new String[1];
        spinner.setOnItemSelectedListener(new LiquidSpinner.OnItemSelectedListener() {
            @Override public void onItemSelected(String item) {
                chosen[0] = item;
            }
        });
        activity.setContentView(spinner, new FrameLayout.LayoutParams(400, 200));
        shadowOf(Looper.getMainLooper()).idle();

        spinner.getChildAt(0).performClick();
        assertTrue(spinner.isMenuShowing());
        TextView item = null;
        // The whole window is searched with MainActivityTest.find, and the last TextView reading
        // "720p" wins.
        for (TextView view : MainActivityTest.find(activity.getWindow().getDecorView(), TextView.class)) {
            if ("720p".contentEquals(view.getText())) item = view;
        }
        item.performClick();
        assertEquals("720p", chosen[0]);
        assertEquals(1, spinner.getSelectedIndex());
        assertFalse(spinner.isMenuShowing());
    }
}
