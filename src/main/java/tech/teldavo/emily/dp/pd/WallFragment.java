/*
 * Shows one category's wallpapers in a two-column staggered grid and opens the image or video
 * viewer for a tapped item. loadData empties the grid, calls WallApi.loadWallList and applies the
 * result through mainHandler. isLoading prevents overlapping loads, and each outcome calls
 * unlockLoading on a WallListActivity host. Adapter positions (feed positions) are converted to
 * and from wallList indices by the adapter's toWallpaperIndex and toFeedPosition. A tap records
 * the feed position and on-screen top and passes the viewer its data through static ViewerCache
 * fields. scrollToWallpaper later uses those records to align the grid with the item the viewer
 * ended on.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class WallFragment extends Fragment {
    private static final String TAG = "WallFragment";
    private static final String ARG_CID = "cid";

    /**
     * Category id. It is set from the arguments in onCreate and overwritten by every loadData that
     * gets past the isLoading check, so refreshBySubId and refreshByScreen reuse the last
     * requested category.
     */
    private int cid;

    // 滑动定义
    public interface OnScrollListener {
        void onScroll(int dy);
        void onScrollStop();
    }
    /**
     * Receives throttled scroll deltas and scroll-stop events. It may be null and is checked
     * before each call.
     */
    private OnScrollListener scrollListener;

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    private RecyclerView recyclerView;
    private WallAdapter adapter;
    /**
     * Cleared and refilled in place, never replaced, because the adapter was built on this same
     * list object.
     */
    private final List<Wallpaper> wallList = new ArrayList<>();

    // 过渡动画相关
    private View clickedSharedView;
    /**
     * Both set on each tap and read by the viewer launchers for the shared-element transition;
     * they keep the last tapped values afterwards.
     */
    private String clickedTransitionName;

    // 状态保护
    private int currentSubCid = 0;
    private int currentScreen = 0;
    /**
     * True from onCreateView until releaseAdResources; loadData defers while it is false.
     */
    private boolean isAdapterReady = false;
    /**
     * Set just before a request and cleared in either result callback, in onDestroyView, or when
     * loadData throws. While it is true, further loadData calls are dropped, not queued.
     */
    private boolean isLoading = false;

    /**
     * Main-thread handler for deferred load retries and for moving WallApi results off the OkHttp
     * thread. onDestroyView and onDestroy remove everything pending on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Feed position of the last tapped item, or -1 before any tap. scrollToWallpaper compares it
     * with the viewer's final position.
     */
    private int clickedFeedPos = -1;

    /**
     * Top of the tapped item at tap time, or -1 when its view was not found. It is reused as the
     * offset in scrollToWallpaper's fallback scroll.
     */
    private int clickedItemTop = -1;

    /**
     * Keeps cid in the arguments bundle so it survives fragment re-creation; onCreate reads it
     * back.
     */
    public static WallFragment newInstance(int cid) {
        WallFragment fragment = new WallFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CID, cid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cid = getArguments().getInt(ARG_CID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wall, container, false);

        // RecyclerView 初始化
        recyclerView = v.findViewById(R.id.rv_wall);

        // Two vertical columns. Item prefetch lets the layout manager bind upcoming items ahead of
        // time while scrolling.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setItemPrefetchEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        // The RecyclerView's own size does not depend on adapter changes. Twenty off-screen views
        // stay bound, and a private recycled pool keeps this grid's views apart from other lists.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Adapter 初始化
        adapter = new WallAdapter(getContext(), wallList);
        isAdapterReady = true;
        // Runs on each tap with the item, its feed position, and the view and name for the
        // shared-element transition.
        adapter.setOnItemClickListener((wallpaper, feedPos, sharedView, transitionName) -> {
            clickedSharedView = sharedView;
            clickedTransitionName = transitionName;

            // 点击瞬间以最高优先级预加载缩略图
            if (!wallpaper.isVideo()) {
                String thumbUrl = fixUrl(wallpaper.getThumbUrl());
                if (thumbUrl != null && !thumbUrl.isEmpty()) {
                    try {
                        Glide.with(this)
                                .load(thumbUrl)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(Priority.IMMEDIATE)
                                .preload();
                    } catch (Exception ignored) {}
                }
            }

            try {
                // The index is converted first. If that throws, the click position is not recorded
                // and no viewer opens.
                final int wallIndex = adapter.toWallpaperIndex(feedPos);
                clickedFeedPos = feedPos;
                // Stays -1 if the view at feedPos is not currently laid out.
                clickedItemTop = getVisibleItemTop(feedPos);
                Log.e(TAG, "onItemClick wallIndex=" + wallIndex
                        + ", feedPos=" + feedPos
                        + ", clickedItemTop=" + clickedItemTop
                        + ", isVideo=" + wallpaper.isVideo()
                        + ", wallListSize=" + wallList.size()
                        + ", transitionName=" + clickedTransitionName);

                if (wallpaper.isVideo()) {
                    openVideoViewer(wallIndex);
                } else {
                    openImageViewer(wallIndex);
                }
            } catch (Exception e) {
                Log.e(TAG, "点击壁纸异常: " + e.getMessage(), e);
            }
        });

        recyclerView.setAdapter(adapter);

        // 滑动监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // 限流回调：每50ms最多回调一次
            private long lastCallbackTime = 0;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滑动停止时回调
                    if (scrollListener != null) {
                        scrollListener.onScrollStop();
                    }
                    // 通知适配器滑动已停止
                    if (adapter != null) {
                        adapter.onScrollIdle();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                if (dy != 0 && scrollListener != null) {
                    long now = System.currentTimeMillis();
                    // 限流：每50ms最多回调一次
                    if (now - lastCallbackTime > 50) {
                        lastCallbackTime = now;
                        scrollListener.onScroll(dy);
                    }
                }

                // 向下滑动时预加载
                if (adapter != null && dy > 0) {
                    StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) rv.getLayoutManager();
                    if (lm != null) {
                        int[] last = lm.findLastVisibleItemPositions(null);
                        if (last != null && last.length > 0) {
                            int lastPos = getMax(last);
                            adapter.preloadItems(lastPos);
                        }
                    }
                }
            }
        });

        return v;
    }

    /**
     * 打开图片查看器，使用 ViewerCache
     */
    private void openImageViewer(int wallIndex) {
        // Builds parallel lists over images only, so the viewer's index differs from wallIndex.
        // With wallList [img, video, img] and wallIndex 2, newIndex is 1 and imageOriginalIndex
        // holds [0, 2] to map back.
        ArrayList<String> thumbUrls = new ArrayList<>();
        ArrayList<String> realUrls = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> originalIndex = new ArrayList<>();
        ArrayList<Integer> wallpaperIds = new ArrayList<>();

        int newIndex = 0;

        for (int i = 0; i < wallList.size(); i++) {
            Wallpaper item = wallList.get(i);
            if (item.isVideo()) continue;
            // If wallIndex points at a video or lies out of range, newIndex stays 0 and the viewer
            // opens at the first image.
            if (i == wallIndex) {
                newIndex = thumbUrls.size();
            }
            // Each URL goes through fixUrl, so relative paths become absolute and null or empty
            // ones become empty strings.
            thumbUrls.add(fixUrl(item.getThumbUrl()));
            realUrls.add(fixUrl(item.getOriginalUrl()));
            titles.add(item.getTitle());
            originalIndex.add(i);
            wallpaperIds.add(item.getId());
        }

        // 缓存所有图片相关数据到 ViewerCache
        ViewerCache.thumbUrls = thumbUrls;
        ViewerCache.originalUrls = realUrls;
        ViewerCache.imageTitles = titles;
        ViewerCache.imageOriginalIndex = originalIndex;
        ViewerCache.imageWallpaperIds = wallpaperIds;
        ViewerCache.imageMode = ViewerCache.Mode.NETWORK;

        // 只放 index 和 sharedTransitionName
        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
        intent.putExtra("current_index", newIndex);
        intent.putExtra("shared_transition_name", clickedTransitionName);

        // Without a shared view or transition name, the viewer starts with no scene transition.
        if (clickedSharedView != null && clickedTransitionName != null && getActivity() != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(),
                    clickedSharedView,
                    clickedTransitionName
            );
            getActivity().startActivity(intent, options.toBundle());
        } else {
            getActivity().startActivity(intent);
        }
    }

    /**
     * 打开视频查看器，使用 ViewerCache
     */
    private void openVideoViewer(int wallIndex) {
        // Same construction as openImageViewer, but over videos only. Each entry holds the play
        // URL plus the URL picked by resolveOriginalVideoUrl, both passed through fixUrl.
        ArrayList<String> playUrls = new ArrayList<>();
        ArrayList<String> originalUrls = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> originalIndex = new ArrayList<>();
        ArrayList<Integer> wallpaperIds = new ArrayList<>();

        int newIndex = 0;

        for (int i = 0; i < wallList.size(); i++) {
            Wallpaper item = wallList.get(i);
            if (!item.isVideo()) continue;
            if (i == wallIndex) {
                newIndex = playUrls.size();
            }
            playUrls.add(fixUrl(item.getVideoUrl()));
            originalUrls.add(fixUrl(resolveOriginalVideoUrl(item)));
            titles.add(item.getTitle());
            originalIndex.add(i);
            wallpaperIds.add(item.getId());
        }

        // 缓存所有视频相关数据到 ViewerCache
        ViewerCache.videoUrls = playUrls;
        ViewerCache.originalVideoUrls = originalUrls;
        ViewerCache.videoTitles = titles;
        ViewerCache.videoOriginalIndex = originalIndex;
        ViewerCache.videoWallpaperIds = wallpaperIds;
        ViewerCache.videoMode = ViewerCache.Mode.NETWORK;

        // 只放 index 和 sharedTransitionName
        Intent intent = new Intent(getActivity(), video.class);
        intent.putExtra("current_index", newIndex);
        intent.putExtra("shared_transition_name", clickedTransitionName);

        if (clickedSharedView != null && clickedTransitionName != null && getActivity() != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(),
                    clickedSharedView,
                    clickedTransitionName
            );
            getActivity().startActivity(intent, options.toBundle());
        } else {
            getActivity().startActivity(intent);
        }
    }

    // 获取点击项在屏幕上的 top
    public int getVisibleItemTop(int feedPos) {
        // Returns -1 when there is no list, the layout manager is not staggered, or the position
        // has no attached view. Otherwise it returns the child's top relative to the RecyclerView,
        // which is negative for an item partly scrolled off the top; scrollToWallpaper treats any
        // negative value as unknown.
        if (recyclerView == null) return -1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof StaggeredGridLayoutManager)) return -1;

        View child = layoutManager.findViewByPosition(feedPos);
        if (child == null) return -1;

        return child.getTop();
    }

    /**
     * 滚动到指定壁纸所在位置：
     * 1. 未切换壁纸时不滚动；
     * 2. 已切换且起止两个视图都可见时按 top 差值滚动，否则按锚点偏移滚动；
     * 最后在下一动画帧执行 animRunnable。
     */
    public void scrollToWallpaper(int wallIndex, Runnable animRunnable) {
        // Without an adapter or list, the runnable runs synchronously. Every other path posts it
        // to the next animation frame, so callers must accept either timing.
        if (adapter == null || recyclerView == null) {
            if (animRunnable != null) {
                animRunnable.run();
            }
            return;
        }

        // wallIndex is a wallList index, while the grid scrolls by feed position.
        int targetFeedPos = adapter.toFeedPosition(wallIndex);

        Log.e(TAG,
                "scrollToWallpaper: targetWallpaperIndex=" + wallIndex
                        + ", targetFeedPos=" + targetFeedPos
                        + ", clickedFeedPos=" + clickedFeedPos
                        + ", clickedItemTop=" + clickedItemTop
                        + ", wallList.size()=" + wallList.size()
                        + ", adapter.getItemCount()=" + adapter.getItemCount());

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof StaggeredGridLayoutManager)) {
            // A non-staggered layout manager just jumps to the item, with no offset handling.
            recyclerView.scrollToPosition(targetFeedPos);
            if (animRunnable != null) {
                recyclerView.postOnAnimation(animRunnable);
            }
            return;
        }

        StaggeredGridLayoutManager slm = (StaggeredGridLayoutManager) lm;

        View preTargetView = slm.findViewByPosition(targetFeedPos);
        Log.e(TAG,
                "scrollToWallpaper: targetViewPre=" + preTargetView
                        + ", targetTransitionNamePre=" + (preTargetView != null ? preTargetView.getTransitionName() : "null"));

        // 目标位置与点击位置相同表示没有切换，不滚动
        if (clickedFeedPos >= 0 && targetFeedPos == clickedFeedPos) {
            Log.e(TAG, "scrollToWallpaper: 未切换，不滚动");
            if (animRunnable != null) {
                recyclerView.postOnAnimation(animRunnable);
            }
            return;
        }

        // 获取点击位置的View
        View startView = null;
        if (clickedFeedPos >= 0) {
            startView = slm.findViewByPosition(clickedFeedPos);
        }

        // 获取要跳转的位置的View
        View targetView = slm.findViewByPosition(targetFeedPos);

        // 切换后按差值滚动
        if (startView != null && targetView != null) {
            int startTop = startView.getTop();
            int targetTop = targetView.getTop();
            int dy = targetTop - startTop;

            Log.e(TAG,
                    "scrollToWallpaper: 差值滚动"
                            + " startTop=" + startTop
                            + ", targetTop=" + targetTop
                            + ", delta=" + dy
                            + ", startTransitionName=" + startView.getTransitionName()
                            + ", targetTransitionName=" + targetView.getTransitionName());

            if (dy != 0) recyclerView.scrollBy(0, dy);

            if (animRunnable != null) {
                recyclerView.postOnAnimation(animRunnable);
            }
            return;
        }

        // 降级到直接滚动
        int offset = clickedItemTop >= 0 ? clickedItemTop : recyclerView.getHeight() * 3 / 4;
        Log.e(TAG,
                "scrollToWallpaper: 锚点滚动"
                        + " offset=" + offset
                        + ", startView=" + startView
                        + ", targetView=" + targetView);

        slm.scrollToPositionWithOffset(targetFeedPos, offset);

        if (animRunnable != null) {
            recyclerView.postOnAnimation(animRunnable);
        }
    }

    /**
     * Chooses the URL the video viewer treats as the original. originalUrl is used only when it
     * differs from videoUrl and, ignoring case and any query string, ends in a listed video
     * extension or contains proxy_video.php; otherwise videoUrl is returned. For example,
     * clip.MP4?x=1 is kept, while cover.jpg falls back to videoUrl. A null item yields an empty
     * string.
     */
    private String resolveOriginalVideoUrl(Wallpaper item) {
        if (item == null) {
            return "";
        }

        String videoUrl = item.getVideoUrl();
        String originalUrl = item.getOriginalUrl();
        if (originalUrl == null || originalUrl.isEmpty() || originalUrl.equals(videoUrl)) {
            return videoUrl;
        }

        String checkUrl = originalUrl.toLowerCase();
        int queryIndex = checkUrl.indexOf('?');
        // Only a '?' after the first character cuts the query; a URL starting with '?' is checked
        // whole.
        if (queryIndex > 0) {
            checkUrl = checkUrl.substring(0, queryIndex);
        }

        boolean hasVideoExt = checkUrl.endsWith(".mp4")
                || checkUrl.endsWith(".avi")
                || checkUrl.endsWith(".mkv")
                || checkUrl.endsWith(".mov")
                || checkUrl.endsWith(".webm")
                || checkUrl.endsWith(".m4v")
                || checkUrl.endsWith(".flv")
                || checkUrl.endsWith(".wmv")
                || checkUrl.endsWith(".3gp")
                || checkUrl.endsWith(".mpeg")
                || checkUrl.endsWith(".mpg");

        boolean isProxyVideo = checkUrl.contains("proxy_video.php");

        if (hasVideoExt || isProxyVideo) {
            return originalUrl;
        }

        return videoUrl;
    }

    // 修改URL
    private String fixUrl(String url) {
        // Null or empty becomes an empty string. Anything without an http or https scheme is
        // treated as relative and prefixed with the wall.media property or the default host, so
        // a/b.jpg becomes that base followed by a/b.jpg.
        if (url == null || url.isEmpty()) return "";
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return System.getProperty("wall.media", "https://media.example/") + url;
        }
        return url;
    }

    //申明一个获取最大值的内部函数，返回一个整数
    private int getMax(int[] arr) {
        // Expects a non-empty array; arr[0] throws on an empty one.
        int max = arr[0];
        for (int a : arr) if (a > max) max = a;
        return max;
    }

    // 判断空
    public boolean isDataEmpty() {
        return wallList == null || wallList.isEmpty();
    }

    // 判断数量
    public int getItemCount() {
        return wallList != null ? wallList.size() : 0;
    }

    // 加载方法
    public void loadData(int cid, int subCid, int screen) {
        // Entry point for every reload. A call made while a load is under way is dropped entirely.
        // Otherwise the filters are stored, and if the view or adapter is not ready, the same call
        // is retried after 300 ms or 50 ms, only if the fragment is ready by then. Once running,
        // it empties the grid immediately and leaves the new list to callbacks posted to the main
        // thread.
        try {
            if (isLoading) return;

            this.cid = cid;
            this.currentSubCid = subCid;
            this.currentScreen = screen;

            if (!isAdded() || getView() == null) {
                mainHandler.postDelayed(() -> {
                    if (isAdded() && getView() != null) {
                        loadData(cid, subCid, screen);
                    }
                }, 300);
                return;
            }

            if (!isAdapterReady || adapter == null) {
                mainHandler.postDelayed(() -> {
                    if (isAdded() && adapter != null) {
                        loadData(cid, subCid, screen);
                    }
                }, 50);
                return;
            }

            // Set only after both readiness checks, so a deferred call never leaves the flag
            // stuck.
            isLoading = true;

            // 只清空数据
            wallList.clear();
            if (adapter != null) {
                adapter.clearDataOnly();
            }

            WallApi.loadWallList(cid, subCid, screen, new WallApi.OnWallResultListener() {
                @Override
                public void onSuccess(List<Wallpaper> list) {
                    // WallApi calls back on OkHttp's thread, or synchronously when the network is
                    // blocked. Posting here keeps every list and adapter change on the main
                    // thread.
                    mainHandler.post(() -> {
                        try {
                            // The flag and the host's lock are released before the view checks, so
                            // a result that arrives after the view is gone still unblocks later
                            // loads.
                            isLoading = false;
                            if (getActivity() instanceof WallListActivity) {
                                ((WallListActivity) getActivity()).unlockLoading();
                            }

                            if (!isAdded() || isDetached() || getView() == null) return;
                            if (adapter == null) return;

                            // 一次性设置数据
                            if (list != null && !list.isEmpty()) {
                                wallList.clear();
                                wallList.addAll(list);
                                adapter.updateWallpapers(wallList);

                                if (recyclerView != null) {
                                    // Posted so it runs after this update on the RecyclerView's
                                    // message queue, returning the new list to its top.
                                    recyclerView.post(() -> {
                                        if (recyclerView != null) {
                                            recyclerView.scrollToPosition(0);
                                        }
                                    });
                                }
                            } else {
                                // A null or empty result still clears the grid through the
                                // adapter.
                                wallList.clear();
                                adapter.updateWallpapers(wallList);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "onSuccess 处理异常: " + e.getMessage(), e);
                        }
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    mainHandler.post(() -> {
                        try {
                            isLoading = false;
                            if (getActivity() instanceof WallListActivity) {
                                ((WallListActivity) getActivity()).unlockLoading();
                            }

                            // A failure leaves the grid empty, but only while the fragment is
                            // attached and still has an adapter.
                            if (isAdded() && !isDetached() && adapter != null) {
                                wallList.clear();
                                adapter.updateWallpapers(wallList);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "onFailed 处理异常: " + ex.getMessage(), ex);
                        }
                    });
                }
            });

        } catch (Exception e) {
            // Any exception before the request is queued releases the flag and the host's lock, so
            // the next loadData is not blocked.
            isLoading = false;
            if (getActivity() instanceof WallListActivity) {
                ((WallListActivity) getActivity()).unlockLoading();
            }
        }
    }

    // 刷新
    public void refreshByCid(int cid) { loadData(cid, 0, 0); }
    /**
     * refreshBySubId keeps cid and resets screen to 0, and refreshByScreen keeps both cid and the
     * current sub-category. refreshByCid resets both filters to 0.
     */
    public void refreshBySubId(int subId) { loadData(cid, subId, 0); }
    public void refreshByScreen(int screen) { loadData(cid, currentSubCid, screen); }
    public int getCurrentScreen() { return currentScreen; }
    public int getCurrentSubCid() { return currentSubCid; }
    public int getCid() { return cid; }

    // 适配器资源释放
    public void releaseAdResources() {
        // Calls the adapter's onDestroy and ignores anything it throws. It then drops the adapter
        // and marks it unready, so loadData defers until onCreateView builds a new one.
        if (adapter != null) {
            try {
                adapter.onDestroy();
            } catch (Exception ignored) {}
            adapter = null;
        }
        isAdapterReady = false;
        wallList.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending load retries and posted results so they do not reach a destroyed view; a
        // load under way ends here, releasing the flag and the activity's tabs.
        mainHandler.removeCallbacksAndMessages(null);
        if (isLoading) {
            isLoading = false;
            if (getActivity() instanceof WallListActivity) {
                ((WallListActivity) getActivity()).unlockLoading();
            }
        }
        if (recyclerView != null) {
            recyclerView.stopScroll();
            recyclerView.setAdapter(null);
        }
        releaseAdResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here as well, because loadData can post retries before any view exists, and
        // onDestroyView runs only when one was created.
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void clearData() {
        // Does not touch isLoading, so a load under way still refills the grid when it returns.
        wallList.clear();
        if (adapter != null) {
            adapter.updateWallpapers(wallList);
        }
    }

    /**
     * 通知Fragment视图内容区域发生了变化，重新布局列表
     */
    public void notifyContentOffsetChanged(int newOffset) {
        // Only asks for a new layout pass so the list re-measures against the changed area.
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }
}
