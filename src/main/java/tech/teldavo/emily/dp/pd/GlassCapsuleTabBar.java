/*
 * A horizontal tab bar built from three stacked layers: a LiquidGlassView background, a
 * translucent pill-shaped capsule that marks the selected tab, and a row of equal-width icons on
 * top. setTabs stores the items and rebuilds the icons. After layout, a posted task derives the
 * per-tab width from the row, sizes the capsule to it, places it and tints the icons. Tapping an
 * icon goes through selectTab, which slides the capsule, recolours the icons and notifies the
 * listener. Every touch also passes through onInterceptTouchEvent, which enlarges the capsule
 * while a finger is down. Capsule moves do nothing until tabWidth has been measured.
 */
package tech.teldavo.emily.dp.pd;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixleza.java.kernel.LiquidGlassView;

import java.util.ArrayList;
import java.util.List;

public class GlassCapsuleTabBar extends FrameLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    public static class TabItem {
        public final String title;
        public final int iconRes;

        public TabItem(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    /**
     * In milliseconds; both the slide and the press scale use it.
     */
    private static final long ANIM_DURATION = 180L;
    /**
     * Applied to both axes while pressed, so a 48dp-tall capsule grows to about 67dp.
     */
    private static final float CAPSULE_PRESS_SCALE = 1.39f;

    /**
     * Kept index-aligned: iconViews.get(i) shows items.get(i).
     */
    private final List<TabItem> items = new ArrayList<>();
    private final List<ImageView> iconViews = new ArrayList<>();

    private LiquidGlassView glassBg;
    private View capsule;
    private LinearLayout iconRow;

    private int selectedIndex = 0;
    /**
     * Stays 0 until the icon row has been measured, and moveCapsuleTo and resizeCapsuleToTabWidth
     * return early while it is 0.
     */
    private int tabWidth = 0;

    /**
     * ARGB colours applied to icons through an SRC_IN filter: white for the selected tab, grey for
     * the rest.
     */
    private int selectedTint = 0xFFFFFFFF;
    private int normalTint = 0xFF999999;

    private OnTabSelectedListener listener;

    public GlassCapsuleTabBar(Context context) {
        this(context, null);
    }

    public GlassCapsuleTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Lets the capsule draw past its own bounds when it is scaled up by 1.39 during a press.
        setClipChildren(false);
        setClipToPadding(false);

        glassBg = new LiquidGlassView(context);
        LayoutParams glassParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        glassBg.setLayoutParams(glassParams);

        glassBg.setCornerRadius(dp(999));
        glassBg.setRefractionHeight(dp(50));
        glassBg.setBevelWidth(dp(24));
        glassBg.setDispersionStrength(0.12f);
        glassBg.setEnableSensorHighlight(true);
        glassBg.setEnableAdaptiveTint(true);
        glassBg.setEnableDynamicBackground(true);
        glassBg.setEnableBackdropBlur(true);
        glassBg.setEnableEdgeHighlight(true);
        // Children stack in the order they are added, so the glass is at the bottom, the capsule
        // in the middle and the icons on top.
        addView(glassBg);

// 白色胶囊
        capsule = new View(context);
        int capsuleHeight = dp(48);
        int capsuleWidth = dp(88);

        LayoutParams capsuleParams = new LayoutParams(capsuleWidth, capsuleHeight);
        // Once tabWidth is known, setX places the capsule directly, so this margin only matters
        // before the first measurement.
        capsuleParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        capsuleParams.leftMargin = dp(6);
        capsule.setLayoutParams(capsuleParams);
        capsule.setBackground(makeCapsuleDrawable());

// 设置按压缩放中心为胶囊自身中心
        capsule.setPivotX(capsuleWidth / 2f);
        capsule.setPivotY(capsuleHeight / 2f);

        addView(capsule);

// 图标层
        iconRow = new LinearLayout(context);
        iconRow.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams rowParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        iconRow.setLayoutParams(rowParams);
        addView(iconRow);
    }

