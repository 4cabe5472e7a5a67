/*
 * Shows the saved casting history as a searchable, swipe-to-delete list, and hands a tapped entry
 * to MainActivity for playback. The history is a JSON array of objects with name, url and time,
 * stored under one preferences key; every change to it is written straight back. Searching builds
 * a filtered copy that the adapter reads, while the full list stays in data, so deletions and
 * reordering must keep both in step. Rows for video and audio get thumbnails extracted on a small
 * thread pool and kept in a shared bitmap cache. The row for the item MainActivity is currently
 * playing is tinted.
 */
package tech.teldavo.emily.dp.pd;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works only if the layout ids it looks up exist. It reads playback state from the static
 * MainActivity.instance, which may be null.
 */
public class HistoryActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * The full history, in stored order. A tapped media entry is moved to index 0, so newest use
     * comes first.
     */
    private JSONArray data;
    /**
     * What the adapter shows. Outside search it is the same object as data, and identity checks
     * elsewhere rely on that. During search it is a separate array holding the same JSONObject
     * instances.
     */
    private JSONArray filteredData;
    /**
     * True only after a non-empty search has run. Merely opening the search field leaves it false,
     * which is why back also checks the field's visibility.
     */
    private boolean isSearching = false;
    /**
     * URL of the item MainActivity is playing. An empty string means nothing is highlighted.
     */
    private String playingUrl = "";

    private TextView tvTitle;
    private EditText etSearch;
    private ImageView btnBack, btnSearch, btnClear;
    private RecyclerView recycler;
    private HistoryAdapter adapter;

    private static final int HIGHLIGHT_COLOR = 0xFFE0A878;

    /**
     * Keys are prefixed by kind ("video:" or "audio_cover:"), so the two kinds of thumbnail kept
     * for one URL never overwrite each other.
     */
    private ThumbnailCache thumbCache;
    /**
     * Scroll state saved when the search field opens and restored on leaving search. NO_POSITION
     * means nothing is pending.
     */
    private int savedScrollPosition = RecyclerView.NO_POSITION;
    private int savedScrollOffset = 0;

    /**
     * At most three frame or cover extractions run at once; further rows wait in the queue. It is
     * shut down in onDestroy.
     */
    private final ExecutorService decodeExecutor = Executors.newFixedThreadPool(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        thumbCache = ThumbnailCache.get(getApplicationContext());
        initStatusBar();

        // Key "history_list" in this file holds the JSON text of the whole history.
        prefs = getSharedPreferences("dlna_config", MODE_PRIVATE);

        tvTitle = findViewById(R.id.tv_history_title);
        etSearch = findViewById(R.id.et_history_search);
        btnBack = findViewById(R.id.btn_history_back);
        btnSearch = findViewById(R.id.btn_history_search);
        btnClear = findViewById(R.id.btn_history_clear);
        recycler = findViewById(R.id.recycler_history);

        // After 400 ms, the back arrow turns half a circle over another 400 ms.
        btnBack.postDelayed(() -> {
            ObjectAnimator rotation = ObjectAnimator.ofFloat(btnBack, "rotation", 0f, 180f);
            rotation.setDuration(400);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.start();
        }, 400);

        // A missing key yields "[]", and unparsable text falls back to an empty list, so data is
        // never null after this.
        try {
            String raw = prefs.getString("history_list", "[]");
            data = new JSONArray(raw);
        } catch (Exception e) {
            data = new JSONArray();
        }
        // Shares the same instance, so outside search a removal from filteredData also removes
        // from data.
        filteredData = data;
        updateTitle();

        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        recycler.setAdapter(adapter);

        // Runs after the adapter is set, so the first bind already knows which row to highlight.
        syncPlayingFromMain();

        // Only a left swipe is enabled, and drag is off (drag flags 0, onMove false).
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv,
                                  @NonNull RecyclerView.ViewHolder vh,
                                  @NonNull RecyclerView.ViewHolder t) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) {
                // NO_POSITION comes back when the holder is no longer bound to a position, for
                // example during a pending layout update. The swipe is then ignored.
                int pos = vh.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                try {
                    // pos indexes the visible list, so the entry is taken from filteredData and
                    // not from data.
                    JSONObject targetItem = filteredData.getJSONObject(pos);
                    filteredData.remove(pos);
                    String targetUrl = targetItem.optString("url", "");
                    String targetName = targetItem.optString("name", "");
                    // While searching, the entry is matched in the full list by both url and
                    // name, and only the first match is removed. Otherwise the removal above
                    // already took it out of data.
                    for (int i = 0; filteredData != data && i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        if (targetUrl.equals(item.optString("url", "")) &&
                                targetName.equals(item.optString("name", ""))) {
                            data.remove(i);
                            break;
                        }
                    }
                    // The whole remaining list is rewritten to preferences on each delete.
                    prefs.edit().putString("history_list", data.toString()).apply();
                    // Only the swiped row is animated out. Positions after it shift down by one.
                    adapter.notifyItemRemoved(pos);
                    updateTitle();
                } catch (Exception ignored) {
                }
            }

            // Replaces the default drawing so the swiped row simply follows the finger
            // horizontally.
            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv,
                                    @NonNull RecyclerView.ViewHolder vh,
                                    float dX, float dY, int state, boolean active) {
                vh.itemView.setTranslationX(dX);
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recycler);

        btnBack.setOnClickListener(v -> handleBack());

        // One button with two roles. While the field is shown, a non-empty keyword runs the search
        // and an empty one leaves search. Otherwise the field is opened.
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
                // Scroll position is captured before the list gets replaced by results, so leaving
                // search can return to the same spot.
                saveCurrentScroll();
                tvTitle.setVisibility(View.GONE);
                etSearch.setVisibility(View.VISIBLE);
                etSearch.requestFocus();
                showKeyboard(etSearch);
            }
        });

        // With an empty history it only shows a toast and opens no dialog.
        btnClear.setOnClickListener(v -> {
            if (data.length() == 0) {
                Toast.makeText(this, "暂无历史记录", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setMessage("确定清空所有记录？")
                    .setPositiveButton("清空", (d, w) -> {
                        // Removing the key makes the next start read the "[]" default.
                        prefs.edit().remove("history_list").apply();
                        data = new JSONArray();
                        filteredData = data;
                        isSearching = false;
                        // Cleared so no row stays tinted.
                        playingUrl = "";
                        adapter.notifyDataSetChanged();
                        updateTitle();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // Search, Done and a hardware Enter all run the search. Returning true consumes the event.
        // An empty keyword restores the full list through doSearch.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch(etSearch.getText().toString().trim());
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    /**
     * Playback may have changed while another screen was in front, so the highlight is refreshed
     * on each return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        syncPlayingFromMain();
    }

    /**
     * Reads MainActivity's playlist and current index to find the playing URL. A missing activity,
     * or an index outside 0..size-1, clears the highlight. For example, index 3 with a 3-item
     * playlist yields "". Every row is rebound, because the old and new highlighted rows are not
     * tracked.
     */
    private void syncPlayingFromMain() {
        MainActivity main = MainActivity.instance;
        String current = null;
        if (main != null) {
            int index = main.getCurrentPlayingIndex();
            List<String> list = main.getVideoPlaylist();
            if (index >= 0 && index < list.size()) {
                current = list.get(index);
            }
        }
        playingUrl = current == null ? "" : current;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back first leaves search mode, whether a search ran or the field is only open. Only from the
     * plain list does it close the screen.
     */
    private void handleBack() {
        if (isSearching || etSearch.getVisibility() == View.VISIBLE) {
            exitSearchAndRestore();
        } else {
            finish();
        }
    }

    /**
     * Restores the full list and the scroll position saved when search opened. It is safe to call
     * when nothing was saved, because restoreScroll then does nothing.
     */
    private void exitSearchAndRestore() {
        etSearch.setText("");
        etSearch.setVisibility(View.GONE);
        tvTitle.setVisibility(View.VISIBLE);
        hideKeyboard();
        isSearching = false;
        filteredData = data;
        adapter.notifyDataSetChanged();
        restoreScroll();
    }

    /**
     * Saves the first visible row and its top edge relative to the list padding. For example, a
     * row scrolled 40 px above the top with no padding stores offset -40, so restoring shows it
     * partly hidden exactly as before.
     */
    private void saveCurrentScroll() {
        if (recycler == null) return;
        LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
        if (lm == null) return;
        savedScrollPosition = lm.findFirstVisibleItemPosition();
        View firstView = lm.findViewByPosition(savedScrollPosition);
        savedScrollOffset = (firstView == null) ? 0 : firstView.getTop() - recycler.getPaddingTop();
    }

    /**
     * The scroll is posted so it runs after the adapter change has been laid out. The saved values
     * are reset afterwards, so each save is restored once.
     */
    private void restoreScroll() {
        if (recycler == null || savedScrollPosition < 0) return;
        final int pos = savedScrollPosition;
        final int offset = savedScrollOffset;
        recycler.post(() -> {
            LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
            if (lm != null) lm.scrollToPositionWithOffset(pos, offset);
            savedScrollPosition = RecyclerView.NO_POSITION;
            savedScrollOffset = 0;
        });
    }

    /**
     * shutdownNow interrupts running workers and drops queued decodes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (decodeExecutor != null && !decodeExecutor.isShutdown()) {
            decodeExecutor.shutdownNow();
        }
    }

    /**
     * The count is always of the full list, not of search results.
     */
    private void updateTitle() {
        if (tvTitle != null) tvTitle.setText("历史投屏 (" + data.length() + ")");
    }

    /**
     * Case-insensitive substring match on name or url over the full list. For example, "MP4"
     * matches a url ending in ".mp4". An empty or null keyword restores the full list and any
     * saved scroll.
     */
    private void doSearch(String kw) {
        if (kw == null || kw.isEmpty()) {
            isSearching = false;
            filteredData = data;
            if (adapter != null) adapter.notifyDataSetChanged();
            restoreScroll();
        } else {
            isSearching = true;
            JSONArray newData = new JSONArray();
            // Entries that are not objects throw and are skipped.
            String lower = kw.toLowerCase();
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject item = data.getJSONObject(i);
                    String n = item.optString("name", "").toLowerCase();
                    String u = item.optString("url", "").toLowerCase();
                    if (n.contains(lower) || u.contains(lower)) newData.put(item);
                } catch (Exception ignored) {
                }
            }
            filteredData = newData;
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the first entry with this exact url and name and moves it to index 0, keeping the rest
     * in order. Index 0 (already first) and -1 (not found) leave the list and preferences
     * untouched.
     */
    private void moveToFirst(String url, String name) {
        if (data == null) return;
        try {
            int idx = -1;
            JSONObject targetObj = null;
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                if (url.equals(obj.optString("url", "")) &&
                        name.equals(obj.optString("name", ""))) {
                    idx = i;
                    targetObj = obj;
                    break;
                }
            }
            if (idx > 0 && targetObj != null) {
                data.remove(idx);
                JSONArray newArr = new JSONArray();
                newArr.put(targetObj);
                // The target was already removed, so it is not copied twice.
                for (int i = 0; i < data.length(); i++) newArr.put(data.getJSONObject(i));
                data = newArr;
                prefs.edit().putString("history_list", data.toString()).apply();
            }
        } catch (Exception ignored) {
        }
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        View v = getCurrentFocus();
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shrinks and dims the row while pressed and restores it on release or cancel. It returns
     * false so the row's click listener still fires.
     */
    private void attachPressAnimation(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.96f).scaleY(0.96f).alpha(0.7f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150).start();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Falls back to 0 if the platform resource cannot be found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Perceived brightness with weights 0.299, 0.587 and 0.114, scaled to 0..1. For example, white
     * gives 1.0 and counts as light, while pure red (255,0,0) gives 0.299 and counts as dark.
     */
    private boolean isLightColor(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) +
                0.114f * Color.blue(color)) / 255f >= 0.5f;
    }

    /**
     * Draws the app background behind transparent system bars. It picks dark or light bar icons
     * for contrast with that background, and pads the root view by the status bar height so
     * content is not hidden under it.
     */
    private void initStatusBar() {
        Window window = getWindow();
        if (window == null) return;

        int bgColor = ContextCompat.getColor(this, R.color.app_background);
        window.setBackgroundDrawable(new ColorDrawable(bgColor));
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Always true when minSdk is at least 21. The check keeps the call from running below that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        // From Android 11 the decor no longer fits system windows, so content extends behind the
        // bars and the root padding below compensates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // A light background needs dark icons, which the LIGHT_*_BARS appearance flags request.
        boolean isBgLight = isLightColor(bgColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(isBgLight ?
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                controller.setSystemBarsAppearance(isBgLight ?
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Older path using deprecated flags. LAYOUT_FULLSCREEN extends content under the
            // status bar. The light navigation bar flag exists only from API 26, so below that it
            // contributes 0.
            int flag = isBgLight ?
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)) :
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(flag);
        }

        // The root is padded by the status bar height so content starts below it.
        View root = findViewById(R.id.history_root);
        if (root != null) {
            root.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    /**
     * Binds rows from filteredData, so every position it sees indexes the current visible list.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(HistoryActivity.this)
                    .inflate(R.layout.item_history_hyper, parent, false);
            return new Holder(v);
        }

        /**
         * Classifies each entry by url suffix, tints the playing row, and loads a thumbnail by
         * kind. A failure while binding is logged, not thrown.
         */
        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            try {
                JSONObject item = filteredData.getJSONObject(position);
                String name = item.optString("name", "");
                String url = item.optString("url", "");
                String lowerUrl = url.toLowerCase();
                String lowerName = name.toLowerCase();

                holder.nameText.setText(name);
                holder.timeText.setText(item.optString("time", ""));

                // An exact string match against the URL from MainActivity. Every row has its color
                // set, so a recycled view never keeps an old highlight.
                if (url.equals(playingUrl)) {
                    holder.nameText.setTextColor(HIGHLIGHT_COLOR);
                    holder.timeText.setTextColor(HIGHLIGHT_COLOR);
                } else {
                    holder.nameText.setTextColor(ContextCompat.getColor(HistoryActivity.this, R.color.text));
                    holder.timeText.setTextColor(ContextCompat.getColor(HistoryActivity.this, R.color.text));
                }

                // The tag marks which url this image view currently shows. Background decodes
                // compare it before drawing, so a recycled row never gets another entry's
                // thumbnail.
                holder.imgThumbnail.setTag(url);

                // Suffix tests run on the lower-cased url, so ".MP4" counts. The checks are taken
                // in order video, image, audio, so an entry matching more than one gets the first
                // kind.
                boolean isVideo = lowerUrl.endsWith(".mp4") || lowerUrl.endsWith(".mkv") ||
                        lowerUrl.endsWith(".mov") || lowerUrl.endsWith(".avi") ||
                        lowerUrl.endsWith(".3gp") || lowerUrl.endsWith(".flv") ||
                        lowerUrl.endsWith(".wmv") || lowerUrl.endsWith(".ts");

                boolean isImage = lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".png") ||
                        lowerUrl.endsWith(".jpeg") || lowerUrl.endsWith(".webp") ||
                        lowerUrl.endsWith(".bmp") || lowerUrl.endsWith(".gif");

                // Besides suffixes, a name containing "audio" also counts as audio.
                boolean isAudio = lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".wav") ||
                        lowerUrl.endsWith(".flac") || lowerUrl.endsWith(".m4a") ||
                        lowerUrl.endsWith(".ogg") || lowerUrl.endsWith(".aac") ||
                        lowerUrl.endsWith(".ape") || lowerName.contains("audio");

                // Entries that are not video, image or audio make a tap close this screen after
                // handing off playback.
                boolean isOther = !(isVideo || isImage || isAudio);

                attachPressAnimation(holder.itemView);

                // Reads MainActivity.instance at click time, not bind time, since the activity may
                // be gone by then.
                holder.itemView.setOnClickListener(v -> {
                    MainActivity main = MainActivity.instance;
                    if (main == null) {
                        Toast.makeText(HistoryActivity.this, "主界面未就绪", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both branches play through MainActivity; they differ only in what happens to
                    // this screen.
                    if (isOther) {
                        main.playFromHistory(name, url);
                        finish();
                    } else {
                        main.playFromHistory(name, url);
                        syncPlayingFromMain();
                        // Moves the played entry to the top of the full list and saves it. Search
                        // is then dropped, so the list shown is the reordered full history,
                        // scrolled to the top where that entry now sits.
                        moveToFirst(url, name);

                        etSearch.setText("");
                        etSearch.setVisibility(View.GONE);
                        tvTitle.setVisibility(View.VISIBLE);
                        hideKeyboard();
                        isSearching = false;
                        filteredData = data;
                        adapter.notifyDataSetChanged();
                        recycler.scrollToPosition(0);
                    }
                });

                // Shared options: thumbnails are decoded at 200x200 and kept in the memory and
                // disk caches, with no fade.
                RequestOptions baseOpts =
                        new RequestOptions()
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .dontAnimate()
                                .override(200, 200);

                // A request left from the row's earlier image entry would overwrite this row.
                Glide.with(HistoryActivity.this).clear(holder.imgThumbnail);
                // Video frame: a cached bitmap is shown at once. Otherwise a video icon is shown
                // and a frame is taken in the background.
                if (isVideo) {
                    final String cacheKey = "video:" + url;
                    Bitmap cached = thumbCache.get(cacheKey);
                    if (cached != null) {
                        holder.imgThumbnail.setImageBitmap(cached);
                    } else {
                        holder.imgThumbnail.setImageResource(R.drawable.video);
                        // Runs on the pool. Any failure, including an unreachable URL, leaves bmp
                        // null and keeps the placeholder.
                        decodeExecutor.execute(() -> {
                            Bitmap bmp = null;
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(url);
                                // The frame near 1 second in (the time is in microseconds) is
                                // used, at the nearest sync frame, scaled to fit 512x512 where the
                                // platform supports it. Older versions take a full-size frame.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                    bmp = retriever.getScaledFrameAtTime(1_000_000,
                                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                            512, 512);
                                } else {
                                    bmp = retriever.getFrameAtTime(1_000_000);
                                }
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    retriever.release();
                                } catch (Exception ignored) {
                                }
                            }
                            // Only successful results are cached, so a failed source is tried
                            // again on the next bind.
                            if (bmp != null) {
                                thumbCache.put(cacheKey, bmp);
                                final Bitmap finalBmp = bmp;
                                // View changes have to happen on the main thread, so the result is
                                // posted to the row's view.
                                holder.itemView.post(() -> {
                                    Object tag = holder.imgThumbnail.getTag();
                                    // The row may have been recycled for another url while
                                    // decoding ran.
                                    if (tag != null && tag.equals(url)) {
                                        holder.imgThumbnail.setImageBitmap(finalBmp);
                                    }
                                });
                            }
                        });
                    }
                } else if (isImage) {
                    Glide.with(HistoryActivity.this)
                            .load(url)
                            .apply(baseOpts)
                            .placeholder(R.drawable.photo)
                            .error(R.drawable.link)
                            .transform(new MultiTransformation<>(
                                    new CenterCrop(),
                                    new RoundedCorners(20)
                            ))
                            .into(holder.imgThumbnail);
                } else if (isAudio) {
                    // Audio cover: the embedded picture is extracted off the main thread and then
                    // shown through Glide, so it gets the same crop and rounded corners as images.
                    final String cacheKey = "audio_cover:" + url;
                    Bitmap coverBmp = thumbCache.get(cacheKey);
                    if (coverBmp != null) {
                        Glide.with(HistoryActivity.this)
                                .asBitmap()
                                .load(coverBmp)
                                .apply(baseOpts)
                                .transform(new MultiTransformation<>(
                                        new CenterCrop(),
                                        new RoundedCorners(20)
                                ))
                                .into(holder.imgThumbnail);
                    } else {
                        holder.imgThumbnail.setImageResource(R.drawable.music);
                        decodeExecutor.execute(() -> {
                            Bitmap realCover = null;
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(url);
                                byte[] picBytes = retriever.getEmbeddedPicture();
                                if (picBytes != null) {
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    // Decodes at half width and half height, a quarter of the
                                    // pixels. For example, a 1000x1000 cover becomes 500x500.
                                    opts.inSampleSize = 2;
                                    realCover = BitmapFactory.decodeByteArray(picBytes, 0,
                                            picBytes.length, opts);
                                }
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    retriever.release();
                                } catch (Exception ignored) {
                                }
                            }
                            if (realCover != null) {
                                thumbCache.put(cacheKey, realCover);
                                final Bitmap finalCover = realCover;
                                holder.itemView.post(() -> {
                                    Object tag = holder.imgThumbnail.getTag();
                                    if (tag != null && tag.equals(url)) {
                                        Glide.with(HistoryActivity.this)
                                                .asBitmap()
                                                .load(finalCover)
                                                .apply(baseOpts)
                                                .transform(new MultiTransformation<>(
                                                        new CenterCrop(),
                                                        new RoundedCorners(20)
                                                ))
                                                .into(holder.imgThumbnail);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // Entries of any other kind get a plain link icon and no background work.
                    holder.imgThumbnail.setImageResource(R.drawable.link);
                }

            } catch (Exception e) {
                // The row may be left partly bound.
                Log.e("HistoryError", "绑定出错: " + e.getMessage());
            }
        }

        /**
         * A null filteredData gives an empty list instead of an exception.
         */
        @Override
        public int getItemCount() {
            return filteredData == null ? 0 : filteredData.length();
        }

        /**
         * Caches the three child views so binding doesn't look them up again.
         */
        class Holder extends RecyclerView.ViewHolder {
            TextView nameText, timeText;
            ImageView imgThumbnail;

            Holder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.text_name);
                timeText = itemView.findViewById(R.id.text_time);
                imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            }
        }
    }
}
