/*
 * Builds a single-activity demo of liquid-glass widgets, with a menu page and one page per widget
 * family, all drawn over a full-screen background image. Every page switch goes through showPage,
 * which rebuilds the whole view tree (background ImageView plus a content FrameLayout) and then
 * fills content with that page's views. Dialogs are added as an overlay inside the current
 * content, tracked through the dialogOverlay/dialogPanel fields, and removed either animated or at
 * once. Those fields, along with currentPage, drive back-button handling. The background comes
 * from a bundled drawable when present, otherwise from the newest image in a few storage folders,
 * otherwise from a dark gradient.
 */
package com.ixleza.java.kernel;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import tech.teldavo.emily.dp.pd.R;

/**
 * Holds only per-screen state: the current page, the views of the tree built last, and the state
 * of at most one open dialog.
 */
public class MainActivity extends Activity {
    /**
     * Page ids are keys for the switch in showPage; PAGE_MENU is also what any id outside this set
     * falls back to.
     */
    private static final int PAGE_MENU = 0;
    private static final int PAGE_BOTTOM_TABS = 1;
    private static final int PAGE_BUTTONS = 2;
    private static final int PAGE_SLIDER = 3;
    private static final int PAGE_TOGGLE = 4;
    private static final int PAGE_COMPONENTS = 5;
    private static final int PAGE_DIALOGS = 6;
    private static final int PAGE_EDIT = 7;

    /**
     * Parallel to MENU_PAGES: the button titled MENU_TITLES[i] opens page MENU_PAGES[i], so both
     * arrays must keep the same length and order.
     */
    private static final String[] MENU_TITLES = new String[]{
            "液态底部栏",
            "多形态液态按钮",
            "液态拖动条",
            "液态开关",
            "液态组件",
            "液态弹窗",
            "液态编辑框"
    };
    private static final int[] MENU_PAGES = new int[]{
            PAGE_BOTTOM_TABS,
            PAGE_BUTTONS,
            PAGE_SLIDER,
            PAGE_TOGGLE,
            PAGE_COMPONENTS,
            PAGE_DIALOGS,
            PAGE_EDIT
    };

    /**
     * root, backgroundView and content are replaced by every setupContentView call, so references
     * to older instances go stale after a page change.
     */
    private FrameLayout root;
    private ImageView backgroundView;
    private FrameLayout content;
    /**
     * Read by onBackPressed to choose between returning to the menu and leaving the activity.
     */
    private int currentPage = PAGE_MENU;
    /**
     * A non-null dialogOverlay is what marks a dialog as open; dismissDialog and dismissDialogNow
     * clear it and dialogPanel together.
     */
    private View dialogOverlay;
    private View dialogPanel;
    /**
     * Set by createOverlay before buildIos26Dialog runs, because that method reads it for the
     * dialog's gravity and margin; dismissDialog reads it again to pick the slide-down exit.
     */
    private boolean dialogIsBottom;
    /**
     * True only while the shared-element dialog is shown, so dismissDialog shrinks it back instead
     * of using the plain fade.
     */
    private boolean dialogIsShared;
    /**
     * Screen coordinates of the centre of the button that opened the shared dialog;
     * showSharedDialogAnimated turns them into a pivot relative to the dialog.
     */
    private float sharedOriginX;
    private float sharedOriginY;
    /**
     * Request code checked in onRequestPermissionsResult so only this request triggers a
     * background reload.
     */
    private static final int REQUEST_IMAGES_PERMISSION = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("液态玻璃 - 作者:Demo (QQ:10000000)");
        // Window flags are applied before the first content view is set.
        configureWindow();
        setupContentView();