    private GradientDrawable makeCapsuleDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // White at alpha 0x33, roughly 20% opacity, so the glass shows through the capsule.
        drawable.setColor(0x33FFFFFF);
        // GradientDrawable limits a too-large radius to half the shorter side, which gives fully
        // round ends.
        drawable.setCornerRadius(dp(999));
        return drawable;
    }

    /**
     * The list is copied, so later changes to the caller's list have no effect. A selection that
     * no longer fits is reset to 0.
     */
    public void setTabs(List<TabItem> list) {
        items.clear();
        items.addAll(list);
        if (selectedIndex >= items.size()) selectedIndex = 0;
        rebuildIcons();
        post(() -> moveCapsuleTo(selectedIndex, false));
    }

    /**
     * Out-of-range indices are ignored. Unlike a tap, this path never calls the listener.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= items.size()) return;
        selectedIndex = index;
        moveCapsuleTo(index, true);
        updateIconTint();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedTintColor(int color) {
        selectedTint = color;
        updateIconTint();
    }

    public void setNormalTintColor(int color) {
        normalTint = color;
        updateIconTint();
    }

    private void rebuildIcons() {
        iconRow.removeAllViews();
        iconViews.clear();

        if (items.isEmpty()) return;

        // A zero width with weight 1 splits the row equally, which matches the tabWidth = rowWidth
        // / count used later.
        for (int i = 0; i < items.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(items.get(i).iconRes);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
            ));
            imageView.setPadding(0, dp(10), 0, dp(10));

            final int index = i;
            imageView.setOnClickListener(v -> selectTab(index));

            iconViews.add(imageView);
            iconRow.addView(imageView);
        }

        // Posted so that it runs after the row has a measured width. The integer division leaves
        // any remainder at the right edge: 375px over 4 tabs gives 93px each.
        iconRow.post(() -> {
            tabWidth = iconRow.getWidth() / items.size();
            resizeCapsuleToTabWidth();
            moveCapsuleTo(selectedIndex, false);
            updateIconTint();
        });
    }

    private void resizeCapsuleToTabWidth() {
        if (tabWidth <= 0) return;

// 胶囊宽度 = 逻辑宽度 * 78%
        int capsuleWidth = (int) (tabWidth * 0.78f);

        ViewGroup.LayoutParams params = capsule.getLayoutParams();
        params.width = capsuleWidth;
        capsule.setLayoutParams(params);

// 保持缩放中心在胶囊中心
        capsule.setPivotX(params.width / 2f);
        capsule.setPivotY(capsule.getHeight() / 2f);
    }

    private void selectTab(int index) {
        // Tapping the current tab still notifies the listener but does not move the capsule or
        // change the tints.
        if (index == selectedIndex) {
            if (listener != null) listener.onTabSelected(index);
            return;
        }

        selectedIndex = index;
        moveCapsuleTo(index, true);
        updateIconTint();

        if (listener != null) {
            listener.onTabSelected(index);
        }
    }

    private void moveCapsuleTo(int index, boolean animated) {
        if (tabWidth <= 0) return;
        // This centers the capsule inside its tab. For example, index 2, tabWidth 100 and capsule
        // width 78 give 200 + 11 = 211.
        // The width is read from the layout params, which resizeCapsuleToTabWidth has already
        // set even when the capsule has not been laid out again yet.
        float targetX = index * tabWidth + (tabWidth - capsule.getLayoutParams().width) / 2f;

        if (!animated) {
            capsule.setX(targetX);
            return;
        }

        // The slide starts from the capsule's current x, so a tap during a slide continues from
        // the in-between position.
        ValueAnimator animator = ValueAnimator.ofFloat(capsule.getX(), targetX);
        animator.setDuration(ANIM_DURATION);
        // This cubic curve speeds up quickly and then settles slowly into the target.
        animator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        animator.addUpdateListener(animation -> {
            float value = (Float) animation.getAnimatedValue();
            capsule.setX(value);
        });
        animator.start();
    }

    private void updateIconTint() {
        for (int i = 0; i < iconViews.size(); i++) {
            ImageView imageView = iconViews.get(i);
            int tint = (i == selectedIndex) ? selectedTint : normalTint;
            // SRC_IN keeps the icon's alpha shape but replaces all of its colour with the tint.
            imageView.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * The clickable icons take every touch on the row, so the press feedback is played from here,
     * where each event passes before it reaches them; the icons still receive it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The press effect runs for every event. Returning false leaves the event with the icons,
        // so their click listeners still fire.
        onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true keeps the rest of the gesture here when the touch lands on the bar
            // outside any icon.
            case android.view.MotionEvent.ACTION_DOWN:
                pressCapsule(true);
                if (!iconViews.isEmpty()) {
                    iconViews.get(selectedIndex).setColorFilter(
                            new PorterDuffColorFilter(selectedTint, PorterDuff.Mode.SRC_IN)
                    );
                }
                return true;

            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                // Lifting the finger and a cancelled gesture both shrink the capsule back and
                // restore the normal tints.
                pressCapsule(false);
                updateIconTint();
                return true;
        }
        // Other actions, such as moves, fall through to the default handling.
        return super.onTouchEvent(event);
    }

    private void pressCapsule(boolean pressed) {
        float scale = pressed ? CAPSULE_PRESS_SCALE : 1f;
        // A new scale animation on the same properties replaces the one still running, so a quick
        // release shrinks the capsule from its current size.
        capsule.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(ANIM_DURATION)
                .start();
    }

    private int dp(float value) {
        // The result is truncated: at density 2.75, dp(6) gives 16.5, which becomes 16px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }

}
