/*
 * Lets the user pick local videos, images and music and hands their paths back to the calling
 * activity. Three MediaFragment pages sit in a ViewPager2 that is kept in step with a
 * LiquidBottomTabs bar. Each page reports selection changes, drag-select state and item long
 * presses back here through listeners. The shared currentTabIndex makes search, select-all and
 * permission callbacks act on the page in view. Tapping an item goes through playSingleMedia,
 * which records the page, index and item top so that onActivityResult can refresh check marks and
 * realign the list. The play and add buttons gather the selected paths from every page into the
 * result intent.
 */
package tech.teldavo.emily.dp.pd;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.ixleza.java.kernel.GlassShape;
import com.ixleza.java.kernel.LiquidBottomTab;
import com.ixleza.java.kernel.LiquidBottomTabs;
import com.ixleza.java.kernel.LiquidButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

public class LocalMediaActivity extends AppCompatActivity {
    private ImageView btnSearch;
    private LiquidBottomTabs liquidTabBar;
    private TextView btnSelectAll;

    // 编辑列表头
    private EditText etSearch;
    private TextView tvTitle;

    // 长按+上下滑动 切换全选按钮
    private static final long LONG_PRESS_MS = 500L;
    /**
     * Vertical travel, in dp, that a title-bar drag must exceed. It is converted to px with the
     * screen density, so at density 3.0 it becomes 72 px.
     */
    private static final float SWIPE_THRESHOLD_DP = 24f;

    // 全选
    private Runnable longPressRunnable;
    /**
     * Y of the ACTION_DOWN that started the current title-bar gesture, in the title bar's own
     * coordinates. Every move measures its distance from here.
     */
    private float gestureDownY = 0;
    /**
     * Set by the delayed long-press runnable after LONG_PRESS_MS. Until then, vertical moves only
     * cancel the pending press instead of toggling.
     */
    private boolean longPressReady = false;
    /**
     * Latches after the first toggle, so one gesture flips the select-all button at most once
     * however far the finger keeps moving.
     */
    private boolean gestureConsumed = false;
    /**
     * Main-looper handler that runs the long-press timer, so the runnable touches views and fields
     * on the UI thread.
     */
    private final Handler gestureHandler = new Handler(Looper.getMainLooper());

    private ViewPager2 viewPager;
    private LiquidButton btnPlay, btnAdd;
    /**
     * Pages in tab order. Tab index, pager position and list index are the same number throughout.
     */
    private final List<MediaFragment> fragments = new ArrayList<>();

    private int selectedTotal = 0;
    private boolean isSearching = false;

    // 当前 Tab 索引
    private int currentTabIndex = 0;
    /**
     * Whether the select-all button is meant to be shown. It is kept apart from the view's
     * visibility because the hide fade leaves the view VISIBLE until its end action runs.
     */
    private boolean selectAllVisible = false;

    // ===== Preview 交互 =====
    private static final int REQ_PREVIEW_IMAGE = 1001;
    private static final int REQ_PREVIEW_VIDEO = 1002;

    /**
     * Filled by playSingleMedia before a viewer starts and read back in onActivityResult. A value
     * of -1 for the index and top means no preview is pending.
     */
    private MediaFragment lastPreviewFragment; // 预览前的
    private int previewStartIndex = -1;        // 预览前索引
    private int previewAnchorTop = -1;        // 预览前 top（px）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_media);

        initStatusBar();

        // Below API 36 the permission prompt is raised at once. At 36 and above it waits for
        // onEnterAnimationComplete.
        if (Build.VERSION.SDK_INT < 36) {
            reqPermission();
        }

        viewPager = findViewById(R.id.viewPager);
        btnPlay = findViewById(R.id.btn_play);
        btnAdd = findViewById(R.id.btn_add);

        btnPlay.setShape(GlassShape.capsule());
        btnPlay.setText("立即投屏");
        btnPlay.setTextColor(ContextCompat.getColor(this, R.color.on_primary_cream));
        btnPlay.setTextSizeSp(15f);
        btnPlay.setTint(ContextCompat.getColor(this, R.color.primary_cream));
        btnPlay.setAdaptiveContentColorEnabled(false);

        btnAdd.setShape(GlassShape.capsule());
        btnAdd.setText("加入待播");
        btnAdd.setTextColor(ContextCompat.getColor(this, R.color.on_primary_cream));
        btnAdd.setTextSizeSp(15f);
        btnAdd.setTint(ContextCompat.getColor(this, R.color.primary_cream));
        btnAdd.setAdaptiveContentColorEnabled(false);

