/*
 * Shows one kind of local media (video, image or audio, picked by the "type" argument) from
 * MediaStore in a RecyclerView, with tick selection, keyword search, a draggable fast-scroll thumb
 * and long-press drag selection. loadData queries MediaStore on a background thread and posts the
 * rows to the main thread, where they replace allData and dataList. applyKeyword filters allData
 * into dataList, and the adapter always binds dataList. Selection is stored on each Media's
 * selected flag and mirrored in selectedOrderList, which keeps the order of picking; every change
 * reports the new count to the listener. Thumbnails are decoded on a shared pool and posted back
 * only if the row still shows the same path, and onCreateView must run before the other methods
 * have a RecyclerView or adapter to work on.
 */
package tech.teldavo.emily.dp.pd;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaFragment extends Fragment {

    // 创建一个最大线程数为3的固定大小线程池
    private static final ExecutorService THUMB_EXECUTOR =
            Executors.newFixedThreadPool(3);

    /**
     * Compared by identity: the payload binds redraw only the checkbox when this exact object is
     * among the payloads, so a selection change does not reload the thumbnail.
     */
    private static final Object PAYLOAD_SELECTION = new Object();

    // ====== 监听文件选中数量变化 ======
    public interface OnFileSelectChangeListener {
        /**
         * Receives the size of selectedOrderList, which counts ticked items in the order they were
         * picked.
         */
        void onSelectCountChanged(int count);
    }
    private OnFileSelectChangeListener selectChangeListener;

    public void setOnFileSelectChangeListener(OnFileSelectChangeListener listener) {
        this.selectChangeListener = listener;
    }

    /**
     * The count comes from a copy of selectedOrderList, not from a scan of dataList.
     */
    private void notifySelectChanged() {
        if (selectChangeListener != null) {
            selectChangeListener.onSelectCountChanged(getSelectedPathsByOrder().size());
        }
    }

    private RecyclerView recyclerView;
    /**
     * Holds the VideoAdapter, ImageAdapter or AudioAdapter chosen by type. It is null until
     * onCreateView runs, which is why several public methods check it.
     */
    private RecyclerView.Adapter adapter;

    /**
     * 0 means video, 1 means image, and any other value means audio. It is read from the arguments
     * in onCreateView, and loadData picks its MediaStore table from it.
     */
    private int type;
    // 原始全量数据（不随搜索改变）
    private final List<LocalMediaActivity.Media> allData = new ArrayList<>();
    // 展示用列表（已按关键词过滤）
    private final List<LocalMediaActivity.Media> dataList = new ArrayList<>();

    private ThumbnailCache thumbCache;
    /**
     * Each selected Media appears once, in the order it was ticked. The contains checks before add
     * keep duplicates out.
     */
    private final List<LocalMediaActivity.Media> selectedOrderList = new ArrayList<>();

    /**
     * Set to true only on the main thread, after a load has been applied or found unchanged, so
     * later loadData calls return at once.
     */
    private boolean isDataLoaded = false;

    // ====== 拖拽选择模式标志（供Adapter点击判定）======
    public boolean isDragSelecting = false;

    // 进入搜索时记录原位置/偏移，退出搜索恢复
    private int savedScrollPosition = -1;
    private int savedScrollOffset = 0;

    // 长按监听器接口
    public interface OnItemLongPressListener{
        void onItemLongPressed();
    }
    private OnItemLongPressListener itemLongPressListener;

    // 拖拽状态变化接口
    public interface OnDragSelectStateListener {
        void onDragSelectStateChanged(boolean isDragging);
    }
    private OnDragSelectStateListener dragStateListener;

    public void setOnDragSelectStateListener(OnDragSelectStateListener l){
        this.dragStateListener = l;
    }

    public void setOnItemLongPressListener(OnItemLongPressListener listener){
        this.itemLongPressListener = listener;
    }

    /**
     * The type travels in the arguments Bundle, so the platform restores it when it recreates the
     * fragment.
     */
    public static MediaFragment newInstance(int type) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the shorter screen side in dp, so rotating does not change the column count. For
     * example, 1080x2400 px at density 2.75 is about 392x872 dp, giving 3 columns; 1600x2560 px at
     * density 2.0 is 800x1280 dp, giving 5.
     */
    private int getSpanCount() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpWidth  = (int) (dm.widthPixels  / dm.density);
        int dpHeight = (int) (dm.heightPixels / dm.density);
        int minDp = Math.min(dpWidth, dpHeight);
        return (minDp >= 600) ? 5 : 3;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 150 dp at density 2.75 is 412.5
     * px, which becomes 413.
     */
    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        // The application context keeps the cache from holding on to this fragment's activity.
        thumbCache = ThumbnailCache.get(requireContext().getApplicationContext());

        recyclerView = view.findViewById(R.id.recycler_view);
        // Turning off clipping together with a 150 dp bottom padding lets the last rows scroll up
        // above the bottom 150 dp of the list, while items still draw inside the padding area.
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                dp2px(150)
        );

        // fast_thumb is the draggable handle. Its parent view is used as the track that bounds its
        // translationY.
        final View fast_thumb = view.findViewById(R.id.fast_thumb_container);
        final View fast_thumb_visual = view.findViewById(R.id.fast_thumb_visual);


        // getArguments is assumed non-null, which holds when the fragment is made through
        // newInstance.
        type = getArguments().getInt("type", 0);
        if (type == 2) {
            // 音频：纵向滚动列表（LinearLayoutManager）
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(llm);
        } else {
            // 图片/视频：瀑布流网格
            int spanCount = getSpanCount();
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            // With GAP_HANDLING_NONE the grid does not re-lay items to close column gaps that
            // appear while scrolling.
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setLayoutManager(layoutManager);
        }

        if (type == 0) {
            adapter = new VideoAdapter();
        } else if (type == 1) {
            adapter = new ImageAdapter();
        } else {
            adapter = new AudioAdapter();
        }
        recyclerView.setAdapter(adapter);
        // Removing the item animator means notifyItemChanged with the selection payload swaps the
        // checkbox image at once, without a change animation.
        recyclerView.setItemAnimator(null);

        // 拖拽框选
        recyclerView.addOnItemTouchListener(new DragSelectTouchListener());

        // Maps scroll progress to the thumb's position. For example, offset 500, range 3000 and
        // extent 1000 give progress 500/2000 = 0.25. With a 800 px track and a 100 px thumb, the
        // thumb is then moved down 0.25 × 700 = 175 px.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // 如果用户正在拖动滑块，不要自动更新它
                if (fast_thumb.isPressed()) return;

                // 使用 computeVerticalScrollOffset / Range / Extent 判断真实滚动状态
                float scrollY      = rv.computeVerticalScrollOffset();
                float scrollRange  = rv.computeVerticalScrollRange();
                float scrollExtent = rv.computeVerticalScrollExtent();

                // Hiding the thumb when the content fits also avoids dividing by scrollRange -
                // scrollExtent when that value is zero or negative.
                if (scrollRange <= scrollExtent) {
                    // 内容不足一屏，不显示滑块
                    if (fast_thumb.getVisibility() != View.GONE)
                        fast_thumb.setVisibility(View.GONE);
                    return;
                }

                if (fast_thumb.getVisibility() != View.VISIBLE)
                    fast_thumb.setVisibility(View.VISIBLE);

                // 滑块在轨道中的位置：scrollY 占滚动范围的比例
                View track = (View) fast_thumb.getParent();
                float maxTrackY = track.getHeight() - fast_thumb.getHeight();
                float progress  = scrollY / (scrollRange - scrollExtent);
                fast_thumb.setTranslationY(progress * maxTrackY);
            }
        });

        // While the thumb is pressed, the scroll listener above leaves it alone, so the finger
        // alone decides its position.
        fast_thumb.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 通知父布局别拦我，我要拖动！
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    v.setPressed(true);
                    // Only the visual child is widened, as feedback; the touch area of the
                    // container stays the same.
                    fast_thumb_visual.animate().scaleX(2.0f).setDuration(150).start();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    View track = (View) v.getParent();
                    int[] location = new int[2];
                    track.getLocationOnScreen(location);

                    // 以滑块自身高度的一半作为偏移，
                    // 确保手指“按点”落在滑块中心。
                    float offset = (float) v.getHeight() / 2;
                    // Converts the finger's screen y into a y inside the track, shifted up by half
                    // the thumb so the finger sits at its centre. For example, with the track at
                    // screen y 300, a 100 px thumb and the finger at 800, rawY is 800 - 300 - 50 =
                    // 450.
                    float rawY = event.getRawY() - location[1] - offset;

                    float maxHeight = track.getHeight() - v.getHeight();

                    // 边缘钳位
                    if (rawY < 0) rawY = 0;
                    if (rawY > maxHeight) rawY = maxHeight;

                    v.setTranslationY(rawY);

                    // 比例计算
                    float percent = rawY / maxHeight;
                    if (adapter != null && adapter.getItemCount() > 0) {
                        // Multiplying by count - 1 lets 1.0 reach the last index: with 201 items,
                        // percent 0.5 jumps to position 100.
                        int targetPos = (int) (percent * (adapter.getItemCount() - 1));

                        // 跳转到目标位置，顶边偏移量为 0
                        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                        // The two layout managers have no shared interface for
                        // scrollToPositionWithOffset, so each is cast on its own.
                        if (lm instanceof StaggeredGridLayoutManager) {
                            ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(targetPos, 0);
                        } else if (lm instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) lm).scrollToPositionWithOffset(targetPos, 0);
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 释放即结束
                    v.setPressed(false);
                    fast_thumb_visual.animate().scaleX(1.0f).setDuration(150).start();

                    // 释放拦截，允许父布局恢复正常滚动
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            // Other actions, such as extra pointers, are left unhandled.
            return false;
        });

        // 增加热区
        view.post(() -> {
            Rect delegateArea = new Rect();
            fast_thumb.getHitRect(delegateArea);
            delegateArea.top -= 50;
            delegateArea.bottom += 50;
            TouchDelegate touchDelegate = new TouchDelegate(delegateArea, fast_thumb);
            if (View.class.isInstance(fast_thumb.getParent())) {
                ((View) fast_thumb.getParent()).setTouchDelegate(touchDelegate);
            }
        });

        return view;
    }

    // ========== 搜索相关逻辑 ==========

    public void startSearchMode() {
        saveCurrentScroll();
    }

    /**
     * Case-insensitive substring match on the display name, using the default locale for
     * lowercasing. A null or empty keyword shows all of allData, and items with a null name never
     * match a non-empty keyword. For example, "IMG" matches "img_001.jpg". The jump to the top is
     * posted so that it runs after the adapter has been refreshed.
     */
    public void applyKeyword(String keyword) {
        dataList.clear();

        if (keyword == null || keyword.isEmpty()) {
            dataList.addAll(allData);
        } else {
            String k = keyword.toLowerCase();
            for (LocalMediaActivity.Media item : allData) {
                if (item.name != null && item.name.toLowerCase().contains(k)) {
                    dataList.add(item);
                }
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        if (recyclerView != null) recyclerView.post(() -> recyclerView.scrollToPosition(0));
    }

    /**
     * Selection flags live on the shared Media objects, so ticks made during a search remain when
     * the full list comes back.
     */
    public void stopSearchMode() {
        dataList.clear();
        dataList.addAll(allData);
        if (adapter != null) adapter.notifyDataSetChanged();
        restoreScroll();
    }

    /**
     * Prefers the first fully visible item and falls back to the first partly visible one. For the
     * staggered grid, the entry for span 0 is taken. The offset is that item's top relative to the
     * RecyclerView, so it can be negative when the item is partly scrolled off.
     */
    public void saveCurrentScroll() {
        if (recyclerView == null) return;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null) return;

        int firstVisiblePos = -1;
        if (lm instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager glm = (StaggeredGridLayoutManager) lm;
            int[] positions = glm.findFirstCompletelyVisibleItemPositions(null);
            if (positions != null && positions.length > 0 && positions[0] != RecyclerView.NO_POSITION) {
                firstVisiblePos = positions[0];
            } else {
                int[] visible = glm.findFirstVisibleItemPositions(null);
                if (visible != null && visible.length > 0) firstVisiblePos = visible[0];
            }
        } else if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            firstVisiblePos = llm.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = llm.findFirstVisibleItemPosition();
        }

        savedScrollPosition = firstVisiblePos;
        if (firstVisiblePos >= 0) {
            // If the item is laid out but its view cannot be found, the offset falls back to 0, so
            // restoring puts the item at the top edge.
            View view = lm.findViewByPosition(firstVisiblePos);
            savedScrollOffset = (view != null) ? view.getTop() : 0;
        } else {
            savedScrollOffset = 0;
        }
    }

    /**
     * Posted so it runs after the layout pass triggered by notifyDataSetChanged. The saved values
     * are reset after use, so a second stopSearchMode without a new startSearchMode does not jump
     * back again.
     */
    private void restoreScroll() {
        if (recyclerView == null) return;
        if (savedScrollPosition < 0) return;

        final int pos = savedScrollPosition;
        final int offset = savedScrollOffset;

        recyclerView.post(() -> {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(pos, offset);
            } else if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, offset);
            }
            savedScrollPosition = -1;
            savedScrollOffset = 0;
        });
    }

    // ========== 选择状态管理 ==========

    private void setItemSelected(int position, boolean selected) {
        if (position < 0 || position >= dataList.size()) return;
        LocalMediaActivity.Media media = dataList.get(position);
        if (media.selected == selected) return;

        media.selected = selected;
        if (selected) {
            if (!selectedOrderList.contains(media)) selectedOrderList.add(media);
        } else {
            selectedOrderList.remove(media);
        }
        adapter.notifyItemChanged(position, PAYLOAD_SELECTION);
        notifySelectChanged();
    }

    /**
     * Checks only the list as currently shown, so during a search it answers for the matches
     * alone. An empty list counts as not all selected.
     */
    public boolean isAllSelected() {
        if (dataList.isEmpty()) return false;
        for (LocalMediaActivity.Media m : dataList) {
            if (!m.selected) return false;
        }
        return true;
    }

    /**
     * Ticks only the items currently shown and appends them to selectedOrderList in list order,
     * after any that were already selected. The listener fires only if at least one item changed.
     */
    public void selectAll() {
        if (dataList.isEmpty()) return;
        boolean changed = false;
        for (LocalMediaActivity.Media m : dataList) {
            if (!m.selected) {
                changed = true;
                m.selected = true;
                if (!selectedOrderList.contains(m)) selectedOrderList.add(m);
            }
        }
        if (changed) {
            if (adapter != null) adapter.notifyDataSetChanged();
            notifySelectChanged();
        }
    }

    /**
     * Reports a change if any flag was cleared or if selectedOrderList was not empty, so the
     * listener is not called when nothing was selected.
     */
    public void clearAllSelected() {
        boolean changed = false;
        // The full list, so items hidden by a search are unticked too.
        for (LocalMediaActivity.Media m : allData) {
            if (m.selected) {
                m.selected = false;
                changed = true;
            }
        }
        if (!selectedOrderList.isEmpty()) {
            selectedOrderList.clear();
            changed = true;
        }
        if (changed) {
            if (adapter != null) adapter.notifyDataSetChanged();
            notifySelectChanged();
        }
    }

    // ====== 获取当前展示列表 ======
    public List<LocalMediaActivity.Media> getDataList() {
        return dataList;
    }

    /**
     * 获取某个 position 对应 itemView 在 RecyclerView 内的 top（用于对齐）
     * 返回 -1 表示不可见或RecyclerView未就绪
     */
    public int getVisibleItemTop(int position) {
        if (recyclerView == null) return -1;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null) return -1;

        View v = lm.findViewByPosition(position);
        if (v == null) return -1;
        return v.getTop();
    }

    /**
     * 对齐滚动：
     * fromPos 与 toPos 都可见时，按两者 top 的差值滚动；
     * 否则用 scrollToPositionWithOffset 以 targetTop 为偏移直接跳到 toPos
     */
    public void alignToAnchor(int fromPos, int toPos, int targetTop) {
        if (recyclerView == null) return;
        if (fromPos < 0 || toPos < 0) return;
        if (fromPos >= dataList.size() || toPos >= dataList.size()) return;

        recyclerView.post(() -> {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm == null) return;

            int rvH = recyclerView.getHeight();
            if (rvH <= 0) return;

            View fromView = lm.findViewByPosition(fromPos);
            View toView = lm.findViewByPosition(toPos);

            // 双方都可见：计算增量对齐
            if (fromView != null && toView != null) {
                int fromTop = fromView.getTop();
                int toTop = toView.getTop();
                int delta = toTop - fromTop; // 目标item如果往下了，就需要向下滚
                recyclerView.scrollBy(0, delta);
                return;
            }

            // from不可见 or to不可见：以 targetTop（为负时取高度的 3/4）为偏移跳到 to
            int offset = targetTop;
            if (offset < 0) offset = rvH * 3 / 4;

            if (lm instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(toPos, offset);
            } else if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(toPos, offset);
            }
        });
    }

    /**
     * 重新根据 dataList.selected 刷新 selectedOrderList 并刷新 UI
     */
    public void refreshSelectionUi() {
        selectedOrderList.clear();
        for (LocalMediaActivity.Media m : dataList) {
            if (m.selected) selectedOrderList.add(m);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        notifySelectChanged();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View root = getView();
        if (root == null) return;
        RecyclerView rv = root.findViewById(R.id.recycler_view);
        if (rv == null) return;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).setSpanCount(getSpanCount());
        }
    }

    /**
     * Unlike getSelectedPathsByOrder, this returns paths in list order and only for items
     * currently shown. The copy means the loop does not iterate dataList directly while reading
     * it.
     */
    public List<String> getSelectedPaths() {
        List<String> result = new ArrayList<>();
        List<LocalMediaActivity.Media> snapshot = new ArrayList<>(dataList);
        for (LocalMediaActivity.Media media : snapshot) {
            if (media.selected) result.add(media.path);
        }
        return result;
    }

    /**
     * If the view does not exist yet, loadData is attempted once after 100 ms. If the view is
     * still missing then, the results are discarded and isDataLoaded stays false.
     */
    public void postTryLoadData() {
        if (getView() == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::loadData, 100);
        } else {
            loadData();
        }
    }

    /**
     * Runs the MediaStore query on a new thread, newest first, and hands the rows to the main
     * thread. Selection is carried over by path, and audio paths that look like non-playable or
     * cache files are skipped.
     */
    public void loadData() {
        if (isDataLoaded) return;
        new Thread(() -> {
            Uri contentUri;
            String[] projection;
            if (type == 0) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION};
            } else if (type == 1) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            } else {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION};
            }
            Cursor cursor = null;
            try {
                // Newest first by DATE_ADDED. A failed query leaves cursor null.
                cursor = getContext().getContentResolver().query(contentUri, projection,
                        null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            } catch (Exception e) { e.printStackTrace(); }
            // A failed query (null cursor) leaves isDataLoaded false, so a later call queries again.
            if (cursor == null) return;

            List<LocalMediaActivity.Media> tempDataList = new ArrayList<>();
            // Maps each already loaded path to its selected flag, so a reload keeps the ticks on
            // files that are still present.
            Map<String, Boolean> currentSelectedMap = new HashMap<>();

            List<LocalMediaActivity.Media> snapshot = new ArrayList<>(allData);
            for (LocalMediaActivity.Media media : snapshot) {
                currentSelectedMap.put(media.path, media.selected);
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LocalMediaActivity.Media media = new LocalMediaActivity.Media();
                    media.path = cursor.getString(0);
                    media.name = cursor.getString(1);
                    // Column 2 is the duration, which is present only in the video and audio
                    // projections.
                    if (type != 1) media.duration = cursor.getLong(2);

                    // Paths that were not in the previous load start out unselected.
                    media.selected = currentSelectedMap.getOrDefault(media.path, false);

                    if (type == 2) {
                        // Matches anywhere in the lowercased path, so a folder named cache or
                        // temp, or any name containing those letters, excludes the files beneath
                        // it. For example, "/Music/temp/a.mp3" is skipped.
                        String pathLower = media.path.toLowerCase();
                        boolean isJunk = pathLower.contains(".kgg") || pathLower.contains(".ncm") ||
                                pathLower.contains(".qmc") || pathLower.contains(".kgm") ||
                                pathLower.contains(".mflac") || pathLower.contains(".tm0") ||
                                pathLower.contains(".lrc") || pathLower.contains(".krc") ||
                                pathLower.contains("cache") || pathLower.contains("temp");
                        if (isJunk) continue;
                    }
                    tempDataList.add(media);
                }
                cursor.close();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                // If the view or adapter is gone, the rows are discarded and the flag is left
                // false, so a later call queries again.
                if (getView() == null || adapter == null) { isDataLoaded = false; return; }

                // Relies on Media's equals, since every row is a new object. When the lists match,
                // the existing objects and their selection are kept and no refresh is done.
                if (allData.size() == tempDataList.size() && allData.containsAll(tempDataList)) {
                    isDataLoaded = true;
                    return;
                }

                // Both lists are replaced and dataList gets everything, so any keyword filter in
                // effect is dropped.
                allData.clear();
                allData.addAll(tempDataList);
                dataList.clear();
                dataList.addAll(allData);

                // selectedOrderList is rebuilt in list order from the carried-over flags.
                selectedOrderList.clear();
                for (LocalMediaActivity.Media m : dataList) if (m.selected) selectedOrderList.add(m);

                adapter.notifyDataSetChanged();
                isDataLoaded = true;
            });
        }).start();
    }

    /**
     * Converts milliseconds to minutes and seconds without wrapping at the hour: 3725000 ms is
     * 3725 s, which formats as "62:05".
     */
    private String formatTime(long time) {
        int s = (int) (time / 1000);
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /**
     * Fades the view in from transparent over 300 ms. Each bind calls clearAnimation first, so a
     * recycled view does not keep a fade from its previous item.
     */
    private void animate(View v) {
        AlphaAnimation aa = new AlphaAnimation(0f, 1f);
        aa.setDuration(300);
        v.startAnimation(aa);
    }

    /**
     * Returns paths in the order they were ticked, read from a copy of selectedOrderList.
     */
    public List<String> getSelectedPathsByOrder() {
        List<String> result = new ArrayList<>();
        List<LocalMediaActivity.Media> snapshot = new ArrayList<>(selectedOrderList);
        for (LocalMediaActivity.Media media : snapshot) {
            result.add(media.path);
        }
        return result;
    }

    // ===============================================================
    // 视频 Adapter (带缩略图和时长)
    // ===============================================================
    private class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.Holder> {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.item_video, parent, false));
        }

        /**
         * When the selection payload is present, only the checkbox is redrawn. Any other payload
         * falls through to super, which performs the full bind.
         */
        @Override
        public void onBindViewHolder(@NonNull Holder holder, int pos, @NonNull List<Object> payloads) {
            if (payloads.isEmpty() || !payloads.contains(PAYLOAD_SELECTION)) {
                super.onBindViewHolder(holder, pos, payloads);
                return;
            }
            if (pos < 0 || pos >= dataList.size()) return;
            LocalMediaActivity.Media media = dataList.get(pos);
            holder.iv_check.setSelected(false);
            holder.iv_check.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int pos) {
            if (dataList == null || pos < 0 || pos >= dataList.size()) return;

            LocalMediaActivity.Media media = dataList.get(pos);
            if (media == null) return;

            holder.iv_thumb.clearAnimation();
            // The tag records which path this holder shows. The worker's result is applied only if
            // the tag still equals that path when the result arrives.
            holder.iv_thumb.setTag(media.path);
            holder.tv_duration.setText(formatTime(media.duration));

            holder.iv_check.setSelected(false);
            holder.iv_check.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);

            // ====== item 点击只在非拖拽模式下打开详情 ======
            holder.itemView.setOnClickListener(v -> {
                if (isDragSelecting) return;
                if (getActivity() == null) return;
                ((LocalMediaActivity) getActivity()).playSingleMedia(MediaFragment.this, media);
            });

            // checkbox：独立点击切换
            holder.iv_check.setOnClickListener(v -> {
                // Reads the holder's position when clicked rather than the pos from bind time,
                // since positions can shift after binding.
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                LocalMediaActivity.Media m = dataList.get(p);
                setItemSelected(p, !m.selected);
            });
            holder.iv_check.setClickable(true);
            holder.iv_check.setFocusable(true);
            // Brings the checkbox above the thumbnail so it draws on top and takes touches first.
            holder.iv_check.bringToFront();

            // The kind prefix keeps the video, image and audio entries for the same path apart in
            // the shared cache.
            String cacheKey = "video:" + media.path;
            Bitmap cached = thumbCache.getFromMemory(cacheKey);
            // A memory hit is shown at once and no task is queued.
            if (cached != null) { holder.iv_thumb.setImageBitmap(cached); return; }

            // Clears the image so a recycled holder does not show the previous item's thumbnail
            // while loading.
            holder.iv_thumb.setImageBitmap(null);

            // 在线程池中执行任务
            THUMB_EXECUTOR.execute(() -> {
                if (media.path == null) return;
                // Checked again on the worker through get, which also picks up a bitmap stored by
                // another task after this bind.
                Bitmap finalBm = thumbCache.get(cacheKey);
                if (finalBm == null) {
                    // 使用 MediaMetadataRetriever 获取
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(media.path);
                        // From API 27, the frame is scaled to fit 512x512 and taken from the sync
                        // frame closest to one second. Older versions get a full-size frame.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            // 使用 1000000 获取播放 1 秒处的一帧，避免开头黑屏
                            finalBm = retriever.getScaledFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 512, 512);
                        } else {
                            finalBm = retriever.getFrameAtTime(1000000);
                        }
                    } catch (Exception e) {
                        // 降级方案：如果 Retriever 失败，使用系统的 ThumbnailUtils
                        finalBm = ThumbnailUtils.createVideoThumbnail(media.path, MediaStore.Video.Thumbnails.MINI_KIND);
                    } finally {
                        // release runs in every case, and its own exceptions are ignored so they
                        // cannot hide the result.
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }

                    if (finalBm != null) {
                        thumbCache.put(cacheKey, finalBm);
                    }
                }

                if (finalBm != null) {
                    Bitmap finalBitmap = finalBm;
                    // Views may only be touched on the main thread, so the result is posted there
                    // before the tag check.
                    handler.post(() -> {
                        if (media.path.equals(holder.iv_thumb.getTag())) {
                            holder.iv_thumb.setImageBitmap(finalBitmap);
                            animate(holder.iv_thumb);
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataList != null ? dataList.size() : 0;
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView iv_thumb, iv_check;
            TextView tv_duration;
            public Holder(@NonNull View v) {
                super(v);
                iv_thumb = v.findViewById(R.id.iv_thumb);
                iv_check = v.findViewById(R.id.iv_check);
                tv_duration = v.findViewById(R.id.tv_duration);
            }
        }
    }

    // ===============================================================
    // 图片 Adapter (带缓存逻辑)
    // ===============================================================
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.item_image, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int pos, @NonNull List<Object> payloads) {
            if (payloads.isEmpty() || !payloads.contains(PAYLOAD_SELECTION)) {
                super.onBindViewHolder(holder, pos, payloads);
                return;
            }
            if (pos < 0 || pos >= dataList.size()) return;
            LocalMediaActivity.Media media = dataList.get(pos);
            holder.iv_check.setSelected(false);
            holder.iv_check.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int pos) {
            if (dataList == null || pos < 0 || pos >= dataList.size()) return;
            LocalMediaActivity.Media media = dataList.get(pos);
            if (media == null) return;

            holder.iv_thumb.clearAnimation();
            holder.iv_thumb.setTag(media.path);

            holder.iv_check.setSelected(false);
            holder.iv_check.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);

            // ====== 拖拽模式下禁用 item 打开预览 ======
            holder.itemView.setOnClickListener(v -> {
                if (isDragSelecting) return;
                if (getActivity() == null) return;
                ((LocalMediaActivity) getActivity()).playSingleMedia(MediaFragment.this, media);
            });

            holder.iv_check.setOnClickListener(v -> {
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                LocalMediaActivity.Media m = dataList.get(p);
                setItemSelected(p, !m.selected);
            });
            holder.iv_check.setClickable(true);
            holder.iv_check.setFocusable(true);
            holder.iv_check.bringToFront();

            String cacheKey = "image:" + media.path;
            Bitmap cached = thumbCache.getFromMemory(cacheKey);
            if (cached != null) { holder.iv_thumb.setImageBitmap(cached); return; }

            holder.iv_thumb.setImageBitmap(null);

            // 在线程池中执行任务
            THUMB_EXECUTOR.execute(() -> {
                if (media.path == null) return;
                Bitmap bm = thumbCache.get(cacheKey);
                if (bm == null) {
                    // 使用 inPreferredConfig = ARGB_8888 保证色彩
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // A sample size of 2 keeps one pixel in four: a 4000x3000 photo decodes as
                    // 2000x1500.
                    op.inSampleSize = 2; // 宽高各缩小一半
                    op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bm = BitmapFactory.decodeFile(media.path, op);

                    if (bm != null) thumbCache.put(cacheKey, bm);
                }

                if (bm != null) {
                    Bitmap finalBm = bm;
                    handler.post(() -> {
                        if (media.path.equals(holder.iv_thumb.getTag())) {
                            holder.iv_thumb.setImageBitmap(finalBm);
                            animate(holder.iv_thumb);
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() { return dataList.size(); }

        class Holder extends RecyclerView.ViewHolder {
            ImageView iv_thumb, iv_check;
            public Holder(@NonNull View v) {
                super(v);
                iv_thumb = v.findViewById(R.id.iv_thumb);
                iv_check = v.findViewById(R.id.iv_check);
            }
        }
    }

    // === 拖拽框选触摸监听 ===
    // ===============================================================
    // 长按后滑动多选 + 顶底边多级加速（像素连续）+ 拖拽状态通知
    //
    // 手指按下就开始长按计时，不用等移动越过touchSlop。
    // ===============================================================
    private class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

        /**
         * True from the first MOVE after the long press fires until UP or CANCEL.
         */
        private boolean isDragging = false;
        /**
         * The item under the finger on DOWN. A value of -1 means the gesture did not start on an
         * item, and its MOVE events are ignored.
         */
        private int anchorPosition = -1;
        private int lastPosition = -1;

        /**
         * The anchor's state on DOWN. The dragged range is set to the opposite: starting on an
         * unselected item selects the range.
         */
        private boolean baseSelected = false;

        /**
         * downX and downY are in RecyclerView coordinates for the slop test. downRawY is in screen
         * coordinates, so list scrolling does not shift it before auto-scroll starts.
         */
        private float downX, downY, downRawY;
        private final int touchSlop;
        private final int longPressTimeout;

        private boolean longPressActivated = false;
        private Runnable longPressRunnable;
        private final Handler longPressHandler = new Handler(Looper.getMainLooper());

        /**
         * Holds each position's state from before this drag first reached it, so shrinking the
         * range restores the items that left it.
         */
        private final Map<Integer, Boolean> originalStateMap = new HashMap<>();

        // 自动滚动
        private final Handler scrollHandler = new Handler(Looper.getMainLooper());
        private boolean autoScrolling = false;
        private int currentScrollDirection = 0;
        /**
         * The finger must travel 30 dp vertically from where it went down before edge auto-scroll
         * can start.
         */
        private static final float SCROLL_TRIGGER_DP = 30f;

        /**
         * Stamped on each MOVE. The scroll loop stops once 100 ms pass without one, so a finger
         * held still near an edge stops scrolling.
         */
        private long lastMoveTime = 0;

        // 像素速度
        private float currentScrollSpeedPx = 0f;
        private float targetScrollSpeedPx = 0f;

        /**
         * Runs about every 16 ms and eases the speed toward the target by 12% of the gap each
         * frame. For example, with a target of 40 px starting from 0, the speed goes 4.8, then
         * 9.02, and the first frame scrolls 4 px after truncation.
         */
        private final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!autoScrolling) return;

                long now = System.currentTimeMillis();
                if (now - lastMoveTime > 100) {
                    stopAutoScroll();
                    return;
                }

                if (recyclerView == null) {
                    stopAutoScroll();
                    return;
                }

                float alpha = 0.12f;
                currentScrollSpeedPx += (targetScrollSpeedPx - currentScrollSpeedPx) * alpha;

                // Once the target is zero and the speed has decayed below half a pixel, the loop
                // ends instead of posting itself again.
                if (Math.abs(currentScrollSpeedPx) < 0.5f && targetScrollSpeedPx == 0f) {
                    currentScrollSpeedPx = 0f;
                    stopAutoScroll();
                    return;
                }

                int scrollDelta = (int) (currentScrollDirection * currentScrollSpeedPx);
                if (scrollDelta != 0) recyclerView.scrollBy(0, scrollDelta);

                scrollHandler.postDelayed(this, 16);
            }
        };

        /**
         * Needs a Context, so the listener can only be built once the fragment is attached, as it
         * is in onCreateView.
         */
        DragSelectTouchListener() {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            longPressTimeout = ViewConfiguration.getLongPressTimeout();
        }

        /**
         * Always returns false, so the RecyclerView and its children keep the touch stream. This
         * listener watches the events and does all of its work as a side effect.
         */
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            int action = e.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        int pos = rv.getChildAdapterPosition(child);
                        if (pos != RecyclerView.NO_POSITION && pos < dataList.size()) {
                            lastPosition = pos;
                            anchorPosition = pos;
                            baseSelected = dataList.get(pos).selected;

                            downX = e.getX();
                            downY = e.getY();
                            downRawY = e.getRawY();

                            isDragging = false;
                            longPressActivated = false;
                            originalStateMap.clear();

                            // 按下就开始长按计时
                            scheduleLongPress(rv, pos);
                        } else {
                            lastPosition = -1;
                            anchorPosition = -1;
                        }
                    } else {
                        lastPosition = -1;
                        anchorPosition = -1;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (anchorPosition == -1) return false;

                    lastMoveTime = System.currentTimeMillis();

                    float currentX = e.getX();
                    float currentY = e.getY();

                    float diffX = Math.abs(currentX - downX);
                    float diffY = Math.abs(currentY - downY);

                    // Before the long press fires, moving more than the touch slop on either axis
                    // cancels the timer, so a normal scroll or swipe never turns into drag
                    // selection.
                    if (!longPressActivated) {
                        // 未到长按阈值：允许正常滚动
                        if (diffX > touchSlop || diffY > touchSlop) {
                            cancelLongPress();
                            return false;
                        }
                        return false;
                    }

                    // 已进入长按拖拽
                    if (!isDragging) {
                        isDragging = true;

                        // 拖拽开始：通知状态变化
                        isDragSelecting = true;
                        if (dragStateListener != null) dragStateListener.onDragSelectStateChanged(true);
                    }

                    // 拖拽时禁止父布局拦截触摸
                    ViewParent moveParent = rv.getParent();
                    // Stops ancestors from taking the gesture while dragging. Release happens on
                    // UP or CANCEL.
                    if (moveParent != null) moveParent.requestDisallowInterceptTouchEvent(true);

                    // When the finger is over a gap between items, nothing changes and the last
                    // range stays.
                    View moveChild = rv.findChildViewUnder(e.getX(), e.getY());
                    if (moveChild != null) {
                        int currentPos = rv.getChildAdapterPosition(moveChild);
                        if (currentPos != RecyclerView.NO_POSITION && currentPos < dataList.size()) {
                            applyRangeSelection(currentPos);
                            lastPosition = currentPos;
                        }
                    }

                    handleAutoScroll(rv, e);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    stopAutoScroll();
                    currentScrollSpeedPx = 0;
                    targetScrollSpeedPx = 0;

                    ViewParent upParent = rv.getParent();
                    if (upParent != null) upParent.requestDisallowInterceptTouchEvent(false);

                    boolean wasDragging = isDragging;
                    isDragging = false;
                    lastPosition = -1;
                    anchorPosition = -1;

                    // 拖拽结束：通知状态变化
                    if (wasDragging) {
                        // The flag and map are reset in a posted runnable, so code handling the
                        // same UP still sees isDragSelecting as true.
                        rv.post(() -> {
                            isDragSelecting = false;
                            originalStateMap.clear();
                            if (dragStateListener != null) dragStateListener.onDragSelectStateChanged(false);
                        });
                    } else {
                        originalStateMap.clear();
                    }
                    break;
            }
            return false;
        }

        /**
         * Sets every item between the anchor and the target to the opposite of baseSelected, then
         * restores items that fell outside the range. For example, with anchor 5 dragged to 9,
         * items 5 to 9 change; moving back to 7 returns 8 and 9 to their recorded states.
         */
        private void applyRangeSelection(int targetPos) {
            int start = Math.min(anchorPosition, targetPos);
            int end = Math.max(anchorPosition, targetPos);

            for (int i = start; i <= end; i++) {
                if (i >= 0 && i < dataList.size()) {
                    if (!originalStateMap.containsKey(i)) {
                        originalStateMap.put(i, dataList.get(i).selected);
                    }
                    boolean targetState = !baseSelected;
                    if (dataList.get(i).selected != targetState) setItemSelectedInternal(i, targetState);
                }
            }

            List<Integer> keysToRemove = new ArrayList<>();
            for (Integer pos : originalStateMap.keySet()) {
                if (pos < start || pos > end) keysToRemove.add(pos);
            }

            for (Integer pos : keysToRemove) {
                Boolean originalState = originalStateMap.remove(pos);
                if (originalState == null) continue;
                if (pos >= 0 && pos < dataList.size()) {
                    if (dataList.get(pos).selected != originalState) setItemSelectedInternal(pos, originalState);
                }
            }
        }

        /**
         * Unlike setItemSelected, this sets the checkbox image directly on a visible holder
         * instead of calling notifyItemChanged. Off-screen rows pick up the new flag when they are
         * next bound. The listener is told after each item changes.
         */
        private void setItemSelectedInternal(int position, boolean selected) {
            if (position < 0 || position >= dataList.size()) return;
            LocalMediaActivity.Media media = dataList.get(position);
            if (media.selected == selected) return;

            media.selected = selected;

            if (selected) {
                if (!selectedOrderList.contains(media)) selectedOrderList.add(media);
            } else {
                selectedOrderList.remove(media);
            }

            notifySelectChanged();

            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
            if (vh != null) {
                ImageView checkView = vh.itemView.findViewById(R.id.iv_check);
                if (checkView != null) {
                    checkView.setImageResource(selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
                }
            }
        }

        /**
         * Cancels any earlier timer first. The runnable fires only if the anchor is still the same
         * position, so a gesture that has ended or moved to another item does not trigger it.
         */
        private void scheduleLongPress(RecyclerView rv, int pos) {
            cancelLongPress();
            longPressRunnable = () -> {
                if (anchorPosition == pos) {
                    longPressActivated = true;
                    rv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    // 通知长按已触发
                    if (itemLongPressListener != null) itemLongPressListener.onItemLongPressed();
                }
            };
            longPressHandler.postDelayed(longPressRunnable, longPressTimeout);
        }

        private void cancelLongPress() {
            if (longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
        }

        /**
         * Inside an 80 dp zone just within each padded edge, the speed grows linearly from 3 dp to
         * 15 dp per frame as the finger nears the edge. For example, at density 2 the zone is 160
         * px: a finger 40 px below the top padding gives t = 0.75 and a speed of 6 + 24 × 0.75 =
         * 24 px. With the 150 dp bottom padding, the lower zone ends 150 dp above the bottom of
         * the view.
         */
        private void handleAutoScroll(RecyclerView rv, MotionEvent e) {
            float y = e.getY();

            float currentRawY = e.getRawY();
            float rawDeltaY = Math.abs(currentRawY - downRawY);

            if (rawDeltaY < dp2px(SCROLL_TRIGGER_DP)) {
                startAutoScroll(rv, 0, 0);
                return;
            }

            float triggerRegion = dp2px(80);
            float topLimit = rv.getPaddingTop() + triggerRegion;
            float bottomLimit = rv.getHeight() - rv.getPaddingBottom() - triggerRegion;

            float minSpeedPx = dp2px(3.0f);
            float maxSpeedPx = dp2px(15.0f);

            if (y < topLimit) {
                float dist = Math.max(0, y - rv.getPaddingTop());
                float t = 1f - (dist / triggerRegion);
                t = Math.min(1f, Math.max(0f, t));
                float speed = minSpeedPx + (maxSpeedPx - minSpeedPx) * t;
                startAutoScroll(rv, -1, speed);
            } else if (y > bottomLimit) {
                float dist = Math.max(0, rv.getHeight() - rv.getPaddingBottom() - y);
                float t = 1f - (dist / triggerRegion);
                t = Math.min(1f, Math.max(0f, t));
                float speed = minSpeedPx + (maxSpeedPx - minSpeedPx) * t;
                startAutoScroll(rv, 1, speed);
            } else {
                startAutoScroll(rv, 0, 0);
            }
        }

        /**
         * The loop is posted only when it is not already running. While it runs, new calls just
         * change the direction and target, which it reads on its next frame.
         */
        private void startAutoScroll(RecyclerView rv, int direction, float speedPx) {
            currentScrollDirection = direction;
            targetScrollSpeedPx = speedPx;
            if (direction == 0) targetScrollSpeedPx = 0;

            if (!autoScrolling) {
                autoScrolling = true;
                scrollHandler.removeCallbacks(scrollRunnable);
                scrollHandler.post(scrollRunnable);
            }
        }

        /**
         * Clears everything posted to scrollHandler, which only ever holds scrollRunnable.
         */
        private void stopAutoScroll() {
            autoScrolling = false;
            currentScrollDirection = 0;
            targetScrollSpeedPx = 0;
            currentScrollSpeedPx = 0;
            scrollHandler.removeCallbacks(scrollRunnable);
            scrollHandler.removeCallbacksAndMessages(null);
        }

        private int dp2px(float dp) {
            return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * Never called, because onInterceptTouchEvent never returns true.
         */
        @Override public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}
        @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }
    /**
     * Binds a vertical list row with name, duration and embedded cover art, using the same tag
     * check and shared pool as the grid adapters.
     */
    private class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.Holder> {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.item_audio, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int pos, @NonNull List<Object> payloads) {
            if (payloads.isEmpty() || !payloads.contains(PAYLOAD_SELECTION)) {
                super.onBindViewHolder(holder, pos, payloads);
                return;
            }
            if (pos < 0 || pos >= dataList.size()) return;
            LocalMediaActivity.Media media = dataList.get(pos);
            holder.iv_check.setSelected(false);
            holder.iv_check.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int pos) {
            if (dataList == null || pos < 0 || pos >= dataList.size()) return;
            LocalMediaActivity.Media media = dataList.get(pos);

            if (media == null || media.path == null) return;

            holder.tv_name.setText(media.name);
            holder.tv_duration.setText(formatTime(media.duration));
            holder.iv_check.setSelected(false);
            holder.iv_check.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);

            // Only the thumbnail carries the path tag, so the cover result is matched against it.
            holder.iv_thumb.setTag(media.path);

            // ====== 拖拽模式下禁用 item 打开播放详情 ======
            holder.itemView.setOnClickListener(v -> {
                if (isDragSelecting) return;
                if (getActivity() == null) return;
                ((LocalMediaActivity) getActivity()).playSingleMedia(MediaFragment.this, media);
            });

            holder.iv_check.setOnClickListener(v -> {
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                LocalMediaActivity.Media m = dataList.get(p);
                setItemSelected(p, !m.selected);
            });
            holder.iv_check.setClickable(true);
            holder.iv_check.setFocusable(true);
            holder.iv_check.bringToFront();

            String cacheKey = "audio_cover:" + media.path;
            Bitmap cached = thumbCache.getFromMemory(cacheKey);

            if (cached != null) {
                holder.iv_thumb.setImageBitmap(cached);
                return;
            }

            // The music placeholder is shown until a cover arrives and stays there if the file has
            // none.
            holder.iv_thumb.setImageResource(R.drawable.music);

            // 在线程池中执行任务；提取不到封面时保持占位图 R.drawable.music
            THUMB_EXECUTOR.execute(() -> {
                Bitmap cover = thumbCache.get(cacheKey);
                if (cover == null) {
                    cover = getRealEmbeddedCover(media.path); // 提取内嵌封面
                    if (cover != null) {
                        thumbCache.put(cacheKey, cover);
                    }
                }

                if (cover != null) {
                    Bitmap finalBitmap = cover;
                    handler.post(() -> {
                        if (media.path.equals(holder.iv_thumb.getTag())) {
                            holder.iv_thumb.setImageBitmap(finalBitmap);
                            animate(holder.iv_thumb);
                        }
                    });
                }
            });
        }

        /**
         * 提取音频内嵌封面，失败或封面过小时返回 null
         */
        private Bitmap getRealEmbeddedCover(String path) {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);

                byte[] data = retriever.getEmbeddedPicture();

                if (data != null && data.length > 100) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4; // 列表模式加载，压缩一点即可
                    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } catch (Exception e) {
                // 安全处理
            } finally {
                try { retriever.release(); } catch (Exception e) {}
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return dataList != null ? dataList.size() : 0;
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView iv_thumb, iv_check;
            TextView tv_name, tv_duration;

            public Holder(@NonNull View v) {
                super(v);
                iv_thumb = v.findViewById(R.id.iv_thumb);
                iv_check = v.findViewById(R.id.iv_check);
                tv_name = v.findViewById(R.id.tv_name);
                tv_duration = v.findViewById(R.id.tv_duration);
            }
        }
    }
}
