/*
 * Feeds a grid of wallpaper thumbnails with native ads from an ad SDK mixed in, all held in one
 * feedList of Wallpaper and HJNativeAdData objects. currentWallpapers keeps the plain wallpaper
 * list, and rebuildFeedList merges it with the ads in nativeAdDataList; the ad-load callback calls
 * rebuildFeedList again once ads arrive. Binding sizes each half-width image cell from the
 * thumbnail's known size, from a height cached per wallpaper id, or from a probe load through
 * Glide, and then loads the image. toWallpaperIndex and toFeedPosition convert between feed
 * positions and wallpaper indexes. After onDestroy sets isDestroyed, callbacks and public calls
 * return early.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hzhj.openads.HjAdsSdkNativeAd;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.domain.HJNativeAdData;
import com.hzhj.openads.listener.HJOnAdsNativeAdLoadListener;
import com.hzhj.openads.req.HJNativeAdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "WallAdapter";

    // ======================== 广告配置 ========================
    private static final String NATIVE_PLACEMENT_ID = "YOUR_NATIVE_PLACEMENT_ID";

    /**
     * ★★★ 广告展示策略 ★★★
     * 每 30 张图片最多穿插 1 条广告，总共最多 6 条
     */
    private static final int AD_START_OFFSET = 14; // 第15个位置首次插广告（索引14）
    private static final int AD_INTERVAL = 30;     // 之后每隔30张图片插1条
    private static final int MAX_AD_TOTAL = 6;     // 最多6条广告
    /**
     * Up to this many ads are asked for in one SDK request, while MAX_AD_TOTAL caps how many get
     * placed in the feed.
     */
    private static final int MAX_AD_PER_REQUEST = 3;
    /**
     * loadAds increments adLoadRetryCount before it sends a request, so with a cap of 1 the first
     * call reaches the cap and later calls return early until updateWallpapers, clearDataOnly,
     * reset or onDestroy zero the counter.
     */
    private static final int MAX_AD_RETRY = 1;

    private static final int TYPE_WALLPAPER = 0;
    private static final int TYPE_AD = 1;

    /**
     * The adapter positions index this list, not currentWallpapers, so any position handed out by
     * RecyclerView must be read through it.
     */
    private final List<Object> feedList = new ArrayList<>();
    private List<HJNativeAdData> nativeAdDataList = new ArrayList<>();
    private HjAdsSdkNativeAd nativeAd;

    /**
     * isAdLoading blocks overlapping requests while one is in flight, and isAdLoaded blocks new
     * requests once ads have arrived.
     */
    private boolean isAdLoaded = false;
    private boolean isAdLoading = false;
    private int adLoadRetryCount = 0;

    private final Context context;
    /**
     * The width of one cell in pixels; -1 means not yet computed, and calculateItemWidth fills it
     * lazily.
     */
    private int itemWidth = -1;

    /**
     * Maps a wallpaper id to the cell height in pixels measured by the probe load, so a rebind of
     * that wallpaper skips the probe; every data reset clears it.
     */
    private final Map<Integer, Integer> heightCache = new ConcurrentHashMap<>();
    private List<Wallpaper> currentWallpapers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isDestroyed = false;

    public interface OnItemClickListener {
        void onItemClick(Wallpaper wallpaper, int position, View view, String transitionNameUsed);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * The first build places no ads, and ads are requested here only when there are more than 30
     * wallpapers.
     */
    public WallAdapter(Context context, List<Wallpaper> wallpaperList) {
        this.context = context;
        if (wallpaperList != null) {
            this.currentWallpapers = new ArrayList<>(wallpaperList);
        }
        buildFeedList(wallpaperList);
        calculateItemWidth();
        if (currentWallpapers.size() > AD_INTERVAL) {
            loadAds();
        }
    }

    /**
     * Splits the screen width into two cells after an 8dp gap; for example, a 1080px screen at
     * density 2.75 gives (1080 - 22) / 2 = 529px.
     */
    private void calculateItemWidth() {
        if (itemWidth > 0) {
            return;
        }
        if (context != null) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            itemWidth = (screenWidth - dpToPx(8)) / 2;
        }
    }

    /**
     * Warms Glide's disk cache for up to five items after position, from position+1 to position+5
     * and capped at the list end, skipping ads and wallpapers with no thumbnail path.
     */
    public void preloadItems(int position) {
        if (isDestroyed || context == null || feedList.isEmpty()) return;

        int preloadStart = position + 1;
        int preloadEnd = Math.min(position + 6, feedList.size());

        if (preloadStart < feedList.size()) {
            for (int i = preloadStart; i < preloadEnd; i++) {
                Object item = feedList.get(i);
                if (!(item instanceof Wallpaper)) continue;
                Wallpaper wallpaper = (Wallpaper) item;
                String imageUrl = wallpaper.getThumbUrl();
                if (imageUrl == null || imageUrl.isEmpty()) continue;
                // The base address comes from the wall.cdn system property when it is set,
                // otherwise from the given default, and it matches the address bindWallpaper
                // builds.
                final String fullUrl = System.getProperty("wall.cdn", "https://cdn.example/") + imageUrl;
                try {
                    Glide.with(context)
                            .load(fullUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.LOW)
                            .preload();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The 300ms delay runs on the main handler, and onDestroy's removeCallbacksAndMessages drops
     * it if it is still pending.
     */
    public void onScrollIdle() {
        if (isDestroyed) return;
        mainHandler.postDelayed(() -> {
            if (!isDestroyed && !feedList.isEmpty()) {
                preloadItems(feedList.size() - 1);
            }
        }, 300);
    }

    /**
     * Copies the incoming list, so later changes to the caller's list don't reach the adapter;
     * null becomes an empty list.
     */
    public void updateWallpapers(List<Wallpaper> newWallpapers) {
        if (isDestroyed || context == null) return;
        if (newWallpapers != null) {
            this.currentWallpapers = new ArrayList<>(newWallpapers);
        } else {
            this.currentWallpapers = new ArrayList<>();
        }
        // Old ads are destroyed and dropped and all load flags reset, so the rebuild can start a
        // fresh ad load.
        for (HJNativeAdData ad : nativeAdDataList) {
            if (ad != null) ad.destroy();
        }
        this.nativeAdDataList.clear();
        this.isAdLoaded = false;
        this.isAdLoading = false;
        this.adLoadRetryCount = 0;

        // rebuildFeedList calls notifyDataSetChanged, which has to run on the main thread, so a
        // call from another thread is posted to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rebuildFeedList();
        } else {
            mainHandler.post(this::rebuildFeedList);
        }
    }

    /**
     * 重建 feedList：图片 + 广告穿插
     * 广告插在第 14, 44, 74, 104... 张图片之后（间距 30），最多 6 条
     */
    private synchronized void rebuildFeedList() {
        if (isDestroyed) return;
        List<Object> tempList = new ArrayList<>();

        int picIndex = 0;
        int adIndex = 0;
        int placedAds = 0;

        for (int i = 0; i < currentWallpapers.size(); i++) {
            tempList.add(currentWallpapers.get(i));
            picIndex++;

            // The ad goes in after every wallpaper count n with n % 30 == 14, so after 14, 44,
            // 74... wallpapers. The first lands at feed index 14 and the second at 45 (44
            // wallpapers plus one ad). No ad follows the last wallpaper, and only loaded ads are
            // placed, so a list of 14 wallpapers gets none.
            // 在特定位置插广告：第15条（索引14）开始，每隔30张图片
            if (picIndex % AD_INTERVAL == AD_START_OFFSET
                    && i < currentWallpapers.size() - 1
                    && placedAds < MAX_AD_TOTAL
                    && adIndex < nativeAdDataList.size()) {
                tempList.add(nativeAdDataList.get(adIndex));
                adIndex++;
                placedAds++;
            }
        }

        feedList.clear();
        feedList.addAll(tempList);

        // If no ads are held and no load is running or done, a load starts; its success callback
        // calls this method again to place the ads.
        if (nativeAdDataList.isEmpty() && !isAdLoading && !isAdLoaded) {
            loadAds();
        }

        notifyDataSetChanged();
    }

    /**
     * Used only by the constructor; it copies the wallpapers into the feed with no ads, because
     * ads arrive later through rebuildFeedList.
     */
    private void buildFeedList(List<Wallpaper> wallpaperList) {
        feedList.clear();
        if (wallpaperList == null || wallpaperList.isEmpty()) {
            currentWallpapers = new ArrayList<>();
            return;
        }
        currentWallpapers = new ArrayList<>(wallpaperList);
        for (int i = 0; i < wallpaperList.size(); i++) {
            feedList.add(wallpaperList.get(i));
        }
    }

    /**
     * The guards come first: destroyed, no context, already loaded, already loading, or retry cap
     * reached all return without a request.
     */
    public void loadAds() {
        if (isDestroyed || context == null || isAdLoaded || isAdLoading) return;
        if (adLoadRetryCount >= MAX_AD_RETRY) return;

        // The flag is set before the asynchronous request, so a second call made while this one is
        // pending returns at the guard.
        isAdLoading = true;
        adLoadRetryCount++;

        try {
            Map<String, Object> ext = new HashMap<>();
            ext.put("AD_WIDTH", 360);
            ext.put("AD_HEIGHT", 0);

            HJNativeAdRequest nativeAdRequest = new HJNativeAdRequest(
                    NATIVE_PLACEMENT_ID, "", MAX_AD_PER_REQUEST, ext);

            // The SDK object is built from an Activity, so any other context clears the loading
            // flag and loads nothing; an earlier SDK object is destroyed before it is replaced.
            if (context instanceof Activity) {
                if (nativeAd != null) nativeAd.destroy();
                nativeAd = new HjAdsSdkNativeAd((Activity) context, nativeAdRequest);
                nativeAd.loadAd(new HJOnAdsNativeAdLoadListener() {
                    @Override
                    public void onFeedAdLoad(String s) {
                        // The loading flag is cleared first, so the adapter is not stuck loading
                        // even when the ad list comes back empty; an empty list leaves isAdLoaded
                        // false and the feed unchanged.
                        isAdLoading = false;
                        if (isDestroyed || nativeAd == null) return;
                        List<HJNativeAdData> list = nativeAd.getNativeAdDataList();
                        if (list != null && !list.isEmpty()) {
                            nativeAdDataList.addAll(list);
                            isAdLoaded = true;
                            rebuildFeedList();
                        }
                    }

                    @Override
                    public void onError(HJAdError hjAdError, String s) {
                        isAdLoading = false;
                        // A retry is scheduled 2000ms later, but it runs only when
                        // adLoadRetryCount is still below MAX_AD_RETRY, and it is cancelled by
                        // onDestroy.
                        mainHandler.postDelayed(() -> {
                            if (!isDestroyed && adLoadRetryCount < MAX_AD_RETRY) {
                                loadAds();
                            }
                        }, 2000);
                    }
                });
            } else {
                isAdLoading = false;
            }
        } catch (Exception e) {
            isAdLoading = false;
        }
    }

    /**
     * Clears the cached heights before replacing the data, since the new list may reuse ids with
     * other images.
     */
    public void updateData(List<Wallpaper> newWallpapers) {
        if (isDestroyed) return;
        heightCache.clear();
        updateWallpapers(newWallpapers);
    }

    /**
     * Empties the feed and drops every ad reference without calling destroy on the ads or the SDK
     * object, unlike reset; the counters are zeroed so the next data can load ads again.
     */
    public void clearDataOnly() {
        if (isDestroyed) return;
        heightCache.clear();
        feedList.clear();
        currentWallpapers.clear();
        nativeAdDataList.clear();
        isAdLoaded = false;
        isAdLoading = false;
        adLoadRetryCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Destroys every ad and the SDK object, each in its own try so one failure doesn't stop the
     * rest, then empties the feed.
     */
    public void reset() {
        if (isDestroyed) return;
        heightCache.clear();
        isAdLoaded = false;
        isAdLoading = false;
        adLoadRetryCount = 0;
        if (nativeAdDataList != null) {
            for (HJNativeAdData ad : nativeAdDataList) {
                try {
                    if (ad != null) ad.destroy();
                } catch (Exception ignored) {
                }
            }
            nativeAdDataList.clear();
        }
        if (nativeAd != null) {
            try {
                nativeAd.destroy();
            } catch (Exception ignored) {
            }
            nativeAd = null;
        }
        feedList.clear();
        currentWallpapers.clear();
        notifyDataSetChanged();
    }

    /**
     * Counts the wallpapers before feedPosition, so ads are skipped: with an ad at feed index 14,
     * position 20 maps to wallpaper 19. Out-of-range positions give 0.
     */
    public int toWallpaperIndex(int feedPosition) {
        if (feedPosition < 0 || feedPosition >= feedList.size()) return 0;
        int count = 0;
        for (int i = 0; i < feedPosition; i++) {
            if (feedList.get(i) instanceof Wallpaper) count++;
        }
        return count;
    }

    /**
     * Walks the feed to find the wallpaperIndex-th wallpaper: with an ad at index 14, wallpaper 14
     * sits at feed position 15. An index past the end gives 0.
     */
    public int toFeedPosition(int wallpaperIndex) {
        int count = 0;
        for (int i = 0; i < feedList.size(); i++) {
            if (feedList.get(i) instanceof Wallpaper) {
                if (count == wallpaperIndex) return i;
                count++;
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position reports the wallpaper type, so onCreateViewHolder still gets a
        // known type.
        if (position < 0 || position >= feedList.size()) return TYPE_WALLPAPER;
        Object item = feedList.get(position);
        if (item instanceof HJNativeAdData) return TYPE_AD;
        return TYPE_WALLPAPER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            View adView = LayoutInflater.from(context)
                    .inflate(R.layout.item_ad_container, parent, false);
            return new AdHolder(adView);
        } else if (viewType == TYPE_WALLPAPER) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_wall, parent, false);
            return new WallHolder(view);
        } else {
            View emptyView = new View(context);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            return new RecyclerView.ViewHolder(emptyView) {
            };
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isDestroyed) return;
        if (position < 0 || position >= feedList.size()) return;

        Object item = feedList.get(position);
        // Wallpaper holders are bound by position and checked again inside bindWallpaper; an ad
        // holder is bound only when the item at that position really is an ad.
        if (holder instanceof WallHolder) {
            bindWallpaper((WallHolder) holder, position);
        } else if (holder instanceof AdHolder && item instanceof HJNativeAdData) {
            bindAd((AdHolder) holder, position, (HJNativeAdData) item);
        }
    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (isDestroyed || context == null) return;
        // Nothing is cleared while the Activity is finishing; the Glide clear below uses the
        // application context.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) return;
        }

        if (holder instanceof WallHolder) {
            WallHolder wallHolder = (WallHolder) holder;
            try {
                Glide.with(context.getApplicationContext()).clear(wallHolder.ivWall);
            } catch (Exception ignored) {
            }
            // Clearing the drawable, the indicator and the transition name means a reused holder
            // shows nothing stale, and a probe callback still pending for the old wallpaper sees a
            // different transition name.
            wallHolder.ivWall.setImageDrawable(null);
            wallHolder.ivVideoIndicator.setVisibility(View.GONE);
            wallHolder.ivWall.setTransitionName(null);
        } else if (holder instanceof AdHolder) {
            AdHolder adHolder = (AdHolder) holder;
            try {
                adHolder.adContainer.removeAllViews();
            } catch (Exception ignored) {
            }
        }
    }

    private void bindAd(AdHolder holder, int position, HJNativeAdData adData) {
        if (isDestroyed || context == null || holder == null || holder.adContainer == null) return;

        try {
            // The container may still hold the view of an ad bound before, so it is emptied before
            // the new view goes in.
            holder.adContainer.removeAllViews();
            adData.render();
            View adView = adData.getExpressAdView();

            if (adView != null) {
                // Android lets a view have only one parent, and addView fails on a view that
                // already has one, so the ad view is detached from any earlier container first.
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
                holder.adContainer.addView(adView);
                setupAdListeners(adData, holder, position);
            } else {
                // Only feedList loses the entry; nativeAdDataList still holds the ad, so the next
                // rebuildFeedList places it again. Posted: RecyclerView takes no removal while it
                // binds during layout or scrolling.
                mainHandler.post(() -> removeAdAtPosition(feedList.indexOf(adData)));
            }
        } catch (Exception e) {
            // Rendering failures remove the row the same way as a missing view, posted and looked
            // up by ad identity; indexOf gives -1 when the ad is already gone, and
            // removeAdAtPosition ignores that.
            mainHandler.post(() -> removeAdAtPosition(feedList.indexOf(adData)));
        }
    }

    /**
     * Removes from feedList only; out-of-range positions, including -1 from indexOf, are ignored.
     */
    private void removeAdAtPosition(int position) {
        if (position >= 0 && position < feedList.size()) {
            feedList.remove(position);
            notifyItemRemoved(position);
        }
    }

    private void setupAdListeners(HJNativeAdData adData, AdHolder holder, int position) {
        if (isDestroyed) return;

        adData.setInteractionListener(new HJNativeAdData.NativeAdInteractionListener() {
            @Override
            public void onADRenderSuccess(View view, float v, float v1) {
            }

            @Override
            public void onADExposed() {
            }

            @Override
            public void onADClicked() {
            }

            // On an ad error the row is removed at the holder's current adapter position instead
            // of the bind-time position, because earlier removals may have shifted it; NO_POSITION
            // (-1) fails the range check.
            @Override
            public void onADError(HJAdError hjAdError) {
                if (!isDestroyed) {
                    int pos = holder.getBindingAdapterPosition();
                    if (pos >= 0 && pos < feedList.size()) {
                        feedList.remove(pos);
                        notifyItemRemoved(pos);
                    }
                }
            }
        });

        // Dislike handling needs an Activity; choosing a dislike reason removes the row at the
        // holder's current position, the same way as the error case.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            adData.setDislikeInteractionCallback(activity, new HJNativeAdData.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position1, String value, boolean b) {
                    if (!isDestroyed) {
                        int adapterPos = holder.getBindingAdapterPosition();
                        if (adapterPos >= 0 && adapterPos < feedList.size()) {
                            feedList.remove(adapterPos);
                            notifyItemRemoved(adapterPos);
                        }
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onShow() {
                }
            });
        }
    }

    /**
     * The cell's height is chosen in one of three ways: from the thumbnail size the wallpaper
     * carries, from the height cached for its id, or from a 1.5 times width placeholder followed
     * by a probe load that measures the image.
     */
    private void bindWallpaper(WallHolder holder, int position) {
        if (isDestroyed || context == null) return;
        if (position < 0 || position >= feedList.size()) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        Object item = feedList.get(position);
        if (!(item instanceof Wallpaper)) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        holder.itemView.setVisibility(View.VISIBLE);

        final Wallpaper wallpaper = (Wallpaper) item;
        // The thumbnail path is appended to the base address without a null check, unlike
        // preloadItems, which skips empty paths.
        final String imageUrl = System.getProperty("wall.cdn", "https://cdn.example/") + wallpaper.getThumbUrl();
        final int cacheKey = wallpaper.getId();

        holder.ivVideoIndicator.setVisibility(
                wallpaper.isVideo() ? View.VISIBLE : View.GONE);

        // Recomputed at bind time in case the constructor ran without a context; after the first
        // success it returns at once.
        calculateItemWidth();

        // The name is built from the wallpaper id, so it is unique per wallpaper; it also tags
        // which wallpaper a holder shows, which the probe callback checks.
        String transitionName = "wall_item_" + cacheKey;
        holder.ivWall.setTransitionName(transitionName);

        Log.e(TAG, "bindWallpaper: feedPos=" + position
                + ", wallpaperId=" + cacheKey
                + ", transitionName=" + holder.ivWall.getTransitionName()
                + ", toWallpaperIndex=" + toWallpaperIndex(position));

        try {
            // Cancels any Glide request still loading into this reused view, so an earlier
            // wallpaper's image can't land after this bind.
            Glide.with(context).clear(holder.ivWall);
        } catch (Exception ignored) {
        }
        holder.ivWall.setImageDrawable(null);

        final int imgWidth = wallpaper.getThumbWidth();
        final int imgHeight = wallpaper.getThumbHeight();

        // Known dimensions skip the probe: with a 529px cell, a 1080x1920 thumbnail gets a ratio
        // clamped to 1.3, a height of 687px, and then loads at once.
        if (imgWidth > 0 && imgHeight > 0) {
            int calculatedHeight = calculateHeight(imgWidth, imgHeight, itemWidth);
            setImageViewSize(holder.ivWall, itemWidth, calculatedHeight);

            Glide.with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.LOW)
                    .thumbnail(0.25f)
                    .transition(DrawableTransitionOptions.withCrossFade(120))
                    .error(android.R.drawable.stat_notify_error)
                    .into(holder.ivWall);

            setClickListener(holder, wallpaper);
            return;
        }

        Integer cachedHeight = heightCache.get(cacheKey);
        if (cachedHeight != null && cachedHeight > 0) {
            setImageViewSize(holder.ivWall, itemWidth, cachedHeight);
            loadImageIntoView(holder, imageUrl);
            setClickListener(holder, wallpaper);
            return;
        }

        // The placeholder keeps the cell from collapsing to zero height while the probe load
        // measures the real image.
        int defaultHeight = (int) (itemWidth * 1.5f);
        setImageViewSize(holder.ivWall, itemWidth, defaultHeight);

        // 尺寸未知时先加载一次以获取图片宽高，再按比例调整并正式加载
        Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.LOW)
                .thumbnail(0.25f)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        if (isDestroyed || context == null) return;

                        int intrinsicWidth = resource.getIntrinsicWidth();
                        int intrinsicHeight = resource.getIntrinsicHeight();
                        int calculatedHeight = calculateHeight(intrinsicWidth, intrinsicHeight, itemWidth);

                        // The height is cached before the holder check, so even a holder that has
                        // moved on still leaves the measurement for the next bind of this id.
                        heightCache.put(cacheKey, calculatedHeight);

                        int currentPos = holder.getBindingAdapterPosition();
                        // Resizes only while the holder is still bound to this wallpaper; the
                        // cached height is kept either way for the next bind.
                        if (currentPos != RecyclerView.NO_POSITION
                                && transitionName.equals(holder.ivWall.getTransitionName())) {
                            setImageViewSize(holder.ivWall, itemWidth, calculatedHeight);
                            loadImageIntoView(holder, imageUrl);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        setClickListener(holder, wallpaper);
    }

    /**
     * The position is read when the click happens, not when the view is bound, because ads removed
     * later shift positions; -1 is RecyclerView's NO_POSITION for a holder that is no longer
     * bound.
     */
    private void setClickListener(WallHolder holder, Wallpaper wallpaper) {
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                int currentPos = holder.getBindingAdapterPosition();
                if (currentPos != -1) {
                    String transitionName = holder.ivWall.getTransitionName();
                    onItemClickListener.onItemClick(wallpaper, currentPos, holder.ivWall, transitionName);
                }
            }
        });
    }

    /**
     * The aspect ratio is clamped to 0.6–1.3 and the height to 140–380dp; if either image size is
     * zero or negative, the height is 1.33 times the cell width.
     */
    private int calculateHeight(int imgWidth, int imgHeight, int viewWidth) {
        if (imgWidth <= 0 || imgHeight <= 0) {
            return (int) (viewWidth * 1.33f);
        }
        float ratio = (float) imgHeight / imgWidth;
        if (ratio < 0.6f) ratio = 0.6f;
        if (ratio > 1.3f) ratio = 1.3f;
        // For example, with a 529px cell at density 2.75 the bounds are 385px and 1045px, so a 0.5
        // ratio becomes 0.6 and a height of 317px, which then rises to the 385px minimum.
        int calculatedHeight = (int) (viewWidth * ratio);
        int minHeight = dpToPx(140);
        int maxHeight = dpToPx(380);
        if (calculatedHeight < minHeight) return minHeight;
        if (calculatedHeight > maxHeight) return maxHeight;
        return calculatedHeight;
    }

    /**
     * The request options match the direct load in bindWallpaper, so the cached-height and probe
     * paths show the image the same way; Glide exceptions are swallowed.
     */
    private void loadImageIntoView(WallHolder holder, String imageUrl) {
        if (isDestroyed || context == null) return;
        try {
            Glide.with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.LOW)
                    .thumbnail(0.25f)
                    .transition(DrawableTransitionOptions.withCrossFade(120))
                    .error(android.R.drawable.stat_notify_error)
                    .into(holder.ivWall);
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the view's existing layout params in place; a view with no params yet keeps its
     * size.
     */
    private void setImageViewSize(ImageView imageView, int width, int height) {
        if (imageView == null) return;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
        }
    }

    /**
     * The result is cut down to a whole pixel; with no context, the dp value is returned as it is.
     */
    private int dpToPx(int dp) {
        if (context == null) return dp;
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The flag is set first, so SDK and Glide callbacks that arrive later return early; removing
     * every handler message cancels pending retries, delayed preloads and posted rebuilds or
     * removals.
     */
    public void onDestroy() {
        isDestroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        try {
            if (nativeAd != null) {
                try {
                    nativeAd.destroy();
                } catch (Exception ignored) {
                }
                nativeAd = null;
            }
            if (nativeAdDataList != null) {
                for (HJNativeAdData ad : nativeAdDataList) {
                    try {
                        if (ad != null) ad.destroy();
                    } catch (Exception ignored) {
                    }
                }
                nativeAdDataList.clear();
            }
            // The lists are emptied without notifyDataSetChanged, so the RecyclerView is not told
            // about the empty adapter here.
            feedList.clear();
            heightCache.clear();
            currentWallpapers.clear();
            isAdLoaded = false;
            isAdLoading = false;
            adLoadRetryCount = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds the image view, whose transition name and size bindWallpaper sets each time, and the
     * video indicator, shown only for video wallpapers.
     */
    public static class WallHolder extends RecyclerView.ViewHolder {
        ImageView ivWall;
        ImageView ivVideoIndicator;

        public WallHolder(View itemView) {
            super(itemView);
            ivWall = itemView.findViewById(R.id.iv_wall);
            ivVideoIndicator = itemView.findViewById(R.id.iv_video_indicator);
        }
    }

    /**
     * Holds the container that receives the SDK's rendered ad view; bindAd and onViewRecycled
     * empty it.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        ViewGroup adContainer;

        public AdHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ad_container);
        }
    }
}