        tvTitle = findViewById(R.id.tv_title);
        etSearch = findViewById(R.id.et_search);
        btnSearch = findViewById(R.id.btn_search);
        btnSelectAll = findViewById(R.id.btn_select_all);
        btnSelectAll.setVisibility(View.GONE);
        btnSelectAll.setOnClickListener(v -> {
            if (currentTabIndex < 0 || currentTabIndex >= fragments.size()) return;
            MediaFragment f = fragments.get(currentTabIndex);
            if (f == null) return;

            // Acts on the page in view: tapping flips between selecting everything and clearing
            // it, based on that page's current state, and the label is refreshed afterward to
            // match.
            if (f.isAllSelected()) {
                f.clearAllSelected();
            } else {
                f.selectAll();
            }
            refreshSelectAllButton(0);
        });

        liquidTabBar = findViewById(R.id.liquid_tab_bar);
        liquidTabBar.useCapsulePanel();
        liquidTabBar.setCircularIndicator(false);
        liquidTabBar.setAccentColor(ContextCompat.getColor(this, R.color.primary_cream));
        liquidTabBar.setAdaptiveContentColorEnabled(true);

        // After a recreation the pager shows the pages that the fragment manager restored (tagged
        // "f" + position), so those are kept and get the listeners below; missing ones are new.
        IntFunction<MediaFragment> page = i -> {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("f" + i);
            return restored instanceof MediaFragment ? (MediaFragment) restored : MediaFragment.newInstance(i);
        };
        // Pages for positions 0 to 2, each either restored or newly created with its position.
        MediaFragment videoFragment = page.apply(0);
        MediaFragment imageFragment = page.apply(1);
        MediaFragment musicFragment = page.apply(2);

        fragments.add(videoFragment);
        fragments.add(imageFragment);
        fragments.add(musicFragment);

        // Every selection change on any page only relabels the select-all button. The count
        // argument is not read by refreshSelectAllButton.
        videoFragment.setOnFileSelectChangeListener(this::refreshSelectAllButton);
        imageFragment.setOnFileSelectChangeListener(this::refreshSelectAllButton);
        musicFragment.setOnFileSelectChangeListener(this::refreshSelectAllButton);

        // 拖拽多选进入/退出时，控制 ViewPager2 是否可接管横向滑动
        videoFragment.setOnDragSelectStateListener(dragging -> setViewPagerInput(viewPager, !dragging));
        imageFragment.setOnDragSelectStateListener(dragging -> setViewPagerInput(viewPager, !dragging));
        musicFragment.setOnDragSelectStateListener(dragging -> setViewPagerInput(viewPager, !dragging));

        // 长按文件 item -> 外层显示“全选”按钮（不滚动、不拖拽）
        MediaFragment.OnItemLongPressListener onItemLongPressListener = this::showSelectAllButton;
        videoFragment.setOnItemLongPressListener(onItemLongPressListener);
        imageFragment.setOnItemLongPressListener(onItemLongPressListener);
        musicFragment.setOnItemLongPressListener(onItemLongPressListener);