        // The storage permission is requested only when the bundled drawable is missing, because
        // only then does applyBackground need to read images from shared storage; a missing
        // resource gives id 0.
        try {
            int id = getResources().getIdentifier("bg_vase", "drawable", getPackageName());
            if (id == 0) {
                maybeRequestImagesPermission();
            }
        } catch (Throwable ignored) {
        }
        // showPage calls setupContentView again, so the tree built just above is replaced right
        // away by the menu tree.
        showPage(PAGE_MENU);
    }

    private void setupContentView() {
        // Runs while content still points at the old tree, so any open dialog overlay is removed
        // from that tree and its animations cancelled before the references are dropped.
        dismissDialogNow();
        dialogOverlay = null;
        dialogPanel = null;
        // The background view is added first and content second, so page content always draws
        // above the background.
        root = new FrameLayout(this);

        backgroundView = new ImageView(this);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backgroundView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Must run after backgroundView exists, since applyBackground writes straight into it.
        applyBackground();
        setContentView(root);
    }

    private void configureWindow() {
        Window window = getWindow();
        // These flags and the transparent status bar let the layout extend under the system bars,
        // so the background image covers the whole screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Hides the navigation bar; this visibility flag is cleared by the system on the next user
        // interaction.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The cutout mode field only exists from API 28, hence the version guard; SHORT_EDGES lets
        // content draw into a notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Every page change discards the previous tree and builds a fresh one, so no view or listener
     * from an earlier page survives except objects the listeners themselves still hold.
     */
    private void showPage(int page) {
        currentPage = page;
        // currentPage is set before rebuilding, so onBackPressed sees the new page even while the
        // tree is being filled.
        setupContentView();
        switch (page) {
            case PAGE_BOTTOM_TABS:
                pageBottomTabs(content);
                break;
            case PAGE_BUTTONS:
                pageButtons(content);
                break;
            case PAGE_SLIDER:
                pageSlider(content);
                break;
            case PAGE_TOGGLE:
                pageToggle(content);
                break;
            case PAGE_COMPONENTS:
                pageComponents(content);
                break;
            case PAGE_DIALOGS:
                pageDialogs(content);
                break;
            case PAGE_EDIT:
                pageEdit(content);
                break;
            case PAGE_MENU:
            default:
                buildMenu(content);
                break;
        }
        // The back button is added last, so in the FrameLayout it sits above the page's own views
        // and stays tappable.
        if (page != PAGE_MENU) {
            addBackButton(content);
        }
        // Invalidation of the backdrop for content is requested once, after the complete page tree
        // exists.
        ActivityBackdropManager.invalidate(content);
    }

    /**
     * Builds a vertically centred, scrollable list of menu buttons followed by a caption line.
     */
    private void buildMenu(FrameLayout panel) {
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // fillViewport stretches the column to the viewport height, which lets Gravity.CENTER
        // centre the buttons vertically when they fit and still scroll when they do not.
        scroll.setFillViewport(true);
        panel.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(0, dp(36), 0, dp(36));
        scroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < MENU_TITLES.length; i++) {
            // Copied into a final local per iteration so each anonymous listener opens its own
            // page.
            final int page = MENU_PAGES[i];
            LiquidButton button = new LiquidButton(this);
            button.setText(MENU_TITLES[i]);
            button.setTextSizeSp(15f);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showPage(page);
                }
            });
            // Width is the measured text plus padding, capped at 90% of screen width; a short
            // title gives a narrow button, a long one stops at the cap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    contentButtonWidth(MENU_TITLES[i], 0.9f), dp(48));
            // Only buttons after the first get a 10dp gap, so the stack is not pushed down by a
            // leading margin.
            params.topMargin = i == 0 ? 0 : dp(10);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            column.addView(button, params);
        }

        TextView qq = new TextView(this);
        qq.setText("QQ号:10000000 · 作者:Demo");
        qq.setTextColor(0xde000000);
        qq.setTextSize(13f);
        qq.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams qqParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        qqParams.topMargin = dp(18);
        qqParams.bottomMargin = dp(12);
        qqParams.gravity = Gravity.CENTER_HORIZONTAL;
        column.addView(qq, qqParams);
    }

    /**
     * Shows five bottom-bar variants stacked in a centred column: a clear capsule bar, three
     * capsule bars with a circular indicator (two of them paired with a round side button) and a
     * glass panel with 22dp corners.
     */
    private void pageBottomTabs(FrameLayout panel) {
        // By the order in createAll, shapes holds circle, triangle, circle with cross, rounded
        // square and person figure at indices 0 to 4.
        Bitmap[] shapes = ShapeIcons.createAll(this);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.gravity = Gravity.CENTER;
        panel.addView(column, columnParams);

        String[] fourLabels = new String[]{"首页", "发现", "消息", "我的"};
        // Four icons for four labels: circle, triangle, rounded square and person figure.
        Bitmap[] fourIcons = new Bitmap[]{shapes[0], shapes[1], shapes[3], shapes[4]};

        // Both flags false: a plain capsule bar without the circular indicator.
        LiquidBottomTabs fourClear = createBottomTabs(fourLabels, fourIcons, false, false);
        column.addView(fourClear, centeredBottomTabsParams(percentWidth(0.84f), 0));

        LiquidBottomTabs fourSelector = createBottomTabs(new String[]{"首页", "发现", "消息", "我的"}, fourIcons, true, false);
        styleCapsuleBottomTabs(fourSelector, 0.68f);
        // Width is 84% of the screen but never over 280dp; on a 1080px screen at density 3, 907px
        // versus 840px gives 840px.
        column.addView(fourSelector, centeredBottomTabsParams(Math.min(percentWidth(0.84f), dp(280)), 10));

        LinearLayout buttonRightRow = new LinearLayout(this);
        buttonRightRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRightRow.setGravity(Gravity.CENTER_VERTICAL);
        // Turned off so children drawn past their bounds, for example while scaled, are not cut at
        // the row's edges.
        buttonRightRow.setClipChildren(false);
        // 278dp equals the fixed children: 212dp tabs, 10dp margin and a 56dp button; on narrow
        // screens the 84% cap wins and the row's contents get squeezed or cut.
        LinearLayout.LayoutParams buttonRightRowParams = new LinearLayout.LayoutParams(
                Math.min(percentWidth(0.84f), dp(278)),
                dp(64));
        buttonRightRowParams.topMargin = dp(10);
        column.addView(buttonRightRow, buttonRightRowParams);

        String[] buttonRightLabels = new String[]{"首页", "发现", "我的"};
        Bitmap[] buttonRightIcons = new Bitmap[]{shapes[0], shapes[3], shapes[4]};
        LiquidBottomTabs buttonRightTabs = createBottomTabs(buttonRightLabels, buttonRightIcons, true, false);
        styleCapsuleBottomTabs(buttonRightTabs, 0.62f);
        // Fixed width and height here, so this bar does not follow the group's width.
        buttonRightRow.addView(buttonRightTabs, new LinearLayout.LayoutParams(dp(212), dp(64)));

        LiquidButton rightExtra = createBottomCircleButton(R.drawable.playlist_edit, "右侧快捷按钮");
        LinearLayout.LayoutParams rightExtraParams = new LinearLayout.LayoutParams(dp(56), dp(56));
        rightExtraParams.leftMargin = dp(10);
        buttonRightRow.addView(rightExtra, rightExtraParams);

        // Mirror of the previous row with the round button on the left; the same 56 + 10 + 212 =
        // 278dp sum fits the 278dp cap.
        LinearLayout buttonLeftRow = new LinearLayout(this);
        buttonLeftRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonLeftRow.setGravity(Gravity.CENTER_VERTICAL);
        buttonLeftRow.setClipChildren(false);
        LinearLayout.LayoutParams buttonLeftRowParams = new LinearLayout.LayoutParams(
                Math.min(percentWidth(0.76f), dp(278)),
                dp(64));
        buttonLeftRowParams.topMargin = dp(10);
        column.addView(buttonLeftRow, buttonLeftRowParams);

        LiquidButton leftExtra = createBottomCircleButton(R.drawable.arrow_left, "左侧快捷按钮");
        buttonLeftRow.addView(leftExtra, new LinearLayout.LayoutParams(dp(56), dp(56)));

        String[] buttonLeftLabels = new String[]{"分类", "发布", "我的"};
        Bitmap[] buttonLeftIcons = new Bitmap[]{shapes[1], shapes[2], shapes[4]};
        LiquidBottomTabs buttonLeftTabs = createBottomTabs(buttonLeftLabels, buttonLeftIcons, true, false);
        styleCapsuleBottomTabs(buttonLeftTabs, 0.56f);
        LinearLayout.LayoutParams buttonLeftTabsParams = new LinearLayout.LayoutParams(dp(212), dp(64));
        buttonLeftTabsParams.leftMargin = dp(10);
        buttonLeftRow.addView(buttonLeftTabs, buttonLeftTabsParams);

        // Both flags true: circular indicator on a rounded glass panel rather than a capsule.
        LiquidBottomTabs glassTabs = createBottomTabs(fourLabels, fourIcons, true, true);
        glassTabs.setIndicatorCornerRadiusDp(14f);
        glassTabs.setContentColor(0xff181818);
        glassTabs.setAccentColor(0xff0078ff);
        // 255 × 0.64 = 163.2, rounded to 163, so the panel is white at about 64% opacity.
        glassTabs.setContainerColor(Color.argb(Math.round(255 * 0.64f), 255, 255, 255));
        column.addView(glassTabs, centeredBottomTabsParams(Math.min(percentWidth(0.84f), dp(280)), 10));
    }

    /**
     * Applies the shared capsule look: dark content, blue accent and a white container whose
     * opacity is the given fraction.
     */
    private void styleCapsuleBottomTabs(LiquidBottomTabs tabs, float alpha) {
        tabs.useCapsulePanel();
        tabs.setContentColor(0xff181818);
        tabs.setAccentColor(0xff0078ff);
        // For alpha 0.68 the container alpha is round(173.4) = 173.
        tabs.setContainerColor(Color.argb(Math.round(255 * alpha), 255, 255, 255));
    }

    /**
     * A topMarginDp of zero or less leaves the default margin, so the first bar in a column sits
     * flush.
     */
    private LinearLayout.LayoutParams centeredBottomTabsParams(int width, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(64));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        if (topMarginDp > 0) {
            params.topMargin = dp(topMarginDp);
        }
        return params;
    }

    /**
     * Creates a bar with one tab per label; selectorVariant turns on the circular indicator,
     * glassPanel chooses 22dp corners instead of a capsule.
     */
    private LiquidBottomTabs createBottomTabs(
            final String[] labels,
            Bitmap[] icons,
            boolean selectorVariant,
            boolean glassPanel) {
        LiquidBottomTabs tabs = new LiquidBottomTabs(this);
        // Adaptive content colour is turned off so the fixed white text set on each tab stays as
        // set.
        tabs.setAdaptiveContentColorEnabled(false);
        tabs.setCircularIndicator(selectorVariant);
        if (glassPanel) {
            tabs.setPanelCornerRadiusDp(22f);
        } else {
            tabs.useCapsulePanel();
        }
        for (int i = 0; i < labels.length; i++) {
            LiquidBottomTab tab = new LiquidBottomTab(this);
            // icons may be null or shorter than labels; tabs past the end get no icon but still
            // get a label.
            if (icons != null && i < icons.length) {
                tab.setIconBitmap(icons[i]);
            }
            tab.setIconSizeDp(22f);
            tab.setText(labels[i]);
            tab.setTextColor(0xffffffff);
            tabs.addTab(tab);
        }
        tabs.setOnTabSelectedListener(new LiquidBottomTabs.OnTabSelectedListener() {
            @Override
            public void onTabSelected(LiquidBottomTabs layout, int index) {
                // Guards against indexes outside labels before showing the selected label as a
                // toast.
                if (index >= 0 && index < labels.length) {
                    Toast.makeText(MainActivity.this, labels[index], Toast.LENGTH_SHORT).show();
                }
            }
        });
        return tabs;
    }

    /**
     * Round icon-only button that shows its label in a toast when tapped.
     */
    private LiquidButton createBottomCircleButton(int iconResId, final String label) {
        LiquidButton button = new LiquidButton(this);
        button.setImageResource(iconResId);
        button.setImageSize(22);
        button.setShape(GlassShape.capsule());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, label, Toast.LENGTH_SHORT).show();
            }
        });
        return button;
    }

    /**
     * Shows five text buttons with different surfaces (transparent, surface tint, blue, orange,
     * custom effects) and one icon-only round button.
     */
    private void pageButtons(FrameLayout panel) {
        LinearLayout column = centeredColumn(panel);
        // Captured by the effects callback below to turn dp values into pixels when the effects
        // are applied.
        float density = getResources().getDisplayMetrics().density;

        // The tinted width is reused for the surface button too, so the surface, blue and orange
        // buttons share one width.
        int tintedWidth = contentButtonWidth("Tinted Liquid Button", 0.75f);
        int transparentWidth = contentButtonWidth("Transparent Liquid Button", 0.90f);
        int zeroBlurWidth = contentButtonWidth("Zero Blur Liquid Button", 0.82f);
        int buttonHeight = dp(48);

        LiquidButton transparent = new LiquidButton(this);
        transparent.setText("Transparent Liquid Button");
        transparent.setTextColor(0xff000000);
        addRow(column, transparent, transparentWidth, buttonHeight, 0);
        transparent.setOnClickListener(toastClick("Transparent Liquid Button"));

        LiquidButton surface = new LiquidButton(this);
        surface.setText("Surface Liquid Button");
        surface.setTextColor(0xff000000);
        // Alpha 53 of 255 is roughly 21% white laid over the glass.
        surface.setButtonSurfaceColor(Color.argb(53, 255, 255, 255));
        addRow(column, surface, tintedWidth, buttonHeight, 16);
        surface.setOnClickListener(toastClick("Surface Liquid Button"));

        LiquidButton blue = new LiquidButton(this);
        blue.setText("Tinted Liquid Button");
        blue.setTextColor(0xffffffff);
        blue.setTint(Color.rgb(0, 136, 255));
        addRow(column, blue, tintedWidth, buttonHeight, 16);
        blue.setOnClickListener(toastClick("Tinted Liquid Button (Blue)"));

        LiquidButton orange = new LiquidButton(this);
        orange.setText("Tinted Liquid Button");
        orange.setTextColor(0xffffffff);
        orange.setTint(Color.rgb(255, 149, 0));
        addRow(column, orange, tintedWidth, buttonHeight, 16);
        orange.setOnClickListener(toastClick("Tinted Liquid Button (Orange)"));

        LiquidButton zeroBlur = new LiquidButton(this);
        zeroBlur.setText("Zero Blur Liquid Button");
        zeroBlur.setTextColor(0xff000000);
        // The custom effects replace the button's defaults with vibrancy and a lens only; no blur
        // step is added here.
        zeroBlur.setEffects(new LiquidGlassView.Effects() {
            @Override public void apply(BackdropEffectScope scope) {
                scope.vibrancy();
                // Lens arguments are 12dp and 24dp converted with the display density, since the
                // effects scope takes pixels.
                scope.lens(12f * density, 24f * density);
            }
        });
        addRow(column, zeroBlur, zeroBlurWidth, buttonHeight, 16);
        zeroBlur.setOnClickListener(toastClick("Zero Blur Liquid Button"));

        LiquidButton circle = new LiquidButton(this);
        circle.setImageResource(R.drawable.playlist_edit);
        circle.setImageSize(22);
        // Equal 52dp width and height make this button round.
        addRow(column, circle, dp(52), dp(52), 16);
        circle.setOnClickListener(toastClick("Circular Liquid Button"));
    }

    /**
     * Shows a single slider starting at the middle of its range, 76% of the screen wide.
     */
    private void pageSlider(FrameLayout panel) {
        LinearLayout column = centeredColumn(panel);
        // Side padding keeps the slider off the screen edges when it is wider than the remaining
        // space.
        column.setPadding(dp(36), 0, dp(36), 0);
        LiquidSlider slider = new LiquidSlider(this);
        slider.setValue(0.5f, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                percentWidth(0.76f),
                dp(44));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        column.addView(slider, params);
    }

    /**
     * Shows a single toggle starting selected; false asks for the change without animation.
     */
    private void pageToggle(FrameLayout panel) {
        LinearLayout column = centeredColumn(panel);
        LiquidToggle toggle = new LiquidToggle(this);
        toggle.setSelected(true, false);
        column.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows a live glass card whose lens, blur, corner, highlight angle and width are driven by
     * slider rows below it, with fold and reset buttons pinned to the bottom.
     */
    private void pageComponents(FrameLayout panel) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The 118dp top padding keeps the card below the back button, which ends at 48 + 46 =
        // 94dp; the 58dp bottom padding equals the pinned action row's 42dp height plus its 16dp
        // margin.
        column.setPadding(dp(18), dp(118), dp(18), dp(58));
        panel.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Initial card settings match the slider defaults below, so the card looks the same before
        // and after the first slider move.
        LiquidGlassView card = new LiquidGlassView(this);
        card.setVibrancyEnabled(true);
        card.setShape(new GlassShape(dp(32)));
        card.setBlurRadiusDp(2f);
        card.setLensDp(12f, -24f, false, false);
        card.setHighlight(new Highlight(0.5f, 0.25f, 1f,
                new HighlightStyle.Default(0xffffffff, GlassBlendMode.PLUS, 45f, 1f)));
        column.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(122)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Zero height with weight 1 lets the parameter list take whatever height the card leaves,
        // so it scrolls instead of pushing the action row off screen.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f);
        scrollParams.topMargin = dp(8);
        column.addView(scroll, scrollParams);

        LinearLayout paramsColumn = new LinearLayout(this);
        paramsColumn.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(paramsColumn, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // One-element arrays hold the current values because the anonymous listeners can only
        // capture effectively final locals, yet must update them.
        final float[] refLensHeight = {12f};
        final float[] refLensAmount = {-24f};
        final float[] refBlur = {2f};
        final float[] refDisp = {0f};
        final float[] refRadius = {32f};
        final float[] refAngle = {45f};
        final float[] refLightWidth = {0.5f};
        final boolean[] refUseGyro = {false};
        // The sensor is only started while the gyro toggle is on, and stopped by the toggle, by
        // reset, or when the card leaves the window (page change or teardown).
        final UISensor sensor = new UISensor(this);

        // Rebuilds the card from every current value at once, so each slider callback only updates
        // its own value and then calls this.
        final Runnable applyCard = new Runnable() {
            @Override public void run() {
                card.setShape(new GlassShape(dp(refRadius[0])));
                card.setBlurRadiusDp(refBlur[0]);
                // The last lens flag becomes true once the dispersion slider passes 0.05, so small
                // slider values count as off.
                card.setLensDp(refLensHeight[0], refLensAmount[0], false, refDisp[0] > 0.05f);
                // The gyro angle is used only when the switch is on and the sensor has started;
                // otherwise the slider's angle is used. The angle is read when this runs, on a
                // slider or toggle change and on each sensor reading.
                float angle = refUseGyro[0] && sensor.isStarted() ? sensor.getGravityAngle() : refAngle[0];
                // The second highlight value is half the width, so width 0.5 gives 0.25.
                card.setHighlight(new Highlight(refLightWidth[0], refLightWidth[0] * 0.5f, 1f,
                        new HighlightStyle.Default(0xffffffff, GlassBlendMode.PLUS, angle, 1f)));
            }
        };
        sensor.onChange = applyCard;
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
            }

            @Override public void onViewDetachedFromWindow(View v) {
                sensor.stop();
            }
        });

        LinearLayout rowLens = addParamRow(paramsColumn);
        // Slider progress 12/32 = 0.375 maps back to 0 + 32 × 0.375 = 12, matching the initial
        // value shown in the label.
        ParamItem lensHeightItem = addParamColumn(rowLens, "折射高度", 12f, 0f, 32f, 12f / 32f, new OnParamChangeListener() {
            @Override public void onChange(float value) {
                refLensHeight[0] = value;
                applyCard.run();
            }
        });
        // Range −48 to 48 spans 96; progress 0.25 gives −48 + 96 × 0.25 = −24, the initial lens amount.
        ParamItem lensAmountItem = addParamColumn(rowLens, "折射强度", -24f, -48f, 48f, 0.25f, new OnParamChangeListener() {
            @Override public void onChange(float value) {
                refLensAmount[0] = value;
                applyCard.run();
            }
        });

        LinearLayout rowBlur = addParamRow(paramsColumn);
        // Progress 0.1 over 0 to 20 gives 2, the initial blur.
        ParamItem blurItem = addParamColumn(rowBlur, "模糊度", 2f, 0f, 20f, 0.1f, new OnParamChangeListener() {
            @Override public void onChange(float value) {
                refBlur[0] = value;
                applyCard.run();
            }
        });
        ParamItem dispItem = addParamColumn(rowBlur, "色散范围", 0f, 0f, 1f, 0f, new OnParamChangeListener() {
            @Override public void onChange(float value) {
                refDisp[0] = value;
                applyCard.run();
            }
        });

        LinearLayout rowRadius = addParamRow(paramsColumn);
        // Progress 0.5 over 0 to 64 gives 32, the initial corner radius.
        ParamItem radiusItem = addParamColumn(rowRadius, "圆角半径", 32f, 0f, 64f, 0.5f, new OnParamChangeListener() {
            @Override public void onChange(float value) {
                refRadius[0] = value;
                applyCard.run();
            }
        });
        // Progress 45/360 = 0.125 over 0 to 360 gives 45 degrees.
        ParamItem angleItem = addParamColumn(rowRadius, "高亮角度", 45f, 0f, 360f, 45f / 360f, new OnParamChangeListener() {
            @Override public void onChange(float value) {
                refAngle[0] = value;
                applyCard.run();
            }
        });

        LinearLayout rowLight = addParamRow(paramsColumn);
        // Progress 0.25 over 0 to 2 gives 0.5, the initial highlight width.
        ParamItem lightItem = addParamColumn(rowLight, "高亮宽度", 0.5f, 0f, 2f, 0.25f, new OnParamChangeListener() {
            @Override public void onChange(float value) {
                refLightWidth[0] = value;
                applyCard.run();
            }
        });

        // Takes the second half of the last row so the switch lines up with the slider columns
        // above.
        LinearLayout gyroBox = new LinearLayout(this);
        gyroBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gyroBoxParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        gyroBoxParams.leftMargin = dp(6);
        gyroBoxParams.rightMargin = dp(6);
        rowLight.addView(gyroBox, gyroBoxParams);

        TextView gyroLabel = new TextView(this);
        gyroLabel.setText("高亮跟随陀螺仪");
        gyroLabel.setTextColor(0xffffffff);
        gyroLabel.setTextSize(13f);
        gyroLabel.setTypeface(Typeface.DEFAULT_BOLD);
        gyroLabel.setShadowLayer(dp(3), 0, dp(1), 0xcc000000);
        gyroBox.addView(gyroLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LiquidToggle gyroSwitch = new LiquidToggle(this);
        gyroSwitch.setSelected(false, false);
        LinearLayout.LayoutParams gyroSwitchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(28));
        gyroSwitchParams.topMargin = dp(2);
        gyroBox.addView(gyroSwitch, gyroSwitchParams);
        // The sensor state follows the switch, and applyCard runs right after so the highlight
        // switches between gyro and slider angle at once.
        gyroSwitch.setOnSelectListener(new LiquidToggle.OnSelectListener() {
            @Override public void onSelect(LiquidToggle toggle, boolean selected) {
                refUseGyro[0] = selected;
                if (selected) {
                    sensor.start();
                } else {
                    sensor.stop();
                }
                applyCard.run();
            }
        });

        // Added to panel rather than column, so it floats at the bottom over the column's reserved
        // padding and stays put when the list is folded.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams actionsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(42));
        actionsParams.gravity = Gravity.BOTTOM;
        actionsParams.leftMargin = dp(18);
        actionsParams.rightMargin = dp(18);
        actionsParams.bottomMargin = dp(16);
        panel.addView(actions, actionsParams);

        final LiquidButton fold = new LiquidButton(this);
        fold.setText("收起参数");
        fold.setTextColor(0xffffffff);
        fold.setTextSizeSp(15f);
        fold.setTint(Color.rgb(0, 136, 255));
        LinearLayout.LayoutParams foldParams = new LinearLayout.LayoutParams(
                0, dp(38), 1);
        foldParams.rightMargin = dp(8);
        actions.addView(fold, foldParams);
        // Fold state lives in an array for the same capture reason as the parameter values.
        final boolean[] folded = new boolean[]{false};
        fold.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                folded[0] = !folded[0];
                // GONE removes the list from layout, so the weighted space it used is released.
                scroll.setVisibility(folded[0] ? View.GONE : View.VISIBLE);
                fold.setText(folded[0] ? "展开参数" : "收起参数");
                column.requestLayout();
                panel.requestLayout();
                // Layout changes move what lies behind the glass views, so the backdrop is
                // invalidated after toggling.
                ActivityBackdropManager.invalidate(panel);
            }
        });

        LiquidButton reset = new LiquidButton(this);
        reset.setText("重置");
        reset.setTextColor(0xffffffff);
        reset.setTextSizeSp(15f);
        reset.setTint(Color.rgb(0, 136, 255));
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                0, dp(38), 1);
        resetParams.leftMargin = dp(8);
        actions.addView(reset, resetParams);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each reset progress is the same value used when building the item, so the
                // sliders, labels and card return to their initial values.
                lensHeightItem.reset(12f / 32f);
                lensAmountItem.reset(0.25f);
                blurItem.reset(0.1f);
                dispItem.reset(0f);
                radiusItem.reset(0.5f);
                angleItem.reset(45f / 360f);
                lightItem.reset(0.25f);
                // Switch state, flag and sensor are all reset here so none of them is left out of
                // step with the others.
                gyroSwitch.setSelected(false, true);
                refUseGyro[0] = false;
                sensor.stop();
                // Runs once more after the switch is turned off so the card's highlight uses the
                // slider angle again.
                applyCard.run();
                Toast.makeText(MainActivity.this, "参数已重置", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds an empty horizontal row to parent; the two side columns added to it split its width by
     * equal weight.
     */
    private LinearLayout addParamRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(1), 0, dp(2));
        parent.addView(row);
        return row;
    }

    /**
     * Adds a labelled slider taking an equal share of the row; slider progress runs 0 to 1 and
     * maps linearly onto min..max before the label and listener see it.
     */
    private ParamItem addParamColumn(
            LinearLayout parent, String title, float initial,
            final float min, final float max, float sliderProgress,
            final OnParamChangeListener listener) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives each column the same share of the row whatever its label
        // length.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.rightMargin = dp(6);
        params.leftMargin = dp(6);
        parent.addView(box, params);

        final TextView label = new TextView(this);
        // The label starts from initial, not from sliderProgress, so callers must pass a progress
        // that maps back to initial for both to agree.
        label.setText(title + "  " + formatFloat(initial));
        label.setTextColor(0xffffffff);
        label.setTextSize(13f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setShadowLayer(dp(3), 0, dp(1), 0xcc000000);
        box.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final LiquidSlider slider = new LiquidSlider(this);
        slider.setValue(sliderProgress, false);
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        sliderParams.topMargin = dp(2);
        box.addView(slider, sliderParams);
        slider.setOnValueChangeListener(new LiquidSlider.OnValueChangeListener() {
            @Override public void onValueChange(LiquidSlider slider, float value) {
                // Linear mapping from progress to real value; for min −48, max 48 and progress
                // 0.75 the result is −48 + 96 × 0.75 = 24.
                float real = min + ((max - min) * value);
                label.setText(title + "  " + formatFloat(real));
                listener.onChange(real);
            }
        });
        // The returned item keeps the pieces reset needs, so reset can redo the same mapping
        // without going through the slider callback.
        return new ParamItem(slider, label, title, min, max, listener);
    }

    /**
     * Receives the mapped real value, never the raw 0–1 slider progress.
     */
    private interface OnParamChangeListener {
        void onChange(float value);
    }

    /**
     * Handle for one slider column, used by the reset button to move the slider and resync its
     * label and target.
     */
    private static final class ParamItem {
        final LiquidSlider slider;
        final TextView label;
        final String title;
        final float min;
        final float max;
        final OnParamChangeListener listener;

        ParamItem(LiquidSlider slider, TextView label, String title, float min, float max, OnParamChangeListener listener) {
            this.slider = slider;
            this.label = label;
            this.title = title;
            this.min = min;
            this.max = max;
            this.listener = listener;
        }

        /**
         * Moves the slider with animation, then writes the label and calls the listener directly
         * with the mapped value; progress 0.5 over 0 to 64 gives 32.
         */
        void reset(float progress) {
            slider.setValue(progress, true);
            float real = min + ((max - min) * progress);
            label.setText(title + "  " + formatFloat(real));
            listener.onChange(real);
        }
    }

    /**
     * Locale.US keeps the decimal separator a dot on every device; 12.345f becomes "12.3".
     */
    private static String formatFloat(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Shows three buttons that open the same glass dialog with a centre, shared-element or bottom
     * entry.
     */
    private void pageDialogs(FrameLayout panel) {
        LinearLayout column = centeredColumn(panel);
        final String normal = "液态居中弹窗";
        final String shared = "共享元素弹窗";
        final String bottom = "底部液态弹窗";

        LiquidButton normalButton = new LiquidButton(this);
        normalButton.setText(normal);
        normalButton.setTextColor(0xffffffff);
        normalButton.setTint(Color.rgb(0, 136, 255));
        addRow(column, normalButton, contentButtonWidth(normal, 0.9f), dp(48), 0);
        normalButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showCenterDialog();
            }
        });

        LiquidButton sharedButton = new LiquidButton(this);
        sharedButton.setText(shared);
        sharedButton.setTextColor(0xffffffff);
        sharedButton.setTint(Color.rgb(0, 136, 255));
        addRow(column, sharedButton, contentButtonWidth(shared, 0.9f), dp(48), 12);
        sharedButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The button's centre in screen coordinates is stored before the dialog is built,
                // since the dialog later scales out from that point.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                sharedOriginX = location[0] + v.getWidth() * 0.5f;
                sharedOriginY = location[1] + v.getHeight() * 0.5f;
                showSharedDialog();
            }
        });

        LiquidButton bottomButton = new LiquidButton(this);
        bottomButton.setText(bottom);
        bottomButton.setTextColor(0xffffffff);
        bottomButton.setTint(Color.rgb(0, 136, 255));
        addRow(column, bottomButton, contentButtonWidth(bottom, 0.9f), dp(48), 12);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showBottomDialog();
            }
        });
    }

    /**
     * Builds a rounded pill-shaped text button with a press effect that shrinks and dims it while
     * held.
     */
    private TextView dialogCardButton(String text, int color, int textColor, View.OnClickListener click) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(textColor);
        view.setTextSize(16f);
        view.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(26));
        setBackgroundCompat(view, background);
        view.setClickable(true);
        view.setFocusable(true);
        // The touch listener only animates and returns false, so normal click handling still runs
        // and the click listener fires.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.animate().scaleX(0.97f).scaleY(0.97f).alpha(0.82f).setDuration(90).start();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120).start();
                }
                return false;
            }
        });
        view.setOnClickListener(click);
        return view;
    }

    /**
     * Builds the glass dialog card inside overlay, wires its press-follow highlight and stretch,
     * and adds title, body and two action buttons. dialogIsBottom must already be set, because it
     * chooses bottom or centre placement.
     */
    private LiquidGlassView buildIos26Dialog(FrameLayout overlay) {
        final LiquidGlassView dialog = new LiquidGlassView(this);
        final InteractiveHighlight highlight = new InteractiveHighlight(dialog);
        highlight.setFrameListener(new InteractiveHighlight.FrameListener() {
            @Override public void onInteractiveHighlightFrame(InteractiveHighlight owner) {
                // Follow the press offset with a damped translation and a directional stretch
                float width = Math.max(1f, dialog.getWidth());
                float height = Math.max(1f, dialog.getHeight());
                float pressProgress = owner.getPressProgress();
                // Pressing grows the dialog by about 4dp of height; at height 176px, density 1 and
                // full press, the scale is 1 + 4/176 ≈ 1.023.
                float baseScale = 1f + ((dpF(4f) / height) * pressProgress);
                float reference = Math.min(width, height);
                float offsetX = owner.getOffsetX();
                float offsetY = owner.getOffsetY();
                // tanh keeps the translation inside ±reference; with reference 176px and an offset
                // of 200px, tanh(10/176) ≈ 0.057 gives a shift of about 10px.
                dialog.setTranslationX(reference * tanh((offsetX * 0.05f) / reference));
                dialog.setTranslationY(reference * tanh((offsetY * 0.05f) / reference));
                float stretchZ = dpF(4f) / height;
                // The drag direction splits the stretch between axes: a horizontal drag gives cos
                // = 1 and sin = 0, so only scaleX grows beyond the base.
                float angle = (float) Math.atan2(offsetY, offsetX);
                // The width/height ratio, capped at 1, makes the shorter axis stretch less.
                float stretchX = (stretchZ * (Math.abs((float) Math.cos(angle) * offsetX) / Math.max(width, height))
                        * Math.min(width / height, 1f))
                        + baseScale;
                float stretchY = (stretchZ * (Math.abs((float) Math.sin(angle) * offsetY) / Math.max(width, height))
                        * Math.min(height / width, 1f))
                        + baseScale;
                dialog.setScaleX(stretchX);
                dialog.setScaleY(stretchY);
                // Called every highlight frame because the highlight is drawn in the content
                // background callback below.
                dialog.invalidate();
            }
        });
        // The interactive highlight is drawn as part of the dialog's content background, clipped
        // by whatever path the glass view supplies.
        dialog.setOnDrawContentBackground(new LiquidGlassView.DrawCallback() {
            @Override public void draw(Canvas canvas, LiquidGlassView view, Path path) {
                highlight.draw(canvas, view.getWidth(), view.getHeight());
            }
        });
        dialog.setShape(new GlassShape(dp(40)));
        dialog.setVibrancyEnabled(true);
        dialog.setBlurRadiusDp(10f);
        // Unlike the parameter card, both trailing lens flags are true here.
        dialog.setLensDp(20f, 42f, true, true);
        dialog.setBackdropOpacity(1f);
        // Being clickable makes the dialog consume ACTION_DOWN, so move and up events reach the
        // listener, and taps on the card never fall through to the overlay, whose click dismisses
        // it.
        dialog.setClickable(true);
        dialog.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    highlight.press(event.getX(), event.getY());
                    v.animate().alpha(0.94f).setDuration(90).start();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    highlight.move(event.getX(), event.getY());
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    highlight.release();
                    // Release restores scale and alpha by animation, undoing both the press
                    // dimming and any stretch the frame listener left.
                    v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120).start();
                }
                return false;
            }
        });

        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(
                percentWidth(0.78f), dp(176));
        // Bottom dialogs sit 18dp above the bottom edge; centred ones get no margin.
        dialogParams.gravity = dialogIsBottom ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        dialogParams.bottomMargin = dialogIsBottom ? dp(18) : 0;
        overlay.addView(dialog, dialogParams);
        // Continuous capture is turned on for content once the dialog exists, so the glass keeps
        // picking up what lies behind it while it animates.
        ActivityBackdropManager.invalidate(content);
        ActivityBackdropManager.setContinuousCapture(content, true);

        // glassLabel sets white centred text, which is overridden here with black, left-aligned
        // text.
        TextView title = glassLabel("App");
        title.setTextColor(0xff000000);
        title.setTextSize(26f);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        titleParams.leftMargin = dp(22);
        titleParams.rightMargin = dp(18);
        titleParams.topMargin = dp(16);
        dialog.addView(title, titleParams);

        TextView body = glassLabel("Explore new tools that will let\nyour apps flourish.");
        body.setTextColor(0xff000000);
        body.setTextSize(15f);
        body.setGravity(Gravity.LEFT | Gravity.TOP);
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        bodyParams.leftMargin = dp(22);
        bodyParams.rightMargin = dp(18);
        // The body starts at 62dp, just under the title band of 16 + 42 = 58dp.
        bodyParams.topMargin = dp(62);
        dialog.addView(body, bodyParams);

        TextView cancel = dialogCardButton("Cancel", 0xffe1e3e8, 0xff000000, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both buttons close the dialog through the animated path; Accept also shows a
                // toast.
                dismissDialog();
            }
        });

        TextView accept = dialogCardButton("Accept", 0xff2389ea, 0xffffffff, new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissDialog();
                Toast.makeText(MainActivity.this, "已接受", Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        actions.setClipChildren(false);
        // Two 116dp buttons and a 12dp gap make a 244dp row, centred at the card's bottom.
        actions.addView(cancel, new LinearLayout.LayoutParams(dp(116), dp(48)));
        LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(dp(116), dp(48));
        acceptParams.leftMargin = dp(12);
        actions.addView(accept, acceptParams);
        FrameLayout.LayoutParams actionsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        actionsParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        actionsParams.bottomMargin = dp(12);
        dialog.addView(actions, actionsParams);

        // Schedules extra backdrop captures for after the dialog's first layout pass.
        refreshDialogBackdropAfterLayout(dialog);

        return dialog;
    }

    /**
     * Posts a capture after the next layout, then two more on the next two animation frames, so
     * the backdrop behind the dialog is retaken once the dialog has a real size and position.
     */
    private void refreshDialogBackdropAfterLayout(final View dialog) {
        dialog.post(new Runnable() {
            @Override public void run() {
                // Continuous capture is turned on again here since this can run after a dismiss
                // path has changed it.
                ActivityBackdropManager.setContinuousCapture(content, true);
                ActivityBackdropManager.forceCaptureNow(content);
                dialog.invalidate();
                content.postOnAnimation(new Runnable() {
                    @Override public void run() {
                        ActivityBackdropManager.forceCaptureNow(content);
                        dialog.invalidate();
                        content.postOnAnimation(new Runnable() {
                            @Override public void run() {
                                ActivityBackdropManager.forceCaptureNow(content);
                                dialog.invalidate();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Plain centred dialog that fades and scales in.
     */
    private void showCenterDialog() {
        dialogIsShared = false;
        // createOverlay must run before buildIos26Dialog because it sets dialogIsBottom, which the
        // builder reads.
        FrameLayout overlay = createOverlay(false);
        LiquidGlassView dialog = buildIos26Dialog(overlay);
        dialogPanel = dialog;
        showDialogAnimated(overlay, dialog, false);
    }

    private void showBottomDialog() {
        // Clears the shared flag so a later dismiss uses the slide-down exit instead of the
        // shrink.
        dialogIsShared = false;
        FrameLayout overlay = createOverlay(true);
        LiquidGlassView dialog = buildIos26Dialog(overlay);
        dialogPanel = dialog;
        showDialogAnimated(overlay, dialog, true);
    }

    /**
     * Dialog that grows out of the button tapped; sharedOriginX/Y must already hold that button's
     * centre.
     */
    private void showSharedDialog() {
        dialogIsShared = true;
        FrameLayout overlay = createOverlay(false);
        final LiquidGlassView dialog = buildIos26Dialog(overlay);
        dialogPanel = dialog;
        showSharedDialogAnimated(overlay, dialog);
    }

    /**
     * Starts the dialog from a small transparent state pivoted at the tapped button and grows it
     * to full size, then restores a central pivot once done.
     */
    private void showSharedDialogAnimated(FrameLayout overlay, final LiquidGlassView dialog) {
        // Cancelling first stops any running animation from overriding the reset values set below.
        dialog.animate().cancel();
        dialog.setTranslationX(0f);
        dialog.setTranslationY(0f);
        dialog.setScaleX(1f);
        dialog.setScaleY(1f);
        dialog.setAlpha(1f);
        // Posted so it runs after layout, when getLocationOnScreen returns the dialog's final
        // position.
        dialog.post(new Runnable() {
            @Override public void run() {
                // Translation is cleared again because the screen location includes it, which
                // would shift the computed pivot.
                dialog.setTranslationX(0f);
                dialog.setTranslationY(0f);
                int[] location = new int[2];
                dialog.getLocationOnScreen(location);
                // The pivot is the button's centre converted into the dialog's own coordinates, so
                // the scale grows from where the button sits.
                dialog.setPivotX(sharedOriginX - location[0]);
                dialog.setPivotY(sharedOriginY - location[1]);
                dialog.setAlpha(0f);
                // Starts at 22% size; the overshoot interpolator lets it pass full size slightly
                // before settling.
                dialog.setScaleX(0.22f);
                dialog.setScaleY(0.22f);
                dialog.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320)
                        .setInterpolator(new OvershootInterpolator(0.72f))
                        .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            // Each frame the dialog moves over different background, so the
                            // backdrop is invalidated along with the dialog.
                            @Override public void onAnimationUpdate(ValueAnimator animation) {
                                ActivityBackdropManager.invalidate(content);
                                dialog.invalidate();
                            }
                        })
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                // Back to a central pivot so the press stretch from the highlight
                                // frame listener scales around the middle.
                                dialog.setPivotX(dialog.getWidth() * 0.5f);
                                dialog.setPivotY(dialog.getHeight() * 0.5f);
                                dialog.setTranslationX(0f);
                                dialog.setTranslationY(0f);
                                dialog.setScaleX(1f);
                                dialog.setScaleY(1f);
                                ActivityBackdropManager.invalidate(content);
                                dialog.invalidate();
                                refreshDialogBackdropAfterLayout(dialog);
                            }
                        }).start();
                // The overlay's fade starts only after layout, at the same time as the dialog's
                // growth.
                overlay.animate().alpha(1f).setDuration(180).start();
            }
        });
    }

    /**
     * Shows a glass text field with a round send button beside it; tapping the button hides the
     * keyboard and toasts the entered text.
     */
    private void pageEdit(FrameLayout panel) {
        LinearLayout column = centeredColumn(panel);
        column.setPadding(0, 0, 0, 0);

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setClipChildren(false);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                percentWidth(0.78f),
                dp(50));
        column.addView(inputRow, rowParams);

        // The text field sits inside the glass view, so the glass effect draws behind the typed
        // text.
        LiquidGlassView textGlass = new LiquidGlassView(this);
        textGlass.setShape(new GlassShape(dp(15)));
        textGlass.setVibrancyEnabled(true);
        textGlass.setBlurRadiusDp(6f);
        textGlass.setLensDp(14f, 28f, true, true);
        textGlass.setBackdropOpacity(1f);
        textGlass.setSurfaceColor(0x28ffffff);
        // Zero width with weight 1 makes the field take the row width left after the 48dp button
        // and its 10dp margin.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        inputRow.addView(textGlass, textParams);

        final EditText editText = new EditText(this);
        editText.setHint("输入消息");
        editText.setHintTextColor(0xa8666666);
        editText.setTextColor(0xff333333);
        editText.setTextSize(16f);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Removes the platform underline so only the glass shape frames the field.
        editText.setBackground(null);
        editText.setPadding(dp(18), 0, dp(16), 0);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        textGlass.addView(editText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LiquidButton button = new LiquidButton(this);
        button.setImageResource(R.drawable.playlist_edit);
        button.setImageSize(22);
        button.setShape(GlassShape.capsule());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        buttonParams.leftMargin = dp(10);
        inputRow.addView(button, buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideKeyboard(editText);
                // Whitespace-only input counts as empty after trim and gets the prompt toast
                // instead of a send message.
                String text = editText.getText() == null ? "" : editText.getText().toString().trim();
                Toast.makeText(MainActivity.this, text.length() == 0 ? "请输入消息" : "发送：" + text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the dimmed full-screen layer that hosts a dialog inside content and records it as
     * the open dialog.
     */
    private FrameLayout createOverlay(boolean bottom) {
        // Any dialog still on screen is removed at once, so at most one overlay exists.
        dismissDialogNow();
        FrameLayout overlay = new FrameLayout(this);
        // Alpha 40 of 255 is a light dim of about 16% black.
        overlay.setBackgroundColor(Color.argb(40, 0, 0, 0));
        // A tap on the dim area dismisses; taps on the dialog itself are consumed by the clickable
        // card.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissDialog();
            }
        });
        content.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Setting dialogOverlay is what makes onBackPressed close the dialog instead of changing
        // page.
        dialogOverlay = overlay;
        dialogIsBottom = bottom;
        return overlay;
    }

    /**
     * Resets the dialog's transform, then either slides it up from below (bottom) or fades and
     * scales it in, and fades the overlay in.
     */
    private void showDialogAnimated(FrameLayout overlay, final View dialog, boolean bottom) {
        dialog.animate().cancel();
        dialog.setTranslationX(0f);
        dialog.setTranslationY(0f);
        dialog.setScaleX(1f);
        dialog.setScaleY(1f);
        // The dialog is not laid out yet, so its size comes from its fixed layout params; the
        // pivot is its centre.
        dialog.setPivotX(dialog.getLayoutParams().width * 0.5f);
        dialog.setPivotY(dialog.getLayoutParams().height * 0.5f);
        dialog.setAlpha(1f);
        if (bottom) {
            // Starts 420dp below its place and springs up with a mild overshoot.
            dialog.setTranslationY(dp(420));
            dialog.animate()
                    .translationY(0f)
                    .setDuration(420)
                    .setInterpolator(new OvershootInterpolator(0.7f))
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override public void onAnimationUpdate(ValueAnimator animation) {
                            dialog.invalidate();
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override public void run() {
                            dialog.setTranslationY(0f);
                            // After the slide the dialog stands in its final place, so the
                            // backdrop is captured at once and again over the next frames.
                            ActivityBackdropManager.forceCaptureNow(content);
                            dialog.invalidate();
                            refreshDialogBackdropAfterLayout(dialog);
                        }
                    }).start();
        } else {
            // The centre variant starts at 82% size, fully transparent.
            dialog.setAlpha(0f);
            dialog.setScaleX(0.82f);
            dialog.setScaleY(0.82f);
            dialog.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .setInterpolator(new OvershootInterpolator(0.8f))
                    .start();
        }
        // Both variants fade the overlay over 200ms, beside the dialog animation.
        overlay.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Animated close of the open dialog; does nothing when none is open.
     */
    private void dismissDialog() {
        final View overlay = dialogOverlay;
        final View dialog = dialogPanel;
        if (overlay == null) {
            return;
        }
        // Fields are cleared before the animation so a second back press or tap during the exit
        // returns early instead of starting another exit.
        dialogOverlay = null;
        dialogPanel = null;
        overlay.animate().alpha(0f).setDuration(220).start();
        if (dialog != null) {
            // The exit matches the entry: shrink for the shared dialog, slide down for the bottom
            // one, small fade and shrink otherwise.
            if (dialogIsShared) {
                dialog.animate()
                        .alpha(0f)
                        .scaleX(0.18f)
                        .scaleY(0.18f)
                        .setDuration(260)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                finishDialogRemoval(overlay);
                                // The shared flag is cleared only once the shrink finishes.
                                dialogIsShared = false;
                            }
                        }).start();
            } else if (dialogIsBottom) {
                dialog.animate()
                        .translationY(dp(420))
                        .setDuration(240)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                finishDialogRemoval(overlay);
                            }
                        }).start();
            } else {
                dialog.animate()
                        .alpha(0f)
                        .scaleX(0.86f)
                        .scaleY(0.86f)
                        .setDuration(200)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                finishDialogRemoval(overlay);
                            }
                        }).start();
            }
        } else {
            finishDialogRemoval(overlay);
        }
    }

    /**
     * Removes the overlay from the current content tree and refreshes the backdrop once the dialog
     * is gone.
     */
    private void finishDialogRemoval(View overlay) {
        // Guards against content being null.
        if (content == null) {
            return;
        }
        content.removeView(overlay);
        ActivityBackdropManager.setContinuousCapture(content, true);
        ActivityBackdropManager.invalidate(content);
    }

    /**
     * Immediate removal with no animation; used before building a new tree or a new overlay.
     * Cancelling the animations first keeps an end action from running on a view that has already
     * been removed.
     */
    private void dismissDialogNow() {
        if (dialogOverlay != null && content != null) {
            dialogOverlay.animate().cancel();
            if (dialogPanel != null) {
                dialogPanel.animate().cancel();
            }
            content.removeView(dialogOverlay);
            ActivityBackdropManager.setContinuousCapture(content, true);
            ActivityBackdropManager.invalidate(content);
        }
        dialogOverlay = null;
        dialogPanel = null;
    }

    /**
     * Back closes an open dialog first, then returns to the menu from any page, and only on the
     * menu leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (dialogOverlay != null) {
            dismissDialog();
        } else if (currentPage != PAGE_MENU) {
            showPage(PAGE_MENU);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Picks the background in order: bundled drawable, newest image from shared storage, then a
     * dark vertical gradient.
     */
    private void applyBackground() {
        try {
            int id = getResources().getIdentifier("bg_vase", "drawable", getPackageName());
            if (id != 0) {
                backgroundView.setImageResource(id);
                return;
            }
        } catch (Throwable ignored) {
        }
        // Reached when the drawable is missing or its lookup threw; reading storage may fail
        // without the permission, in which case it returns null.
        Bitmap image = loadSdCardImage();
        if (image != null) {
            backgroundView.setImageBitmap(image);
            return;
        }
        // The three colours run top to bottom; the gradient is set as the view background rather
        // than its image.
        GradientDrawable fallback = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff141c2e, 0xff0a0d16, 0xff1e2a3f});
        fallback.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        setBackgroundCompat(backgroundView, fallback);
    }

    /**
     * Scans the listed folders in order and returns the newest jpg, jpeg or png of the first
     * folder whose newest image decodes; returns null when none does.
     */
    private Bitmap loadSdCardImage() {
        String[] dirs = new String[]{
                "/storage/emulated/0/Download",
                "/storage/emulated/0/Download/Operit",
                "/storage/emulated/0/Pictures",
                "/sdcard/Download",
                "/sdcard/Pictures"
        };
        // Each folder gets its own try, so an error in one folder only skips that folder.
        for (String path : dirs) {
            try {
                File folder = new File(path);
                File[] files = folder.listFiles();
                // listFiles returns null for a missing or unreadable folder.
                if (files == null) {
                    continue;
                }
                File newest = null;
                long newestTime = -1;
                for (File file : files) {
                    if (file == null || !file.isFile()) {
                        continue;
                    }
                    // Lower-casing makes the extension check case-insensitive, so PHOTO.JPG also
                    // matches.
                    String name = file.getName().toLowerCase();
                    if (!name.endsWith(".jpg") && !name.endsWith(".jpeg") && !name.endsWith(".png")) {
                        continue;
                    }
                    long time = file.lastModified();
                    // Strictly greater, so of files with equal timestamps the first listed wins.
                    if (time > newestTime) {
                        newestTime = time;
                        newest = file;
                    }
                }
                // Only the newest file is tried; if it fails to decode, the scan moves on to the
                // next folder rather than an older file.
                if (newest != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(newest.getAbsolutePath());
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Android 13 (API 33) and later use the media-images permission; earlier versions use the
     * general external-storage read permission.
     */
    private void maybeRequestImagesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_IMAGES_PERMISSION);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_IMAGES_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The background is reloaded whatever the grant result; when denied, loading falls through
        // to the gradient.
        if (requestCode == REQUEST_IMAGES_PERMISSION && backgroundView != null) {
            applyBackground();
        }
    }

    /**
     * Round back button in the top-left corner, 48dp from the top, that returns to the menu.
     */
    private void addBackButton(FrameLayout panel) {
        LiquidButton back = new LiquidButton(this);
        back.setImageResource(R.drawable.arrow_left);
        back.setImageSize(20);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPage(PAGE_MENU);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(46), dp(46));
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = dp(16);
        params.topMargin = dp(48);
        panel.addView(back, params);
    }

    /**
     * Full-size vertical column whose children are centred both ways; most pages start from this.
     */
    private LinearLayout centeredColumn(FrameLayout panel) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        panel.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return column;
    }

    /**
     * Text width at 16sp plus 32dp padding, capped at ratio of the screen width; with
     * scaledDensity 3, a 400px text gives 400 + 96 = 496px, under the 972px cap of 0.9 on a 1080px
     * screen.
     */
    private int contentButtonWidth(String text, float ratio) {
        // scaledDensity is used so the measured width follows the user's font scale like sp text.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(16f * scaledDensity);
        int textWidth = Math.round(paint.measureText(text == null ? "" : text))
                + dp(32);
        int maxWidth = percentWidth(ratio);
        return Math.min(maxWidth, textWidth);
    }

    /**
     * Adds child with a fixed size; a topMarginDp of zero or less leaves the default margin.
     */
    private void addRow(LinearLayout column, View child, int width, int height, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        if (topMarginDp > 0) {
            params.topMargin = dp(topMarginDp);
        }
        column.addView(child, params);
    }

    /**
     * White, centred 15sp label; callers override colour and gravity as needed.
     */
    private TextView glassLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(0xffffffff);
        label.setTextSize(15f);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /**
     * Each button gets its own listener that shows the given text.
     */
    private View.OnClickListener toastClick(final String text) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Hides the soft keyboard for the window holding view; any failure is swallowed.
     */
    private void hideKeyboard(View view) {
        try {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Single place where drawables are set as view backgrounds.
     */
    private static void setBackgroundCompat(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Fraction of the screen width in pixels; 0.84 on a 1080px screen gives round(907.2) = 907.
     */
    private int percentWidth(float ratio) {
        int width = getResources().getDisplayMetrics().widthPixels;
        return Math.round(width * ratio);
    }

    /**
     * Rounds to whole pixels; 4dp at density 2.75 gives round(11.0) = 11.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Unrounded version for the dialog stretch maths, where a fraction of a pixel matters.
     */
    private float dpF(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Hyperbolic tangent through exp(2x): 0 maps to 0 and the result tends to ±1 for large inputs;
     * 0.5 gives about 0.462.
     */
    private static float tanh(float value) {
        double exp2 = Math.exp(2.0 * value);
        return (float) ((exp2 - 1.0) / (exp2 + 1.0));
    }

    /**
     * Draws simple white outline icons into bitmaps at runtime for the bottom-bar tabs.
     */
    static final class ShapeIcons {
        /**
         * Output order is kinds 0, 1, 4, 2, 3, so callers index the result by this order, not by
         * kind number.
         */
        static Bitmap[] createAll(Activity activity) {
            return new Bitmap[]{
                    create(activity, 0),
                    create(activity, 1),
                    create(activity, 4),
                    create(activity, 2),
                    create(activity, 3)
            };
        }

        /**
         * Draws one 48dp outline icon; strokes are 2.2dp wide with round caps and joins, inside a
         * 9dp margin.
         */
        private static Bitmap create(Activity activity, int kind) {
            float density = activity.getResources().getDisplayMetrics().density;
            int sizePx = Math.round(48f * density);
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // At density 2 the bitmap is 96px, pad 18px and right 78px, so shapes span an inner
            // 60px box.
            float pad = 9f * density;
            float right = sizePx - pad;

            switch (kind) {
                case 0:
                    // Circle filling the inner box; at density 2 its radius is 30px.
                    canvas.drawCircle(sizePx * .5f, sizePx * .5f, (right - pad) * .5f, paint);
                    break;
                // Triangle with its apex at the top centre and its base along the inner box's
                // bottom.
                case 1:
                    Path path = new Path();
                    path.moveTo(sizePx * .5f, pad);
                    path.lineTo(right, right);
                    path.lineTo(pad, right);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case 2: {
                    RectF rect = new RectF(pad, pad, right, right);
                    float radius = 2.5f * density;
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    break;
                }
                // Circle with a plus sign whose arms stop 6dp inside the circle's edge.
                case 4: {
                    float cx = sizePx * .5f;
                    float cy = sizePx * .5f;
                    float radius = (right - pad) * .5f;
                    canvas.drawCircle(cx, cy, radius, paint);
                    float small = 6f * density;
                    float left = pad + small;
                    float rightCross = right - small;
                    canvas.drawLine(cx, left, cx, rightCross, paint);
                    canvas.drawLine(left, cy, rightCross, cy, paint);
                    break;
                }
                // Kind 3 and any unknown kind draw a small head circle above the top half of an
                // oval, a figure of head and shoulders.
                default: {
                    float cx = sizePx * .5f;
                    float headRadius = (right - pad) * .24f;
                    canvas.drawCircle(cx, pad + headRadius, headRadius, paint);
                    float bodyRadius = (right - pad) * .52f;
                    // The oval reaches 0.35 of bodyRadius below the inner box, but the arc from
                    // 180 to 360 degrees draws only its upper half, which stays inside the bitmap.
                    RectF body = new RectF(cx - bodyRadius, right - bodyRadius * 1.9f, cx + bodyRadius, right + bodyRadius * .35f);
                    canvas.drawArc(body, 180f, 180f, false, paint);
                    break;
                }
            }
            return bitmap;
        }
    }
}
