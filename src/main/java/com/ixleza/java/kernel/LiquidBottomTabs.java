/*
 * Lays LiquidBottomTab views into an equal-weight row inside the glass and draws a translucent
 * indicator from the content-background callback, so it sits over the glass but under the tabs. A
 * tab tap and setSelectedIndex both set the selection. The float indicator animates from wherever
 * it currently is. applyColors retints every tab when the selection, a colour, or the glass's
 * light/dark reading changes. The base view calls applyContentColor during its draw, after it has
 * set backdropLight.
 */
package com.ixleza.java.kernel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A glass bar of equal-width tabs with an indicator behind the selected one. A tap selects its
 * tab and reports it, and so does setSelectedIndex. The selected tab is drawn in the accent
 * colour, the others in the adaptive colour when that is on, else in the bar's content colour
 * once one is set, else in their own text colour.
 */
public class LiquidBottomTabs extends LiquidGlassView {
    public interface OnTabSelectedListener {
        void onTabSelected(LiquidBottomTabs tabs, int index);
    }

    private final LinearLayout row;
    private final List<LiquidBottomTab> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTabSelectedListener listener;
    private ValueAnimator animator;
    /**
     * Starts at 0, so the first tab added shows as selected before any call to setSelectedIndex.
     */
    private int selectedIndex;
    /** Indicator position in tabs, animated between indexes. */
    private float indicator;
    private boolean circularIndicator;
    /** Negative for a capsule indicator. */
    private float indicatorCornerRadius = -1f;
    private boolean hasContentColor;
    private int contentColor;
    private int accentColor = 0xff0078ff;

    public LiquidBottomTabs(Context context) {
        this(context, null);
    }

    public LiquidBottomTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        // Padding is 4dp on each side; drawIndicator subtracts these same paddings, so the
        // indicator stays aligned with the tabs.
        int pad = Math.round(4 * density);
        row.setPadding(pad, pad, pad, pad);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnDrawContentBackground(new DrawCallback() {
            @Override public void draw(Canvas canvas, LiquidGlassView view, Path shapePath) {
                drawIndicator(canvas);
            }
        });
    }

    public void setAdaptiveContentColorEnabled(boolean enabled) {
        setEnableAdaptiveTint(enabled);
        applyColors();
    }

    public void setCircularIndicator(boolean circular) {
        circularIndicator = circular;
        invalidate();
    }

    public void setPanelCornerRadiusDp(float radiusDp) {
        setShape(new GlassShape(radiusDp * density));
    }

    public void useCapsulePanel() {
        setShape(GlassShape.capsule());
    }

    public void setIndicatorCornerRadiusDp(float radiusDp) {
        indicatorCornerRadius = radiusDp * density;
        invalidate();
    }

    public void setContentColor(int color) {
        hasContentColor = true;
        contentColor = color;
        applyColors();
    }

    public void setAccentColor(int color) {
        accentColor = color;
        applyColors();
    }

    public void setContainerColor(int color) {
        setSurfaceColor(color);
    }

    public void addTab(LiquidBottomTab tab) {
        // The index is fixed when the tab is added, so each tab's tap selects the position it was
        // added at.
        final int index = tabs.size();
        tabs.add(tab);
        // Zero width with weight 1 gives every tab an equal share of the row's width.
        row.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setSelectedIndex(index, true);
            }
        });
        // Retints all tabs so the new one follows the current selection and colour rules at once.
        applyColors();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /** Out-of-range indexes are ignored. */
    public void setSelectedIndex(int index, boolean animate) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        selectedIndex = index;
        // Cancelling first stops an older animation from writing indicator after this call.
        if (animator != null) {
            animator.cancel();
        }
        if (animate) {
            // Starts from the indicator's current, possibly mid-animation, position, e.g. from 0.6
            // toward 2, so a quick second tap continues smoothly.
            animator = ValueAnimator.ofFloat(indicator, index);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    indicator = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            indicator = index;
            invalidate();
        }
        applyColors();
        // Every in-range call reports, including re-selecting the current tab and calls with
        // animate false.
        if (listener != null) {
            listener.onTabSelected(this, index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    void applyContentColor(boolean light) {
        applyColors();
    }

    private void applyColors() {
        for (int i = 0; i < tabs.size(); i++) {
            LiquidBottomTab tab = tabs.get(i);
            // The selected tab gets the accent. Otherwise, with adaptive on, it gets near-black
            // over a light backdrop and white over a dark one. Failing both, it gets the bar's
            // content colour if one was set, else its own textColor.
            if (i == selectedIndex) {
                tab.tint(accentColor);
            } else if (adaptive) {
                tab.tint(backdropLight ? 0xff181818 : 0xffffffff);
            } else {
                tab.tint(hasContentColor ? contentColor : tab.textColor);
            }
        }
    }

    /** A fill of the accent colour at 20% behind the selected tab: its slot, or a circle in it. */
    private void drawIndicator(Canvas canvas) {
        if (tabs.isEmpty()) {
            return;
        }
        // Slot width is the row's inner width split evenly, e.g. width 408, 4px padding each side
        // and 4 tabs gives 400 / 4 = 100; with indicator at 1.5, left is 4 + 150 = 154.
        float slot = (float) (getWidth() - row.getPaddingLeft() - row.getPaddingRight()) / tabs.size();
        float top = row.getPaddingTop();
        float bottom = getHeight() - row.getPaddingBottom();
        float left = row.getPaddingLeft() + slot * indicator;
        // Keeps the accent's RGB and scales only its alpha, e.g. an opaque 255 becomes 51.
        indicatorPaint.setColor(Color.argb(Math.round(Color.alpha(accentColor) * 0.2f),
                Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        if (circularIndicator) {
            // The circle fits both the slot width and the inner height, centred in the slot.
            float radius = Math.min(slot, bottom - top) * 0.5f;
            canvas.drawCircle(left + slot * 0.5f, (top + bottom) * 0.5f, radius, indicatorPaint);
        } else {
            // A negative radius means a capsule: half the indicator's height.
            float radius = indicatorCornerRadius < 0f ? (bottom - top) * 0.5f : indicatorCornerRadius;
            canvas.drawRoundRect(new RectF(left, top, left + slot, bottom), radius, radius, indicatorPaint);
        }
    }
}