        // The adapter hands out the instances taken above, so the listeners attached to them are
        // the ones that fire.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Returns the pre-built instance rather than a fresh one. getItemCount bounds
                // position to the list size.
                return fragments.get(position);
            }

            @Override
            public int getItemCount() {
                return fragments.size();
            }
        });

        // 预加载相邻页
        try {
            viewPager.setOffscreenPageLimit(1);
        } catch (Throwable ignore) {
        }

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // 关键：滑动切页时如果处于搜索模式，先退出（隐藏 EditText）
                if (isSearching || etSearch.getVisibility() == View.VISIBLE) {
                    // Leaving search runs before currentTabIndex changes, so exitSearchMode stops
                    // search on the page being left, not on the one arriving.
                    exitSearchMode();
                }

                currentTabIndex = position;
                // Keeps the tab bar in step when the change came from a swipe, and relabels
                // select-all for the new page's own state.
                refreshTabUi(position);
                refreshSelectAllUi();

                // 当前页延迟加载
                if (position >= 0 && position < fragments.size()) {
                    MediaFragment f = fragments.get(position);
                    // A page's data load is triggered as it is selected, through the fragment's
                    // posted load.
                    if (f != null) f.postTryLoadData();
                }
            }
        });

        String[] tabTitles = new String[]{"视频", "图片", "音乐"};
        int[] tabIcons = new int[]{
                R.drawable.ic_video,
                R.drawable.ic_image,
                R.drawable.ic_music,
        };

        // Tabs are added in the same order as the pages, so tab index i selects pager position i.
        for (int i = 0; i < tabTitles.length; i++) {
            LiquidBottomTab tab = new LiquidBottomTab(this);
            tab.setText(tabTitles[i]);
            tab.setIconResource(tabIcons[i]);
            tab.setIconSizeDp(24f);
            tab.setTextSizeSp(14f);
            liquidTabBar.addTab(tab);
        }

        // Selects tab 0 without animation to match the pager's first page.
        liquidTabBar.setSelectedIndex(0, false);

        liquidTabBar.setOnTabSelectedListener(new LiquidBottomTabs.OnTabSelectedListener() {
            @Override
            public void onTabSelected(LiquidBottomTabs tabs, int index) {
                // Tab taps drive the pager. The pager callback then updates currentTabIndex and
                // the rest of the UI.
                viewPager.setCurrentItem(index, true);
            }
        });

        findViewById(R.id.about_back).setOnClickListener(v -> handleBack());
        // Both buttons return the same selection. Only the is_play extra differs: true for play,
        // false for add.
        btnPlay.setOnClickListener(v -> collectResult(true));
        btnAdd.setOnClickListener(v -> collectResult(false));


        // 放大镜按钮：根据状态切换（未搜索 -> 进入搜索；已搜索 -> 提交）
        btnSearch.setOnClickListener(v -> {
            // The field's visibility, not isSearching, tells the two states apart. A non-empty
            // trimmed query is applied and the keyboard dropped, while an empty one leaves search
            // entirely.
            if (etSearch.getVisibility() == View.VISIBLE) {
                String q = etSearch.getText().toString().trim();
                if (!q.isEmpty()) {
                    applySearch(q);
                    hideKeyboard();
                } else {
                    exitSearchMode();
                }
            } else {
                enterSearchMode();
            }
        });

        // 键盘右下角“搜索/回车”触发
        etSearch.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Search and Done actions and a hardware Enter key all submit. Unlike the magnifier
            // button, an empty trimmed text is still passed to applySearch rather than leaving
            // search mode.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                applySearch(etSearch.getText().toString().trim());
                hideKeyboard();
                return true;
            }
            return false;
        });

        // 安装顶部手势（标题栏长按后上下滑动切换全选按钮）
        setupSelectAllGesture(findViewById(R.id.title));

        // Sets the first page's state directly instead of relying on a page callback for position
        // 0.
        currentTabIndex = 0;
        refreshTabUi(0);
        refreshSelectAllUi();
        refreshSelectAllButton(0);
    }

    /**
     * Turns a long press followed by a vertical drag on the title bar's empty area into a
     * show/hide toggle for select-all. A null bar leaves the gesture uninstalled.
     */
    private void setupSelectAllGesture(View titleBar) {
        if (titleBar == null) return;

        // Density times 24 dp; for example, density 2.75 gives 66 px.
        float swipeThresholdPx = getResources().getDisplayMetrics().density * SWIPE_THRESHOLD_DP;

        titleBar.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A down landing inside any visible child, such as the title text, is
                    // declined, so the gesture starts only on bare bar area. Returning false also
                    // means the rest of that stream does not reach this listener.
                    if (isTouchOnChild(v, event)) return false;

                    // Returning true below claims the whole stream, so MOVE and UP events arrive
                    // here.
                    gestureDownY = event.getY();
                    longPressReady = false;
                    gestureConsumed = false;
                    scheduleLongPress(v);
                    return true;


                case MotionEvent.ACTION_MOVE:
                    // Before the press matures, drifting past the threshold counts as scrolling
                    // and cancels the timer. The gesture then does nothing until UP.
                    if (!longPressReady) {
                        float dy = Math.abs(event.getY() - gestureDownY);
                        if (dy > swipeThresholdPx) cancelLongPress();
                        return true;
                    }

                    if (gestureConsumed) return true;

                    // After the long press, the first move beyond the threshold in either
                    // direction toggles. With a 72 px threshold, moving from y=100 to y=180
                    // toggles, and any later moves are ignored.
                    float dy = Math.abs(event.getY() - gestureDownY);
                    if (dy > swipeThresholdPx) {
                        gestureConsumed = true;
                        toggleSelectAllButton();
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP or CANCEL ends the gesture: the pending timer is removed and both flags
                    // are reset for the next press.
                    cancelLongPress();
                    longPressReady = false;
                    gestureConsumed = false;
                    return true;

                default:
                    return false;
            }
        });
    }

    /**
     * Hit-tests the event against the visible direct children using their layout bounds, with
     * edges counting as inside. The event coordinates are relative to the parent, which is the
     * same space as getLeft and getTop. Translations and deeper descendants are not considered.
     */
    private boolean isTouchOnChild(View parent, MotionEvent event) {
        if (!(parent instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) parent;
        float x = event.getX();
        float y = event.getY();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (x >= child.getLeft() && x <= child.getRight()
                    && y >= child.getTop() && y <= child.getBottom()) {
                return true;
            }
        }
        return false;
    }

    private void scheduleLongPress(View titleBar) {
        // Clears any earlier timer so that at most one long-press runnable is pending.
        cancelLongPress();
        longPressRunnable = () -> {
            longPressReady = true;
            // Only arms the gesture and gives haptic feedback. The toggle itself waits for a
            // vertical move.
            titleBar.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        };
        gestureHandler.postDelayed(longPressRunnable, LONG_PRESS_MS);
    }

    private void cancelLongPress() {
        if (longPressRunnable != null) {
            // Set to null after removal, so a second cancel does nothing.
            gestureHandler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
    }

    /**
     * 切换全选按钮显示/隐藏（标题栏长按后滑动触发）
     */
    private void toggleSelectAllButton() {
        if (selectAllVisible) {
            hideSelectAllButton();
        } else {
            showSelectAllButton();
        }
    }

    /**
     * 显示全选按钮（长按文件 item 之后也会触发）
     */
    private void showSelectAllButton() {
        if (btnSelectAll == null) return;
        // Already shown: returns early so that a repeated long press does not restart the fade-in.
        if (selectAllVisible) return;

        selectAllVisible = true;
        // The label is set before the fade so the button never appears with text from another
        // page.
        refreshSelectAllUi();

        btnSelectAll.setVisibility(View.VISIBLE);
        btnSelectAll.setAlpha(0f);
        btnSelectAll.animate().alpha(1f).setDuration(150).start();
    }

    /**
     * 隐藏全选按钮（不改变已选状态）
     */
    private void hideSelectAllButton() {
        if (btnSelectAll == null) return;
        // Returns early only when the flag is false and the view is already gone. A view that is
        // still fading out, or was made visible elsewhere, still gets hidden.
        if (!selectAllVisible && btnSelectAll.getVisibility() == View.GONE) return;

        // The flag drops at once, while the view fades over 150 ms.
        selectAllVisible = false;

        btnSelectAll.animate().alpha(0f).setDuration(150)
                .withEndAction(() -> {
                    // Rechecked at the end: if showSelectAllButton ran during the fade, the view
                    // stays visible.
                    if (!selectAllVisible) {
                        btnSelectAll.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * 按当前 Tab 的全选状态刷新按钮文字：
     * 已全选 -> 取消全选；否则 -> 全选
     */
    private void refreshSelectAllUi() {
        if (btnSelectAll == null) return;

        if (currentTabIndex < 0 || currentTabIndex >= fragments.size()) return;
        MediaFragment f = fragments.get(currentTabIndex);
        if (f == null) return;

        // The label mirrors the page in view only. Selections on other pages do not affect it.
        btnSelectAll.setText(f.isAllSelected() ? "取消全选" : "全选");
    }

    /**
     * 进入搜索：隐藏头，显示二级编辑列表头，激活当前页面搜索
     */
    private void enterSearchMode() {
        // The title is swapped for the edit field and the keyboard is shown. Only the page in view
        // enters search mode.
        tvTitle.setVisibility(View.GONE);
        etSearch.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        showKeyboard(etSearch);

        if (currentTabIndex >= 0 && currentTabIndex < fragments.size()) {
            MediaFragment cur = fragments.get(currentTabIndex);
            cur.startSearchMode();
        }
        isSearching = true;
    }

    /**
     * 应用搜索关键字（点击 action/放大镜/回车）
     */
    private void applySearch(String keyword) {
        // The keyword goes to the page in view only.
        if (currentTabIndex < 0 || currentTabIndex >= fragments.size()) return;
        MediaFragment cur = fragments.get(currentTabIndex);
        cur.applyKeyword(keyword);
    }

    /**
     * 退出搜索：恢复原头，退出当前页面搜索
     */
    private void exitSearchMode() {
        // The text is cleared so the next entry starts empty. The page's stopSearchMode runs only
        // if search was actually entered, so a call made while search is off just resets the
        // header.
        etSearch.setText("");
        etSearch.setVisibility(View.GONE);
        tvTitle.setVisibility(View.VISIBLE);
        hideKeyboard();

        if (isSearching) {
            if (currentTabIndex >= 0 && currentTabIndex < fragments.size()) {
                MediaFragment cur = fragments.get(currentTabIndex);
                cur.stopSearchMode();
            }
        }
        isSearching = false;
    }

    private void showKeyboard(View target) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this a soft request for the keyboard. The field has just been
        // focused by the caller.
        if (imm != null) imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        // Hides the keyboard using the focused view's window token. With no focused view, nothing
        // is hidden.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back and the on-screen back arrow share one path.
        handleBack();
    }

    /**
     * 返回逻辑：
     * - 搜索态：优先退出搜索（不退出 Activity）
     * - 全选态：取消全选（不退出 Activity）
     * - 其它：返回取消（finish）
     */
    private void handleBack() {
        // 搜索态：退出搜索
        if (isSearching || etSearch.getVisibility() == View.VISIBLE) {
            exitSearchMode();
            return;
        }

        // Checks every page, not only the current one, for any selected path.
        boolean hasAnySelection = false;
        for (MediaFragment f : fragments) {
            if (f != null && f.getSelectedPathsByOrder().size() > 0) {
                hasAnySelection = true;
                break;
            }
        }

        // 只要处于全选态或存在选中项：返回 -> 取消全选 + 隐藏全选按钮
        if (selectAllVisible || hasAnySelection) {
            // Clears selections on all pages, hides the button and relabels it, consuming this
            // back press. The next back, with nothing selected and the button hidden, finishes the
            // activity.
            for (MediaFragment f : fragments) {
                if (f != null) f.clearAllSelected();
            }
            hideSelectAllButton();
            refreshSelectAllButton(0);
            return;
        }

        // 其它：退出 Activity
        finish();
    }

    /**
     * Stops the pager from taking horizontal swipes while a page drag-selects, and restores it
     * afterward. The pager's inner RecyclerView is reached by reflection through its private field
     * mRecyclerView so nested scrolling is toggled too. If that lookup fails, the stack trace is
     * printed and only setUserInputEnabled takes effect.
     */
    private void setViewPagerInput(ViewPager2 vp, boolean enabled) {
        if (vp == null) return;

        try {
            vp.setUserInputEnabled(enabled);
        } catch (Throwable ignore) {
        }

        try {
            Field f = ViewPager2.class.getDeclaredField("mRecyclerView");
            f.setAccessible(true);
            RecyclerView rv = (RecyclerView) f.get(vp);
            if (rv != null) rv.setNestedScrollingEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only relabels the select-all button. selectedCount is not read, so every caller gets the
     * same behaviour whatever it passes.
     */
    private void refreshSelectAllButton(int selectedCount) {
        refreshSelectAllUi();
    }


    private void refreshTabUi(int selectedIndex) {
        if (liquidTabBar == null) return;
        // Skips when the bar already shows this index, such as after a tab tap moved the pager, so
        // the bar is not set again with animation.
        if (liquidTabBar.getSelectedIndex() == selectedIndex) return;
        liquidTabBar.setSelectedIndex(selectedIndex, true);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Pairs with the check in onCreate: API 36 and above request here, while lower versions
        // have already asked there.
        if (Build.VERSION.SDK_INT >= 36) {
            reqPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one reqPermission uses. Any denied permission shows a toast and
        // stops; otherwise the page in view is asked to load.
        if (requestCode == 1) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "需要存储权限才能显示媒体文件", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // 权限授予后：加载当前页
            if (currentTabIndex >= 0 && currentTabIndex < fragments.size()) {
                MediaFragment cur = fragments.get(currentTabIndex);
                if (cur != null) cur.postTryLoadData();
            }
        }
    }

    private void collectResult(boolean playNow) {
        final String packageName = getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Battery optimisation is checked before anything else. While the app is still optimised,
        // the system dialog is opened and no result is returned, so the user has to tap the button
        // again afterward.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            // 提示文字
            Toast.makeText(this, "请将应用电池策略设为无限制，否则投屏容易无故中断", Toast.LENGTH_LONG).show();

            // 打开应用电池优化设置页面
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
            return;
        }
        // Paths are gathered page by page in tab order, each page contributing in its own
        // selection order. For example, two selected videos and one image give three entries, with
        // the videos first.
        ArrayList<String> paths = new ArrayList<>();
        for (MediaFragment fragment : fragments) {
            paths.addAll(fragment.getSelectedPathsByOrder());
        }
        // Nothing selected: shows a toast and the activity stays open.
        if (paths.isEmpty()) {
            Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putStringArrayListExtra("paths", paths);
        result.putExtra("is_play", playNow);
        // RESULT_OK with the paths and is_play extras is what the caller receives.
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Uses request code 1, which onRequestPermissionsResult checks. API 33 and above split media
     * access into video, image and audio permissions; older versions use the single
     * external-storage read permission.
     */
    private void reqPermission() {
        // Android 13+ 分权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO
            }, 1);
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        }
    }

    /**
     * Opens a viewer for a tapped item and records where the list was, so the return can restore
     * the list's position. It is public so pages can call it with themselves and the tapped Media.
     */
    public void playSingleMedia(MediaFragment fragment, Media clicked) {
        if (fragment == null || clicked == null) return;

        List<Media> list = fragment.getDataList();
        // indexOf matches by equals. An item not found in the list falls back to index 0 rather
        // than aborting.
        int clickIndex = list.indexOf(clicked);
        if (clickIndex < 0) clickIndex = 0;

        // The type is decided by file extension, ignoring case: "A.HEIC" lowercases to "a.heic"
        // and counts as an image. Any other extension, audio included, takes the video viewer
        // path.
        String lower = clicked.path.toLowerCase();
        boolean isImage = lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".png")
                || lower.endsWith(".gif")
                || lower.endsWith(".bmp")
                || lower.endsWith(".webp")
                || lower.endsWith(".heic")
                || lower.endsWith(".heif")
                || lower.endsWith(".svg")
                || lower.endsWith(".tiff")
                || lower.endsWith(".ico")
                || lower.endsWith(".wbmp");


        // Recorded before launching, so onActivityResult can find the page, the start index and
        // the item's on-screen top.
        lastPreviewFragment = fragment;
        previewStartIndex = clickIndex;

        // 点击 item 的 TOP（px）
        previewAnchorTop = fragment.getVisibleItemTop(clickIndex);

        // 保存当前滚动位置
        fragment.saveCurrentScroll();

        if (isImage) {
            // The list and index go through ViewerCache, and the intent carries only
            // current_index. The matching release happens in onActivityResult.
            ViewerCache.setLocalImages(list, clickIndex);

            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("current_index", clickIndex);
            startActivityForResult(intent, REQ_PREVIEW_IMAGE);
        } else {
            ViewerCache.setLocalVideos(list, clickIndex);
            // While video.IS_PLAYER_EXITING is set no viewer starts, although the preview state
            // above is already recorded and the video cache already set.
            if (!video.IS_PLAYER_EXITING) {
                Intent intent = new Intent(this, video.class);
                intent.putExtra("current_index", clickIndex);
                startActivityForResult(intent, REQ_PREVIEW_VIDEO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Viewer caches are released on every return from a preview, including cancelled ones,
        // before the result code is checked.
        if (requestCode == REQ_PREVIEW_IMAGE) {
            ViewerCache.releaseImageCache();
        } else if (requestCode == REQ_PREVIEW_VIDEO) {
            ViewerCache.releaseVideoCache();
        }


        // Only an OK result that carries data goes on to restore the check marks and the scroll
        // position.
        if (resultCode != RESULT_OK || data == null) return;

        int finalIndex = data.getIntExtra("final_index", -1);
        if (lastPreviewFragment != null) {
            // selections：对勾刷新
            lastPreviewFragment.refreshSelectionUi();

            // offset：滑动切页后对齐（滑到多少就跳多少）
            if (finalIndex >= 0 && finalIndex != previewStartIndex) {
                // Realigns only when the viewer ended on a different item. For example, opening at
                // 4 and closing at 9 calls alignToAnchor(4, 9, top) with the saved top.
                lastPreviewFragment.alignToAnchor(previewStartIndex, finalIndex, previewAnchorTop);
            }
        }

        // 重置预览状态
        previewStartIndex = -1;
        // Reset so that a later result does not reuse this preview's anchor.
        previewAnchorTop = -1;

        // 刷新全选按钮
        refreshSelectAllButton(0);
    }

    /**
     * Plain mutable holder for one item with public fields. playSingleMedia reads path and locates
     * the item in its page's list with indexOf.
     */
    public static class Media {
        public long id;
        public String path;
        public String name;
        public long duration;
        public boolean selected;
    }

    /**
     * Looks up the platform dimension by name, for the branch that has no inset types. Returns 0
     * when the resource id is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 判断颜色是否为浅色
     *
     * @param color 需要判断的颜色
     * @return true表示浅色，false表示深色
     */
    private boolean isLightColor(int color) {
        // 计算颜色的亮度
        float brightness = (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f) / 255f;
        // Weighted luminance using 0.299, 0.587 and 0.114 per channel, scaled to 0..1. Gray
        // 128,128,128 gives 128/255 = 0.502, which is light, while 127 gives 0.498, which is dark.
        return brightness >= 0.5f;
    }

    /**
     * init 初始化
     */
    private void initStatusBar() {
        Window window = getWindow();
        if (window == null) return;

        // 从资源文件中获取背景颜色
        int statusBarColor = ContextCompat.getColor(this, R.color.card_bg);
        int navBarColor = ContextCompat.getColor(this, R.color.card_bg);

        // Lets the window paint the bar backgrounds itself. The status bar goes transparent so the
        // title area shows through.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(navBarColor);

        // 禁用导航栏对比度增强（如果适用）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        // 根据背景色自动处理导航栏图标颜色
        boolean isLight = isLightColor(statusBarColor);

        // 设置系统栏内容颜色（深色/浅色）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, content is laid out edge to edge and the insets listener below
            // supplies the spacing.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                // 状态栏图标始终为深色
                c.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

                // 根据背景色自动设置导航栏图标颜色
                c.setSystemBarsAppearance(
                        isLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }

            // 获取关键控件引用
            View titleBar = findViewById(R.id.title);
            View bottomOverlay = findViewById(R.id.bottom_overlay);

            // Runs on every inset dispatch, so rotation or bar changes update the spacing. The
            // title's top margin equals the status bar inset, and the bottom overlay's bottom
            // padding equals the navigation bar inset.
            window.getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                int statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top;
                int navBarHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;

                // 设置标题栏顶部间距
                if (titleBar != null) {
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
                    // Layout params are reassigned only when the value changes, which avoids
                    // requesting a new layout on each dispatch.
                    if (params.topMargin != statusBarHeight) {
                        params.topMargin = statusBarHeight;
                        titleBar.setLayoutParams(params);
                    }
                    // Top padding is zeroed so that the margin alone carries the status bar
                    // offset.
                    titleBar.setPadding(
                            titleBar.getPaddingLeft(),
                            0,
                            titleBar.getPaddingRight(),
                            titleBar.getPaddingBottom());
                }
                // 设置底部导航栏间距
                if (bottomOverlay != null) {
                    bottomOverlay.setPadding(
                            bottomOverlay.getPaddingLeft(),
                            bottomOverlay.getPaddingTop(),
                            bottomOverlay.getPaddingRight(),
                            navBarHeight);
                }

                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });
        } else {
            // 适配Android 11以下版本
            int flags = isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            // Below API 30, light navigation icons are requested only on API 26 and above with a
            // light background. Dark status bar icons are requested in both branches.
            window.getDecorView().setSystemUiVisibility(flags);

            // 获取标题栏引用
            View titleBar = findViewById(R.id.title);
            if (titleBar != null) {
                // 添加状态栏高度顶部间距
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
                // Uses the status bar height from resources. No bottom padding is applied on this
                // path.
                params.topMargin = getStatusBarHeight();
                titleBar.setLayoutParams(params);

                // 设置标题栏内边距
                titleBar.setPadding(
                        titleBar.getPaddingLeft(),
                        0,
                        titleBar.getPaddingRight(),
                        titleBar.getPaddingBottom());
            }
        }
    }
}
