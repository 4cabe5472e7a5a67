/*
 * A dropdown selector: a trigger button that, when tapped, opens a floating menu of items in a
 * transparent overlay on the host activity's content view. Tapping an item stores its index,
 * relabels the trigger, removes the overlay and then calls the listener with the item text.
 * Tapping outside the menu only removes the overlay. The items, the selected index and the open
 * overlay are shared across these methods, so items must be set before the menu can open.
 */
package com.ixleza.java.kernel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LiquidSpinner extends FrameLayout {
    private final LiquidButton trigger;
    private CharSequence[] items = new CharSequence[0];
    /**
     * -1 means nothing is selected; no range check is applied when this is stored.
     */
    private int selectedIndex = -1;
    private OnItemSelectedListener listener;
    private Activity hostActivity;
    /**
     * The overlay currently attached to the content root; non-null means the menu is open, and
     * closeMenu uses it to detach the overlay.
     */
    private FrameLayout currentLayer;

    public interface OnItemSelectedListener {
        void onItemSelected(String item);
    }

    public LiquidSpinner(Context context) {
        this(context, null);
    }

    public LiquidSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        trigger = new LiquidButton(context);
        trigger.setShape(new GlassShape(22 * getResources().getDisplayMetrics().density));
        trigger.setText("Select");
        trigger.setTextSizeSp(14);
        addView(trigger, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(44 * getResources().getDisplayMetrics().density)));
        trigger.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { showMenu(); }
        });
        // Only set when the context is an Activity itself; otherwise showMenu returns at once.
        if (context instanceof Activity) hostActivity = (Activity) context;
    }

    public void setItems(CharSequence[] items) {
        // Null becomes an empty array so later length checks and loops need no null test; a given
        // array is stored as is.
        this.items = items == null ? new CharSequence[0] : items;
    }

    public CharSequence[] getItems() { return items; }

    public void setSelectedIndex(int position) {
        this.selectedIndex = position;
        // An out-of-range index is still stored but leaves the label alone, e.g. 5 with three
        // items keeps the old text while getSelectedIndex returns 5.
        if (position >= 0 && position < items.length) trigger.setText(items[position]);
    }

    public int getSelectedIndex() { return selectedIndex; }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) { this.listener = listener; }

    public void setTriggerWidthDp(float dp) {
        // Casting to the FrameLayout type relies on the layout params the constructor gave the
        // trigger.
        LayoutParams lp = (LayoutParams) trigger.getLayoutParams();
        lp.width = Math.round(dp * getResources().getDisplayMetrics().density);
        trigger.setLayoutParams(lp);
    }

    public void showMenu() {
        if (items.length == 0 || hostActivity == null) return;
        // Removing any open overlay first keeps repeated taps from stacking menus.
        closeMenu();
        ViewGroup root = hostActivity.findViewById(android.R.id.content);
        if (root == null) return;
        float density = getResources().getDisplayMetrics().density;
        FrameLayout overlay = new FrameLayout(getContext());
        overlay.setBackgroundColor(Color.TRANSPARENT);
        // The overlay fills the content root, so a tap outside the menu dismisses it.
        overlay.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { closeMenu(); }
        });
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Menu panel
        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(13 * density);
        bg.setColor(Color.argb(235, 248, 248, 252));
        bg.setStroke(Math.max(1, Math.round(density / 2)), Color.argb(90, 255, 255, 255));
        menu.setBackground(bg);
        menu.setElevation(12 * density);
        // A clickable panel consumes taps on separators and padding, so they don't reach the
        // overlay and close the menu.
        menu.setClickable(true);
        for (int i = 0; i < items.length; i++) {
            // Separators go only between rows, so n items get n-1 lines.
            if (i > 0) {
                View sep = new View(getContext());
                sep.setBackgroundColor(Color.argb(50, 60, 60, 67));
                menu.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(1, Math.round(density / 2))));
            }
            final int idx = i;
            TextView tv = new TextView(getContext());
            tv.setText(items[i]);
            tv.setTextSize(15);
            tv.setTextColor(Color.rgb(0, 122, 255));
            tv.setTypeface(i == selectedIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(Math.round(16 * density), 0, Math.round(16 * density), 0);
            tv.setHeight(Math.round(42 * density));
            tv.setClickable(true);
            tv.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // The label and index update first, then the overlay is removed, so the
                    // listener sees the menu closed and getSelectedIndex already current.
                    setSelectedIndex(idx);
                    closeMenu();
                    if (listener != null) listener.onItemSelected(items[idx].toString());
                }
            });
            menu.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        int[] pos = new int[2];
        int[] rootPos = new int[2];
        trigger.getLocationInWindow(pos);
        root.getLocationInWindow(rootPos);
        // Both positions are window coordinates, so subtracting gives the trigger's offset inside
        // the root; the menu sits 6dp below it.
        int x = pos[0] - rootPos[0];
        int y = pos[1] - rootPos[1] + trigger.getHeight() + Math.round(6 * density);
        int menuWidth = Math.round(200 * density);
        // Keeps the menu on screen: at density 2, a root width of 600 and x of 500, the 400px menu
        // overflows, so x = 600-400-24 = 176; a root narrower than the menu gives x = 0.
        if (x + menuWidth > root.getWidth()) x = Math.max(0, root.getWidth() - menuWidth - Math.round(12 * density));
        LayoutParams lp = new LayoutParams(menuWidth, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        overlay.addView(menu, lp);
        currentLayer = overlay;
        menu.setAlpha(0f);
        menu.setScaleY(0.9f);
        // A top pivot makes the scale-up grow downward from the trigger side.
        menu.setPivotY(0f);
        menu.animate().alpha(1f).scaleY(1f).setDuration(160).setInterpolator(new DecelerateInterpolator(1.6f)).start();
    }

    public void closeMenu() {
        if (currentLayer != null) {
            ViewParent p = currentLayer.getParent();
            FrameLayout layer = currentLayer;
            // The field is cleared before removal, so isMenuShowing reports false even when the
            // overlay has no parent.
            currentLayer = null;
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(layer);
        }
    }

    public boolean isMenuShowing() { return currentLayer != null; }
}
