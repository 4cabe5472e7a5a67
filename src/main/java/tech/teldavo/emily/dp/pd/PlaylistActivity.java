/*
 * Shows the playback queue owned by MainActivity as a scrollable list where the user can search
 * it, swipe rows left to remove them, and tap a row to play it. The list and the current index are
 * read through MainActivity.instance, and the screen closes during creation when that is null. Two
 * fields drive the adapter: playlist, and filteredUrls, which is the same list object outside
 * search and a new filtered list during it; because of this, every index sent back to MainActivity
 * is first found by URL in playlist. Opening search saves the scroll position, and leaving search
 * restores it after the next layout. Row icons come from Glide for images and from
 * MediaMetadataRetriever on a three-thread pool for video and audio, are stored in ThumbnailCache,
 * and are applied only if the row still carries the same URL tag.
 */
package tech.teldavo.emily.dp.pd;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Outside search, the full-list index of an entry equals its adapter position; during search the
 * two differ and are linked only by URL equality.
 */
public class PlaylistActivity extends AppCompatActivity {
    private RecyclerView recycler;
    private EditText etSearch;
    private ImageView btnBack;
    private ImageView btnSearch;
    private TextView tvTitle;

    /**
     * True only while a non-empty keyword filter is applied. The search box can be visible while
     * this is false, so handleBack checks both.
     */
    private boolean isSearching = false;
    /**
     * A value of -1 means no position is saved. restoreScroll does nothing in that case and resets
     * this field to -1 once it has scrolled.
     */
    private int savedScrollPosition = -1;
    /**
     * Pixel offset of the saved first visible row's top from the list's top padding, passed to
     * scrollToPositionWithOffset.
     */
    private int savedScrollOffset = 0;

    /**
     * Filled from MainActivity in onCreate. Swipe removals are made directly on this list before
     * MainActivity is told the removed index.
     */
    private List<String> playlist;
    /**
     * The adapter's data. Checking identity against playlist (!=) is how the code tells a filtered
     * view from the full one.
     */
    private List<String> filteredUrls;
    private PlaylistAdapter adapter;
    /**
     * ARGB text color for the row whose URL matches the entry at MainActivity's current playing
     * index.
     */
    private static final int HIGHLIGHT_COLOR = 0xFFE0A878;

    private ThumbnailCache thumbCache;
    /**
     * At most three decodes run at once; further bind requests queue. The pool ends with the
     * screen.
     */
    private final ExecutorService decodeExecutor = Executors.newFixedThreadPool(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist);

        // Obtained with the application context rather than this activity.
        thumbCache = ThumbnailCache.get(getApplicationContext());

        // Runs after setContentView because it looks up the about_root view to pad it below the
        // status bar.
        initStatusBar();

        tvTitle = findViewById(R.id.tv_playlist_title);
        etSearch = findViewById(R.id.et_playlist_search);
        btnBack = findViewById(R.id.btn_playlist_back);
        btnSearch = findViewById(R.id.btn_playlist_search);
        recycler = findViewById(R.id.recycler_playlist);

        // 页面加载后，箭头等待 400ms 开始旋转，动画持续 400ms
        btnBack.postDelayed(() -> {
            ObjectAnimator rotate = ObjectAnimator.ofFloat(btnBack, "rotation", 0f, 180f);
            rotate.setDuration(400);
            rotate.setInterpolator(new DecelerateInterpolator());
            rotate.start();
        }, 400);

        // With no MainActivity there is no list to show, so the screen finishes and returns before
        // any adapter or listener is set up.
        MainActivity activity = MainActivity.instance;
        if (activity == null) {
            finish();
            return;
        }

        playlist = activity.getVideoPlaylist();
        // Both fields refer to one list object at the start, so the screen opens in non-search
        // mode.
        filteredUrls = playlist;
        updateTitle();
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter();
        recycler.setAdapter(adapter);

        final int currentIdx = activity.getCurrentPlayingIndex();
        if (currentIdx >= 0 && currentIdx < playlist.size()) {
            // Posted because the RecyclerView has no height until layout. For a height of 1600 px,
            // the playing row's top ends up 800 px below the list's top.
            recycler.post(() -> {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
                if (layoutManager != null) {
                    int offset = recycler.getHeight() / 2;
                    layoutManager.scrollToPositionWithOffset(currentIdx, offset);
                }
            });
        }

