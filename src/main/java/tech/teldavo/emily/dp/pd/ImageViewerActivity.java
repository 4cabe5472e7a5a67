/*
 * Shows a swipeable full-screen pager of images handed over through static ViewerCache fields,
 * either local media with selection checkboxes or remote thumbnail and original URL pairs.
 * onCreate copies or references those lists into four parallel lists indexed by page position,
 * clamps the start page from the intent and binds a ViewPager2 whose adapter loads each page with
 * Glide. Each page change updates currentIndex, the "n / total" counter and the save button, which
 * downloads the current remote image on a background thread into the DCIM gallery. Back returns
 * the caller-side index as "final_index", and the cache is released only when the activity is
 * really finishing.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.transition.TransitionInflater;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixleza.java.kernel.GlassShape;
import com.ixleza.java.kernel.LiquidButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends Activity {
    private ViewPager2 viewPager;
    private LiquidButton btnSaveImage;
    private TextView tvIndex;
    private View btnSaveContainer;

    /**
     * thumbUrls, originalUrls, titles and originalIndex are parallel lists keyed by page position;
     * thumbUrls.size() is the page count used by the adapter, the index clamp and the counter. In
     * remote mode they are the ViewerCache lists themselves, not copies.
     */
    private ArrayList<String> thumbUrls = new ArrayList<>();
    private ArrayList<String> originalUrls = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    /**
     * Maps a page position back to the position in the caller's list; in local mode it is the
     * identity, 0..n-1.
     */
    private ArrayList<Integer> originalIndex = new ArrayList<>();
    private List<LocalMediaActivity.Media> mediaList = new ArrayList<>();
    private boolean isLocalMediaMode = false;
    private int currentIndex = 0;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Set on the UI thread before a download starts and cleared by restoreSaveButton, so a second
     * tap during a download does nothing.
     */
    private boolean isDownloading = false;
    private String sharedTransitionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        applyImmersiveUi();
        setContentView(R.layout.activity_image_viewer);
        // 平板随传感器旋转，手机不跟随传感器
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        viewPager = findViewById(R.id.view_pager);
        btnSaveImage = findViewById(R.id.btn_save_image);
        tvIndex = findViewById(R.id.tv_index);

        // The button's parent is kept so updateButtons can hide the whole container together with
        // the button.
        if (btnSaveImage != null && btnSaveImage.getParent() instanceof View) {
            btnSaveContainer = (View) btnSaveImage.getParent();
        }

        btnSaveImage.setShape(GlassShape.capsule());
        btnSaveImage.setText("保存图片");
        btnSaveImage.setTextColor(ContextCompat.getColor(this, R.color.on_primary_cream));
        btnSaveImage.setTextSizeSp(15f);
        btnSaveImage.setAdaptiveContentColorEnabled(false);

        sharedTransitionName = getIntent().getStringExtra("shared_transition_name");

        // Local mode needs both the LOCAL mode flag and a non-empty media list; otherwise the
        // remote lists are used, with any null list replaced by an empty one so later size() calls
        // cannot fail.
        if (ViewerCache.imageMode == ViewerCache.Mode.LOCAL && ViewerCache.imageMediaList != null && !ViewerCache.imageMediaList.isEmpty()) {
            isLocalMediaMode = true;
            mediaList = ViewerCache.imageMediaList;
            thumbUrls = new ArrayList<>();
            originalUrls = new ArrayList<>();
            titles = new ArrayList<>();
            originalIndex = new ArrayList<>();
            // Each local path serves as both thumbnail and original, so the adapter skips the
            // separate original request because the two strings are equal.
            for (int i = 0; i < mediaList.size(); i++) {
                LocalMediaActivity.Media m = mediaList.get(i);
                thumbUrls.add(m.path);
                originalUrls.add(m.path);
                titles.add(m.name);
                originalIndex.add(i);
            }
        } else {
            isLocalMediaMode = false;
            thumbUrls = ViewerCache.thumbUrls;
            originalUrls = ViewerCache.originalUrls;
            titles = ViewerCache.imageTitles;
            originalIndex = ViewerCache.imageOriginalIndex;
            if (thumbUrls == null) thumbUrls = new ArrayList<>();
            if (originalUrls == null) originalUrls = new ArrayList<>();
            if (titles == null) titles = new ArrayList<>();
            if (originalIndex == null) originalIndex = new ArrayList<>();
        }

        // Out-of-range starts fall back to the first page, e.g. current_index 5 with 3 images
        // gives 0; with no images it is always 0.
        currentIndex = getIntent().getIntExtra("current_index", 0);
        if (currentIndex < 0 || currentIndex >= thumbUrls.size()) {
            currentIndex = 0;
        }

        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(currentIndex, false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateIndexText();
                updateButtons(position);
            }
        });

        // The page callback is registered after setCurrentItem, so these explicit calls set the
        // counter and button for the starting page.
        updateIndexText();
        updateButtons(currentIndex);

        btnSaveImage.setOnClickListener(v -> saveImageToGallery());

        getWindow().setSharedElementEnterTransition(
                TransitionInflater.from(this).inflateTransition(R.transition.shared_element));
        getWindow().setSharedElementReturnTransition(
                TransitionInflater.from(this).inflateTransition(R.transition.shared_element));
        getWindow().setAllowEnterTransitionOverlap(true);
        getWindow().setAllowReturnTransitionOverlap(true);
    }

    private void updateIndexText() {
        if (tvIndex != null && !thumbUrls.isEmpty()) {
            // One-based counter, e.g. currentIndex 2 of 5 images shows "3 / 5"; with no images the
            // text is left as it was.
            tvIndex.setText((currentIndex + 1) + " / " + thumbUrls.size());
        }
    }

    private void updateButtons(int pos) {
        if (btnSaveImage == null) return;
        int vis = View.GONE;
        if (pos >= 0 && pos < thumbUrls.size()) {
            String thumb = thumbUrls.get(pos);
            // Prefers the thumbnail URL and falls back to the original only when the thumbnail is
            // null or empty; only http or https URLs show the button, so local paths hide it.
            String url = (thumb != null && !thumb.isEmpty()) ? thumb : (pos < originalUrls.size()) ? originalUrls.get(pos) : null;
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                vis = View.VISIBLE;
            }
        }
        btnSaveImage.setVisibility(vis);
        if (btnSaveContainer != null) {
            btnSaveContainer.setVisibility(vis);
        }
    }

    private String fixLocal(String path) {
        if (path == null || path.isEmpty()) return path;
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")) {
            return path;
        }
        if (path.startsWith("/")) {
            return "file://" + path;
        }
        return path;
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        int finalPos = currentIndex;
        // Converts the page back to the caller's index, e.g. page 2 with originalIndex [4, 7, 9]
        // returns 9; without a mapping entry the page position itself is returned.
        if (originalIndex != null && finalPos >= 0 && finalPos < originalIndex.size()) {
            finalPos = originalIndex.get(currentIndex);
        }
        result.putExtra("final_index", finalPos);
        setResult(Activity.RESULT_OK, result);
        // Finishing after the transition lets the shared-element return transition run back to the
        // caller's view.
        finishAfterTransition();
    }

    private void saveImageToGallery() {
        if (currentIndex < 0 || currentIndex >= thumbUrls.size()) {
            return;
        }

        // Saving prefers the original URL when it exists and is non-empty, and falls back to the
        // thumbnail.
        String url = fixLocal(currentIndex < originalUrls.size() && !originalUrls.get(currentIndex).isEmpty()
                ? originalUrls.get(currentIndex) : thumbUrls.get(currentIndex));
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "图片路径为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isDownloading) return;

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(this, "本地图片不支持保存", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled and relabelled before the thread starts, so the busy state is
        // visible at once.
        isDownloading = true;
        btnSaveImage.setEnabled(false);
        btnSaveImage.setText("下载中");

        // The download runs off the main thread because Android forbids network access there;
        // every UI change goes back through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            File imgFile = null;
            Uri item = null;
            try {
                String fileName = getFileName();
                URL imageUrl = new URL(url);
                conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36");
                conn.setRequestProperty("Referer", "https://www.douyin.com/");
                // Connect and read each time out after 15 seconds and end up in the catch block.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.connect();

                int code = conn.getResponseCode();
                // Any status other than 200 is reported with its code; the finally block still
                // closes the connection after this return.
                if (code != HttpURLConnection.HTTP_OK) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "下载失败: HTTP " + code, Toast.LENGTH_SHORT).show();
                        restoreSaveButton();
                    });
                    return;
                }
                in = conn.getInputStream();

                // From Q on, the file goes through MediaStore under a DCIM relative path. Earlier
                // versions write into the public DCIM folder directly and request a media scan once
                // the file is written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/爱享投屏/在线壁纸");
                    // A null insert result is turned into an exception so the shared catch block
                    // reports it.
                    item = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (item == null) throw new IOException("创建相册文件失败");
                    out = getContentResolver().openOutputStream(item);
                } else {
                    File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File wallpaperDir = new File(new File(dcimDir, "爱享投屏"), "在线壁纸");
                    if (!wallpaperDir.exists()) wallpaperDir.mkdirs();
                    imgFile = new File(wallpaperDir, fileName);
                    out = new FileOutputStream(imgFile);
                }

                // Copies the response in 8 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                if (imgFile != null) {
                    // Only the pre-Q branch sets imgFile, so only a directly written file is
                    // handed to the media scanner.
                    MediaScannerConnection.scanFile(this, new String[]{imgFile.getAbsolutePath()},
                            new String[]{"image/jpeg"}, null);
                }
                runOnUiThread(() -> {
                    Toast.makeText(this, "图片已保存成功", Toast.LENGTH_LONG).show();
                    restoreSaveButton();
                });
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download leaves no broken gallery entry or partial file behind.
                if (item != null) getContentResolver().delete(item, null, null);
                if (imgFile != null) imgFile.delete();
                runOnUiThread(() -> {
                    Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    restoreSaveButton();
                });
            } finally {
                // Streams are closed in finally on every path, including the non-200 return;
                // errors while closing are ignored.
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Touches views, so every caller reaches it through runOnUiThread.
     */
    private void restoreSaveButton() {
        isDownloading = false;
        btnSaveImage.setEnabled(true);
        btnSaveImage.setText("保存图片");
    }

    /**
     * Builds the saved name from the page title, e.g. "a/b/photo" becomes "photo.jpg" and "x.png"
     * stays as it is; an empty or missing title gives "wallpaper_<millis>.jpg".
     */
    private String getFileName() {
        String title = (currentIndex < titles.size()) ? titles.get(currentIndex) : null;
        String fileName;
        if (title == null || title.isEmpty()) {
            fileName = "wallpaper_" + System.currentTimeMillis() + ".jpg";
        } else {
            fileName = title;
            if (fileName.contains("/")) fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            if (!fileName.contains(".")) fileName += ".jpg";
        }
        return fileName;
    }

    private void applyImmersiveUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags whenever the window regains focus while not finishing, so
        // the bars hidden in onCreate are hidden again.
        if (hasFocus && !isFinishing()) {
            applyImmersiveUi();
        }
    }

    /**
     * Counts as a tablet when the smallest screen width is at least 600 dp, e.g. 800 dp is a
     * tablet and 411 dp is not.
     */
    private boolean isTablet() {
        Configuration config = getResources().getConfiguration();
        int screenWidthDp = config.smallestScreenWidthDp;
        return screenWidthDp >= 600;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreation, for example a rotation on a tablet, is not finishing, so the cache
        // survives for the new onCreate to read again.
        if (isFinishing()) {
            ViewerCache.releaseImageCache();
        }
    }

    /**
     * Binds one page per entry in thumbUrls, reading the activity's parallel lists directly.
     */
    private class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_image_preview, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            String thumbUrl = (position < thumbUrls.size()) ? fixLocal(thumbUrls.get(position)) : null;
            String originalUrl = (position < originalUrls.size()) ? fixLocal(originalUrls.get(position)) : null;

            // The transition name matches the caller's view: "wall_item_<id>" in remote mode when
            // an id exists for the position, otherwise "image_viewer_<position>".
            String viewId = isLocalMediaMode ? "image_viewer_" + position :
                    (ViewerCache.imageWallpaperIds != null && position < ViewerCache.imageWallpaperIds.size()
                            ? "wall_item_" + ViewerCache.imageWallpaperIds.get(position).intValue() : "image_viewer_" + position);
            holder.ivImage.setTransitionName(viewId);

            try {
                // Clears any earlier request on a recycled holder so it cannot show the image of
                // another page.
                Glide.with(ImageViewerActivity.this).clear(holder.ivImage);
            } catch (Exception ignored) {}

            if (thumbUrl != null && !thumbUrl.isEmpty()) {
                Glide.with(ImageViewerActivity.this)
                        .load(thumbUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.IMMEDIATE)
                        .into(holder.ivImage);
            }

            // A separate original request is made only when it differs from the thumbnail; calling
            // into on the same view replaces the standalone thumbnail request, so the thumbnail is
            // then shown through thumbnail() until the original arrives.
            if (originalUrl != null && !originalUrl.isEmpty() && !originalUrl.equals(thumbUrl)) {
                RequestBuilder<Drawable> fullRequest = Glide.with(ImageViewerActivity.this)
                        .load(originalUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.IMMEDIATE);
                
                if (thumbUrl != null && !thumbUrl.isEmpty()) {
                    RequestBuilder<Drawable> thumbnailRequest = Glide.with(ImageViewerActivity.this).load(thumbUrl);
                    fullRequest = fullRequest.thumbnail(thumbnailRequest);
                }

                fullRequest.into(holder.ivImage);
            }

            // In local mode each page gets a checkbox placed below the status bar, 6 dp lower,
            // that toggles the selected flag on the Media object shared through the ViewerCache
            // list.
            if (isLocalMediaMode && position < mediaList.size()) {
                holder.ivCheck.setVisibility(View.VISIBLE);
                android.view.ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams) holder.ivCheck.getLayoutParams();
                lp.topMargin = getStatusBarHeight() + dp2px(6);
                holder.ivCheck.setLayoutParams(lp);
                LocalMediaActivity.Media media = mediaList.get(position);
                holder.ivCheck.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
                holder.ivCheck.setOnClickListener(v -> {
                    media.selected = !media.selected;
                    holder.ivCheck.setImageResource(media.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
                });
            } else {
                // The listener is cleared so a recycled holder cannot toggle the selection of
                // another page's media.
                holder.ivCheck.setVisibility(View.GONE);
                holder.ivCheck.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return thumbUrls == null ? 0 : thumbUrls.size();
        }

        class VH extends RecyclerView.ViewHolder {
            ImageView ivImage;
            ImageView ivCheck;

            VH(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_image);
                ivCheck = itemView.findViewById(R.id.iv_check);
            }
        }
    }

    /**
     * Converts dp to pixels for the current density, truncated, e.g. 6 dp at density 3.0 gives 18
     * px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Reads the system status_bar_height dimension and falls back to 24 dp when that resource is
     * not found.
     */
    private int getStatusBarHeight() {
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return getResources().getDimensionPixelSize(resId);
        }
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24,
                getResources().getDisplayMetrics()
        );
    }
}