        // Swipe direction LEFT only; drag flags are 0, so rows cannot be reordered.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // NO_POSITION is returned while the row is being removed or the data is changing,
                // and such swipes are ignored.
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // The URL is read before any removal, because the adapter position is no longer
                // valid once the list shrinks.
                String removedUrl = filteredUrls.get(pos);
                // outside search mode both fields point to the same list
                if (filteredUrls != playlist) {
                    filteredUrls.remove(pos);
                }
                // indexOf gives the first entry equal to the URL; that full-list index is removed
                // and reported to MainActivity. If nothing matches, only the filtered list and the
                // adapter change.
                int playlistIdx = playlist.indexOf(removedUrl);
                if (playlistIdx >= 0) {
                    playlist.remove(playlistIdx);
                    MainActivity act = MainActivity.instance;
                    if (act != null) {
                        act.onPlaylistItemRemoved(playlistIdx);
                    }
                }
                // The filtered position is used because the adapter shows filteredUrls; the title
                // is then recomputed from the full list size.
                adapter.notifyItemRemoved(pos);
                updateTitle();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The default drawing is not called, so the row only slides by dX and nothing is
                // drawn behind it.
                View itemView = viewHolder.itemView;
                itemView.setTranslationX(dX);
            }
        });
        helper.attachToRecyclerView(recycler);

        btnBack.setOnClickListener(v -> handleBack());

        // The search button has two roles: the first tap opens the search box, and the next tap
        // either applies the keyword or closes search when the box is empty.
        btnSearch.setOnClickListener(v -> {
            if (etSearch.getVisibility() == View.VISIBLE) {
                String kw = etSearch.getText().toString().trim();
                if (!kw.isEmpty()) {
                    doSearch(kw);
                    hideKeyboard();
                } else {
                    exitSearchAndRestore();
                }
            } else {
                // The scroll position is captured before the list can be replaced by a filtered
                // one, so closing search can return the user to the same spot.
                saveCurrentScroll();
                tvTitle.setVisibility(View.GONE);
                etSearch.setVisibility(View.VISIBLE);
                etSearch.requestFocus();
                showKeyboard(etSearch);
            }
        });

        // Accepts the IME search or done action, or the Enter key. An empty keyword here restores
        // the full list but keeps the search box open.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String kw = etSearch.getText().toString().trim();
                doSearch(kw);
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Closes search if a filter is active or the box is only open; otherwise it leaves the screen.
     * The toolbar back arrow and the system back key both come here.
     */
    private void handleBack() {
        if (isSearching || etSearch.getVisibility() == View.VISIBLE) {
            exitSearchAndRestore();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The playing item may have changed while this screen was in the background, so the
        // highlight is checked again on every resume.
        if (adapter != null) adapter.refreshPlayingHighlight();
        updateTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts running decodes and drops queued ones. Any result that still arrives is
        // posted to a view of this finished screen.
        decodeExecutor.shutdownNow();
    }

    private void updateTitle() {
        if (tvTitle != null) {
            // Always shows the size of the full list, even while a filtered subset is displayed.
            tvTitle.setText("播放列表 (" + playlist.size() + ")");
        }
    }

    private void doSearch(String kw) {
        if (kw == null || kw.isEmpty()) {
            isSearching = false;
            filteredUrls = playlist;
            adapter.notifyDataSetChanged();
            // This path is taken when an empty keyword is submitted; the restore only acts if a
            // position was saved when search was opened.
            restoreScroll();
        } else {
            isSearching = true;
            List<String> result = new ArrayList<>();
            String lower = kw.toLowerCase();
            for (String url : playlist) {
                if (url == null) continue;
                String fileName = url.contains("/") ? url.substring(url.lastIndexOf("/") + 1) : url;
                if (fileName.toLowerCase().contains(lower) || url.toLowerCase().contains(lower)) {
                    result.add(url);
                }
            }
            filteredUrls = result;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing the text, hiding the box, dropping the filter and rebinding happen together, so the
     * view and the isSearching flag agree.
     */
    private void exitSearchAndRestore() {
        etSearch.setText("");
        etSearch.setVisibility(View.GONE);
        tvTitle.setVisibility(View.VISIBLE);
        hideKeyboard();
        isSearching = false;
        filteredUrls = playlist;
        adapter.notifyDataSetChanged();
        restoreScroll();
    }

    private void saveCurrentScroll() {
        if (recycler == null) return;
        LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
        if (lm == null) return;
        // On an empty list this returns NO_POSITION (-1), which makes a later restoreScroll skip.
        savedScrollPosition = lm.findFirstVisibleItemPosition();
        View v = lm.findViewByPosition(savedScrollPosition);
        // The top padding is subtracted so the offset matches what scrollToPositionWithOffset
        // expects. For example, with row 12 at top -40 and padding 0, the saved offset is -40.
        savedScrollOffset = (v == null) ? 0 : v.getTop() - recycler.getPaddingTop();
    }

    private void restoreScroll() {
        if (recycler == null || savedScrollPosition < 0) return;
        // The values are copied before posting because the fields are reset inside the posted
        // block, after the scroll has been applied.
        final int pos = savedScrollPosition;
        final int off = savedScrollOffset;
        recycler.post(() -> {
            LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
            if (lm != null) {
                lm.scrollToPositionWithOffset(pos, off);
            }
            savedScrollPosition = -1;
            savedScrollOffset = 0;
        });
    }

    /**
     * Looks up the URL in the current adapter data and centers that row after layout. Unknown or
     * null URLs are ignored.
     */
    private void scrollToUrl(String url) {
        if (filteredUrls == null || url == null) return;
        int idx = filteredUrls.indexOf(url);
        if (idx < 0) return;
        recycler.post(() -> {
            LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
            if (lm != null) {
                int offset = recycler.getHeight() / 2;
                lm.scrollToPositionWithOffset(idx, offset);
            }
        });
    }

    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT requests the keyboard without forcing it; the caller has already given
            // focus to the field.
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        // The focused view supplies the window token; with no focus, nothing is hidden.
        View cur = getCurrentFocus();
        if (cur != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(cur.getWindowToken(), 0);
            }
        }
    }

    /**
     * Returns false so the row's click listener and the swipe helper still get every touch. Each
     * bind sets this again, replacing the listener on the recycled view.
     */
    private void attachPressAnimation(View target) {
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.96f).scaleY(0.96f).alpha(0.7f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(150).start();
                        break;
                }
                return false;
            }
        });
    }

    private int getStatusBarHeight() {
        // Reads the framework's status_bar_height dimension by name and returns 0 if it is not
        // found.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Weighted luminance with weights 0.299, 0.587 and 0.114. White gives 255/255 = 1.0, which
     * counts as light; pure red gives 76.2/255 ≈ 0.30, which counts as dark.
     */
    private boolean isLightColor(int color) {
        float r = Color.red(color) * 0.299f;
        float g = Color.green(color) * 0.587f;
        float b = Color.blue(color) * 0.114f;
        return (r + g + b) / 255 >= 0.5f;
    }

    private void initStatusBar() {
        Window window = getWindow();
        if (window == null) return;

        int bgColor = ContextCompat.getColor(this, R.color.app_background);
        window.setBackgroundDrawable(new ColorDrawable(bgColor));

        // This flag is needed for the window to draw the bar backgrounds, so the transparent
        // colors below take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Lets content draw behind the system bars on Android 11 and later; the padding set at
            // the end keeps the content below the status bar.
            window.setDecorFitsSystemWindows(false);
        }

        boolean isLight = isLightColor(bgColor);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                // The second argument is a mask, so only the light-status-bar bit is changed.
                // Light icons are turned on when the background counts as light and off otherwise.
                c.setSystemBarsAppearance(
                        isLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
                c.setSystemBarsAppearance(
                        isLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            // On older versions, LAYOUT_STABLE and LAYOUT_FULLSCREEN lay the content out behind
            // the status bar. The light-bar flags are added only for a light background, and the
            // navigation one only from API 26.
            int flags = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (isLight) {
                flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }

        View root = findViewById(R.id.about_root);
        if (root != null) {
            int sbH = getStatusBarHeight();
            // The top padding equals the status bar height, because the content is drawn behind
            // that bar.
            root.setPadding(0, sbH, 0, 0);
        }
    }

    /**
     * Binds filteredUrls to item_queue rows. lastHighlightPos holds the full-list index last
     * highlighted, so a change can rebind just the old row and the new one.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
        private int lastHighlightPos = -1;

        void refreshPlayingHighlight() {
            MainActivity activity = MainActivity.instance;
            // When MainActivity is gone, -1 is used, so any earlier highlight is cleared.
            int current = (activity != null) ? activity.getCurrentPlayingIndex() : -1;
            if (current != lastHighlightPos) {
                int old = lastHighlightPos;
                lastHighlightPos = current;
                // The indexes are of the full playlist, so a filtered list is rebound whole.
                if (filteredUrls != playlist) {
                    notifyDataSetChanged();
                    return;
                }
                // Outside search, full-list indexes equal adapter positions, so only the old and
                // new rows are rebound. Out-of-range values such as -1 are skipped.
                if (old >= 0 && old < filteredUrls.size()) notifyItemChanged(old);
                if (current >= 0 && current < filteredUrls.size()) notifyItemChanged(current);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(PlaylistActivity.this).inflate(R.layout.item_queue, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            MainActivity activity = MainActivity.instance;
            int currentPlaying = (activity != null) ? activity.getCurrentPlayingIndex() : -1;
            String url = filteredUrls.get(position);
            // A row counts as current when its URL equals the full-list entry at the playing
            // index, so highlighting also works in filtered mode. Every row holding that same URL
            // gets highlighted.
            boolean isCurrent = (activity != null && activity.getCurrentPlayingIndex() >= 0 &&
                    activity.getCurrentPlayingIndex() < playlist.size() &&
                    url != null && url.equals(playlist.get(activity.getCurrentPlayingIndex())));

            String defaultName = url != null && url.contains("/") ? url.substring(url.lastIndexOf("/") + 1) : url;
            String displayName = defaultName;
            if (activity != null) {
                String serviceName = activity.getDisplayName(url);
                displayName = (serviceName != null && !serviceName.isEmpty()) ? serviceName : defaultName;
            }
            if (isCurrent && activity != null && activity.getCurrentPlayingFileName() != null) {
                displayName = activity.getCurrentPlayingFileName();
            }

            holder.tv.setText(displayName);

            if (isCurrent) {
                holder.tv.setTextColor(HIGHLIGHT_COLOR);
            } else {
                // Recycled rows may carry the highlight color, so the normal color is set on every
                // bind.
                holder.tv.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text));
            }

            // The tag records which URL this row shows now. Background decodes compare against it
            // before setting an image, so a recycled row does not get another row's picture.
            holder.ivIcon.setTag(url);
            attachPressAnimation(holder.itemView);

            // The click plays by full-list index. In search mode it closes search without
            // restoring the saved scroll and centers the played URL instead; otherwise it rebinds
            // the previous and new rows and updates lastHighlightPos itself.
            holder.itemView.setOnClickListener(v -> {
                MainActivity act = MainActivity.instance;
                if (act != null) {
                    int playlistIdx = playlist.indexOf(url);
                    if (playlistIdx >= 0) {
                        int previousIdx = act.getCurrentPlayingIndex();
                        act.playFromPlaylist(playlistIdx);

                        if (isSearching) {
                            etSearch.setText("");
                            etSearch.setVisibility(View.GONE);
                            tvTitle.setVisibility(View.VISIBLE);
                            hideKeyboard();
                            isSearching = false;
                            filteredUrls = playlist;
                            adapter.notifyDataSetChanged();
                            scrollToUrl(url);
                        } else {
                            if (previousIdx >= 0 && previousIdx < filteredUrls.size())
                                notifyItemChanged(previousIdx);
                            notifyItemChanged(playlistIdx);
                            lastHighlightPos = playlistIdx;
                        }
                    }
                }
            });

            // Glide loads at 200×200 without a fade, and caches both source and result on disk.
            RequestOptions opt = new RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .override(200, 200);

            // The media type is chosen only by the lowercased URL ending; a null URL becomes ""
            // and falls through to the link icon.
            String lower = (url != null) ? url.toLowerCase() : "";
            if (lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".mov") ||
                    lower.endsWith(".avi") || lower.endsWith(".3gp") || lower.endsWith(".flv") ||
                    lower.endsWith(".wmv") || lower.endsWith(".ts") || lower.endsWith(".m3u8")) {

                // Different prefixes keep video frames and audio covers for the same URL under
                // separate cache keys.
                String cacheKey = "video:" + url;
                Bitmap cached = thumbCache.get(cacheKey);
                if (cached != null) {
                    holder.ivIcon.setImageBitmap(cached);
                } else {
                    // The placeholder shows right away and stays if decoding fails or yields no
                    // frame.
                    holder.ivIcon.setImageResource(R.drawable.video);
                    decodeExecutor.execute(() -> {
                        Bitmap frame = null;
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(url);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                                // The time is in microseconds: 1_000L * 1000 = 1,000,000 µs, which
                                // is the frame near 1 s. CLOSEST_SYNC picks the nearest sync
                                // frame, and the frame is scaled to fit within 512×512.
                                frame = mmr.getScaledFrameAtTime(1_000L * 1000,
                                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                        512, 512);
                            } else {
                                frame = mmr.getFrameAtTime(1_000L * 1000);
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                // Release runs in finally so the retriever is freed on success and
                                // on failure alike.
                                mmr.release();
                            } catch (Exception ignored) {
                            }
                        }
                        if (frame != null) {
                            thumbCache.put(cacheKey, frame);
                            Bitmap finalFrame = frame;
                            // The image is set on the UI thread through post, and only if the
                            // row's tag still equals this URL.
                            holder.itemView.post(() -> {
                                Object tag = holder.ivIcon.getTag();
                                if (tag != null && tag.equals(url)) {
                                    holder.ivIcon.setImageBitmap(finalFrame);
                                }
                            });
                        }
                    });
                }

            } else if (lower.endsWith(".jpg") || lower.endsWith(".png") || lower.endsWith(".jpeg") ||
                    lower.endsWith(".webp") || lower.endsWith(".bmp") || lower.endsWith(".gif")) {
                Glide.with(PlaylistActivity.this)
                        .load(url)
                        .apply(opt)
                        .placeholder(R.drawable.photo)
                        .error(R.drawable.photo)
                        .into(holder.ivIcon);

            } else if (lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".flac") ||
                    lower.endsWith(".aac") || lower.endsWith(".m4a") || lower.endsWith(".ogg")) {
                // Audio icons use the picture embedded in the file, shown through Glide with a
                // center crop and corners rounded by 20 px.
                String cacheKey = "audio_cover:" + url;
                Bitmap cached = thumbCache.get(cacheKey);
                if (cached != null) {
                    Glide.with(PlaylistActivity.this)
                            .asBitmap()
                            .load(cached)
                            .apply(opt)
                            .transform(new MultiTransformation<>(
                                    new CenterCrop(),
                                    new RoundedCorners(20)
                            ))
                            .into(holder.ivIcon);
                } else {
                    holder.ivIcon.setImageResource(R.drawable.music);
                    decodeExecutor.execute(() -> {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        Bitmap cover = null;
                        try {
                            mmr.setDataSource(url);
                            byte[] artArr = mmr.getEmbeddedPicture();
                            if (artArr != null) {
                                BitmapFactory.Options o = new BitmapFactory.Options();
                                // A sample size of 2 halves each side, so a 1000×1000 cover
                                // decodes to 500×500, a quarter of the pixels.
                                o.inSampleSize = 2;
                                cover = BitmapFactory.decodeByteArray(artArr, 0, artArr.length, o);
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                mmr.release();
                            } catch (Exception ignored) {
                            }
                        }
                        if (cover != null) {
                            thumbCache.put(cacheKey, cover);
                            Bitmap finalCover = cover;
                            holder.itemView.post(() -> {
                                Object tag = holder.ivIcon.getTag();
                                if (tag != null && tag.equals(url)) {
                                    Glide.with(PlaylistActivity.this)
                                            .asBitmap()
                                            .load(finalCover)
                                            .apply(opt)
                                            .transform(new MultiTransformation<>(
                                                    new CenterCrop(),
                                                    new RoundedCorners(20)
                                            ))
                                            .into(holder.ivIcon);
                                }
                            });
                        }
                    });
                }

            } else {
                // Any other ending, including URLs with trailing query text, gets the generic link
                // icon.
                holder.ivIcon.setImageResource(R.drawable.link);
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 when filteredUrls is null.
            return filteredUrls == null ? 0 : filteredUrls.size();
        }

        /**
         * Holds the title and icon views, found once per inflated row and reused on every bind.
         */
        class Holder extends RecyclerView.ViewHolder {
            TextView tv;
            ImageView ivIcon;

            Holder(View v) {
                super(v);
                tv = v.findViewById(R.id.tv_queue_title);
                ivIcon = v.findViewById(R.id.iv_queue_icon);
            }
        }
    }
}
