/*
 * Lets the user pick several gallery images and stitches them into one tall or wide JPEG saved
 * under the public DCIM directory. Picking appends URIs and starts a background preload. The start
 * button submits doJoinAndSave to a single-thread executor, which decodes every URI as a
 * downsampled bitmap, scales the bitmaps to a common width (vertical) or height (horizontal),
 * draws them with the chosen gap and background colour, and writes the result. The preload, join,
 * clear and destroy paths share the bitmap list and serialize on the activity's monitor through
 * synchronized methods. Stopping goes through the needCancel flag and executor interruption, and
 * each exit of the join ends in resetTaskUI.
 */
package tech.teldavo.emily.dp.pd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 长图/多图 拼接保存 Activity
 * 功能：多选图片→设置拼接方向（横向/竖向）、间隔留白与背景色→统一缩放→
 *      异步拼接→保存到系统相册
 * 内存：拼接及退出时回收所有Bitmap、关闭线程池
 */
public class ImageLongJoinActivity extends AppCompatActivity {

    private static final String TAG = "LongImageJoin";

    // 解码压缩边界（防OOM）
    private static final int MAX_SAMPLE_WIDTH = 1440;
    /**
     * These are targets, not hard caps: a 4000x3000 image decodes at full size because its
     * half-height 1500 is already under 2880, so the sample size stays 1.
     */
    private static final int MAX_SAMPLE_HEIGHT = 2880;

    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 状态锁
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Checked in the preload loop, in the scale and draw loops, and once more before saving.
     * startJoinSave and resetTaskUI clear it, so stopJoinTask sets it only after its reset.
     */
    private final AtomicBoolean needCancel = new AtomicBoolean(false);

    // 界面控件
    private TextView tvStatus, tvTip, tvSelectedCount, tvGapSize;
    private android.widget.SeekBar seekBarGap;
    private RadioGroup rgBgColor;
    private RadioGroup rgJoinDirection;  // 拼接方向单选组；
    private android.widget.Button btnStartJoin, btnStopJoin;
    private android.view.View btnClearList;

    // 图片队列、加载缓存队列
    // Copy-on-write: a preload iterates what was picked when it began, while a new pick appends
    // on the main thread.
    private List<android.net.Uri> selectedUriList = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * A plain list, touched only from synchronized methods, so the preload, join and recycle paths
     * take turns on it.
     */
    private List<Bitmap> loadedBitmapList = new ArrayList<>();

    // 拼接参数
    private int currentGap = 0;               // 默认无间隔留白
    private int gapBgColor = Color.WHITE;     // 拼接背景色
    /**
     * The worker reads this while the join runs, not when the join is submitted.
     */
    private boolean isVertical = true;        // 默认竖向拼接（长度固定主轴、宽度统一、自动等比例缩放）

    // 拼接任务单线程池
    private ExecutorService joinExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // joinExecutor created below is replaced by startJoinSave on every start, so this one only
        // serves the first run.
        setContentView(R.layout.activity_image_long_join);

        // 初始化单线程池
        joinExecutor = Executors.newSingleThreadExecutor();

        // 初始化界面控件
        tvStatus = findViewById(R.id.tv_status);
        ImageView backButton = findViewById(R.id.about_back);
        tvTip = findViewById(R.id.tv_tip);
        tvSelectedCount = findViewById(R.id.tv_selected_count);
        tvGapSize = findViewById(R.id.tv_gap_size);
        seekBarGap = findViewById(R.id.seekbar_gap);
        rgBgColor = findViewById(R.id.rg_bg_color);
        rgJoinDirection = findViewById(R.id.rg_join_direction);
        btnStartJoin = findViewById(R.id.btn_start_join);
        btnStopJoin = findViewById(R.id.btn_stop_join);
        btnClearList = findViewById(R.id.btn_clear_list);

        // 返回
        if (backButton != null) backButton.setOnClickListener(v -> finish());

        // 状态栏透明适配
        initStatusBar();

        // 拼接方向监听
        rgJoinDirection.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the vertical button selects horizontal joining.
            isVertical = (checkedId == R.id.rb_vertical);
            tvStatus.setText(isVertical ? "当前：竖向拼接" : "当前：横向拼接");
        });

        // 间隔SeekBar
        seekBarGap.setMax(100);
        // Progress maps one-to-one to pixels of gap in the final image, independent of image size.
        seekBarGap.setProgress(0);
        seekBarGap.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                currentGap = progress;
                tvGapSize.setText(String.format("图片间隔留白：%d px", currentGap));
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
        });

        // 背景色切换
        rgBgColor.setOnCheckedChangeListener((group, checkedId) ->
                gapBgColor = checkedId == R.id.rb_white ? Color.WHITE : Color.BLACK);

        // 刷新选中数量显示
        refreshSelectCountText();
    }

    /**
     * 刷新选中图片数量
     */
    private void refreshSelectCountText() {
        // The count includes duplicate picks and URIs that may later fail to decode.
        tvSelectedCount.setText(String.format("已选择：%d 张图片", selectedUriList.size()));
    }

    /**
     * 提前加载全部图片到Bitmap
     */
    private synchronized void loadAllBitmap() {
        // A stop request stays as it is: the start clears it before submitting the join.
        // 先释放旧图，防止旧Bitmap残留占用内存
        recycleAllBitmaps();
        loadedBitmapList.clear();

        // Iterates a snapshot of the copy-on-write list, so picks or a clear on the main thread
        // don't disturb this loop.
        for (android.net.Uri uri : selectedUriList) {
            // A stop leaves a partial list, which the join then uses or discards through its own
            // cancel check.
            if (needCancel.get()) break;
            // Images that fail to decode are dropped, so the list can end up shorter than the URI
            // list.
            Bitmap bitmap = decodeImageUri(uri);
            if (bitmap != null) {
                loadedBitmapList.add(bitmap);
            }
        }

        // Posted even when the loop broke early on cancel.
        mainHandler.post(() -> tvTip.setText("图片加载完成"));
    }

    /**
     * 压缩采样解码Uri图片
     */
    private Bitmap decodeImageUri(android.net.Uri uri) {
        java.io.InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // First pass reads only the dimensions, so no pixel memory is allocated yet.
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeStream(inputStream, null, options);
            options.inSampleSize = calculateInSampleSize(options, MAX_SAMPLE_WIDTH, MAX_SAMPLE_HEIGHT);
            options.inJustDecodeBounds = false;

            // The bounds pass consumed the stream, so it is closed and reopened for the real
            // decode; the finally block closes the second one.
            inputStream.close();
            inputStream = getContentResolver().openInputStream(uri);
            return android.graphics.BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e) {
            Log.e(TAG, "加载单张图片失败", e);
            // A null result tells loadAllBitmap to skip this image.
            return null;
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 计算采样率
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: 12000 high by 6000 wide gives halves 6000 and 3000; the loop doubles to 2, then
        // 4, and stops because 6000/4 = 1500 is under 2880, so decoding yields about 3000x1500.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Both halves must stay at or above the target, so the decoded image is never smaller
            // than the target on either side.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // ======================== 核心功能：① 竖向拼接（多图同宽，等比缩放——无拉伸）========================
    private Bitmap joinVerticalLongImage(List<Bitmap> bitmapList, int gap, int bgColor) {
        // The caller already returns early on an empty list, so this is only a second guard.
        if (bitmapList.isEmpty()) return null;

        // Example: widths 1080 and 720 give maxWidth 1080; the 720x1280 image scales by 1.5 to
        // 1080x1920.
        int maxWidth = 0;
        for (Bitmap bmp : bitmapList) {
            maxWidth = Math.max(maxWidth, bmp.getWidth());
        }
        if (maxWidth <= 0) maxWidth = 1080;

        List<Bitmap> scaledList = new ArrayList<>();
        int totalHeight = 0;
        for (Bitmap bmp : bitmapList) {
            if (needCancel.get()) break;
            // The scale can be above 1, so narrower images are enlarged rather than padded.
            float scale = (float) maxWidth / bmp.getWidth();
            int scaleH = Math.round(bmp.getHeight() * scale);
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, maxWidth, scaleH, true);
            scaledList.add(scaled);
            totalHeight += scaleH;
        }

        // Gaps go only between images: with two images of height 1920 and gap 10 the total height
        // is 1920 + 1920 + 10 = 3850.
        int gapTotal = (scaledList.size() - 1) * gap;
        totalHeight += gapTotal;

        // ARGB_8888 uses 4 bytes per pixel, so 1080x3850 needs about 16.6 MB on top of the scaled
        // copies.
        Bitmap resultBitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        // The fill shows only in the gaps, because every scaled image spans the full width.
        canvas.drawColor(bgColor);

        int currentY = 0;
        for (Bitmap scaled : scaledList) {
            // Stopping here leaves a partly drawn bitmap; doJoinAndSave checks the flag and does
            // not save it.
            if (needCancel.get()) break;
            canvas.drawBitmap(scaled, 0, currentY, null);
            currentY += scaled.getHeight() + gap;
        }

        // 用完立即回收缩放后的Bitmap，释放内存
        for (Bitmap bmp : scaledList) {
            // For an image already at maxWidth, createScaledBitmap can return the source itself,
            // so this may recycle an entry of loadedBitmapList; recycleAllBitmaps skips recycled
            // entries.
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        }
        return resultBitmap;
    }

    // ======================== 核心功能：②横向拼接（同高度，横向长拼图）
    private Bitmap joinHorizontalLongImage(List<Bitmap> bitmapList, int gap, int bgColor) {
        if (bitmapList.isEmpty()) return null;

        // 统一高度
        int maxHeight = 0;
        for (Bitmap bmp : bitmapList) {
            // Mirrors the vertical join on the other axis: heights 1920 and 1280 give maxHeight
            // 1920, and a 720x1280 image becomes 1080x1920.
            maxHeight = Math.max(maxHeight, bmp.getHeight());
        }
        if (maxHeight <= 0) maxHeight = 1080;

        List<Bitmap> scaledList = new ArrayList<>();
        int totalWidth = 0;
        for (Bitmap bmp : bitmapList) {
            if (needCancel.get()) break;
            float scale = (float) maxHeight / bmp.getHeight();
            int scaleW = Math.round(bmp.getWidth() * scale);
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, scaleW, maxHeight, true);
            scaledList.add(scaled);
            totalWidth += scaleW;
        }

        // Same gap rule: n images get n-1 gaps along the width.
        int gapTotal = (scaledList.size() - 1) * gap;
        totalWidth += gapTotal;

        Bitmap resultBitmap = Bitmap.createBitmap(totalWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(bgColor);

        int currentX = 0;
        for (Bitmap scaled : scaledList) {
            if (needCancel.get()) break;
            canvas.drawBitmap(scaled, currentX, 0, null);
            currentX += scaled.getWidth() + gap;
        }

        // 用完立即回收缩放后的Bitmap，释放内存
        for (Bitmap bmp : scaledList) {
            // As in the vertical join, this may recycle a source bitmap that already had
            // maxHeight.
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        }
        return resultBitmap;
    }

    // ======================== 唯一一键：拼接完成 → 直接保存到系统相册
    public void startJoinSave(android.view.View view) {
        // Counts picked URIs, not decoded images; decode failures are handled later in
        // doJoinAndSave.
        if (selectedUriList.size() < 2) {
            Toast.makeText(this, "至少选择2张图片才能拼接", Toast.LENGTH_SHORT).show();
            return;
        }
        // shutdownNow interrupts a task still running, also one whose stop already reset the busy
        // flag, and the interrupted task saves nothing; it also ends the old executor's thread. A new
        // executor is created every time because a shut-down one rejects new submissions.
        joinExecutor.shutdownNow();
        joinExecutor = Executors.newSingleThreadExecutor();
        // Cleared before submitting so a stop aimed at the previous task doesn't cancel this one.
        needCancel.set(false);
        // 执行异步拼接保存
        joinExecutor.submit(() -> {
            // Catching Throwable also covers OutOfMemoryError from very large canvases, which
            // would otherwise end the task with the buttons left hidden.
            try {
                doJoinAndSave();
            } catch (Throwable t) {
                // E.g. out of memory on large images: the buttons come back and, unless stopped,
                // the failure is shown.
                Log.e(TAG, "拼接长图失败", t);
                if (!needCancel.get()) runOnUiThread(() -> tvStatus.setText("拼接失败，请减少图片后重试"));
                resetTaskUI();
            }
        });
    }

    /**
     * 后台子线程：拼接 → 保存到相册
     */
    private synchronized void doJoinAndSave() {
        // Set on the worker thread and cleared by resetTaskUI on every exit below.
        isProcessing.set(true);
        runOnUiThread(() -> {
            btnStartJoin.setVisibility(android.view.View.GONE);
            btnStopJoin.setVisibility(android.view.View.VISIBLE);
            tvStatus.setText(isVertical ? "正在竖向拼接长图（统一宽度）..." : "正在横向拼接长图（统一高度）...");
        });

        // Decodes again from the current URI list even if the preload finished. The call is
        // reentrant on the monitor this method holds, so a preload started by a new pick waits
        // until this join ends.
        loadAllBitmap();
        // Empty when every decode failed or a stop came before the first image loaded.
        if (loadedBitmapList.isEmpty()) {
            resetTaskUI();
            runOnUiThread(() -> tvStatus.setText("图片加载失败，请重新选择"));
            return;
        }

        // 执行拼接
        Bitmap resultBitmap = isVertical ?
                joinVerticalLongImage(loadedBitmapList, currentGap, gapBgColor) :
                joinHorizontalLongImage(loadedBitmapList, currentGap, gapBgColor);

        // The join loops stop early on cancel but still return a bitmap, so the flag is checked
        // here to avoid saving a partial image; an interrupt means a newer start replaced this task.
        if (resultBitmap == null || needCancel.get() || Thread.currentThread().isInterrupted()) {
            resetTaskUI();
            return;
        }

        // 保存
        java.io.File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        java.io.File saveDir = new java.io.File(dcimDir, "爱享投屏/长图拼接");
        // The mkdirs result is ignored; if the directory can't be made, the FileOutputStream below
        // throws and success stays false.
        if (!saveDir.exists()) saveDir.mkdirs();

        // Millisecond timestamps keep names distinct for saves made in different milliseconds.
        String name = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS", java.util.Locale.CHINA)
                .format(System.currentTimeMillis());
        String prefix = isVertical ? "LongJoin_V_" : "LongJoin_H_";
        java.io.File outFile = new java.io.File(saveDir, prefix + name + ".jpg");

        java.io.FileOutputStream fos = null;
        boolean success = false;
        try {
            fos = new java.io.FileOutputStream(outFile);
            // compress returns false on encoding failure; the half-written file is deleted and the
            // exception routes to the failure path.
            if (!resultBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)) {
                outFile.delete();
                throw new java.io.IOException("JPEG 编码失败");
            }
            fos.flush();
            // 文件已写入，媒体扫描通知失败不影响保存结果
            success = true;
            // Asks the media scanner to index the new file so it shows in the gallery.
            sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.fromFile(outFile)));
        } catch (Exception e) {
            Log.e(TAG, "保存长图失败", e);
        } finally {
            if (fos != null) { try { fos.close(); } catch (Exception ignored) {} }
            // 最终保存后回收结果Bitmap
            if (resultBitmap != null && !resultBitmap.isRecycled()) resultBitmap.recycle();
        }

        boolean finalSuccess = success;
        // Captured now because the user may change direction before the posted message runs.
        boolean finalIsVertical = isVertical;
        runOnUiThread(() -> {
            if (finalSuccess) {
                tvStatus.setText(finalIsVertical ? "竖向拼接完成，已保存到相册" : "横向拼接完成，已保存到相册");
                Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
            } else {
                tvStatus.setText("文件写入失败，请检查存储权限");
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        });
        resetTaskUI();
    }

    /**
     * 终止拼接任务
     */
    public void stopJoinTask(android.view.View view) {
        // Only flips flags and buttons; the worker notices needCancel at its next check and then
        // runs resetTaskUI itself.
        resetTaskUI();
        // resetTaskUI 会清除取消标记，需在其后设置
        needCancel.set(true);
        mainHandler.post(() -> tvStatus.setText("已终止任务"));
        Toast.makeText(this, "任务已取消", Toast.LENGTH_SHORT).show();
    }

    /**
     * 清空图片列表
     */
    public void clearImageList(android.view.View view) {
        // Safe for a running preload, which iterates its own copy-on-write snapshot.
        selectedUriList.clear();
        // Recycled off the main thread once a running preload or join has let go of the bitmaps.
        new Thread(this::recycleAllBitmaps).start();
        refreshSelectCountText();
        tvTip.setText("点击批量选择多张图片");
        tvStatus.setText("等待选择多张图片进行拼接");
        if (btnClearList != null) btnClearList.setVisibility(android.view.View.GONE);
    }

    /**
     * 释放所有加载的图片
     */
    private synchronized void recycleAllBitmaps() {
        // Skips null and already recycled entries, so repeated calls do no harm. Synchronized like
        // the preload and the join, so it never recycles bitmaps that one of them is using.
        for (Bitmap bmp : loadedBitmapList) {
            // Skipping recycled entries matters because the join loops may already have recycled a
            // source that createScaledBitmap returned unchanged.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        loadedBitmapList.clear();
    }

    private void resetTaskUI() {
        // Called from both the worker and the main thread; the button change is posted so it
        // always runs on the main thread.
        isProcessing.set(false);
        needCancel.set(false);
        mainHandler.post(() -> {
            btnStartJoin.setVisibility(android.view.View.VISIBLE);
            btnStopJoin.setVisibility(android.view.View.GONE);
        });
    }

    // ======================== 相册多选选择 ========================

    // 权限请求回调
    private final androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), grantResults -> {
        // An empty result map leaves allGranted true and opens the gallery.
        boolean allGranted = true;
        for (boolean isGranted : grantResults.values()) {
            if (!isGranted) { allGranted = false; break; }
        }
        if (allGranted) {
            openMultiImageGallery();
        } else {
            Toast.makeText(this, "需要相册权限", Toast.LENGTH_LONG).show();
            // A denial sends the user to this app's system settings page to grant the permission
            // by hand.
            jumpToAppSetting();
        }
    });

    // 相册多选返回回调
    private final androidx.activity.result.ActivityResultLauncher<Intent> multiGalleryLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            // Multiple picks arrive as ClipData; a single pick may come only as the intent's data
            // URI.
            if (result.getData().getClipData() != null) {
                int count = result.getData().getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    android.net.Uri uri = result.getData().getClipData().getItemAt(i).getUri();
                    // Appends without a duplicate check, so picking the same image twice joins it
                    // twice.
                    selectedUriList.add(uri);
                }
            } else if (result.getData().getData() != null) {
                selectedUriList.add(result.getData().getData());
            }
            refreshSelectCountText();
            tvStatus.setText("已选中图片，可设置方向与间隙后开始拼接");
            if (btnClearList != null) btnClearList.setVisibility(android.view.View.VISIBLE);
            // The preload warms the bitmap list, but doJoinAndSave decodes again on its own.
            new Thread(this::loadAllBitmap).start();
        }
    });

    private void openMultiImageGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // EXTRA_ALLOW_MULTIPLE is a request; pickers that ignore it return a single URI, handled
        // above.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        multiGalleryLauncher.launch(intent);
    }

    public void selectMultiImage(android.view.View view) {
        // Asks for permissions only when at least one in getNeedPermissions is missing.
        if (checkMediaPermission()) {
            openMultiImageGallery();
        } else {
            permissionLauncher.launch(getNeedPermissions().toArray(new String[0]));
        }
    }

    private boolean checkMediaPermission() {
        for (String perm : getNeedPermissions()) {
            // Returns false on the first missing permission, so each one must be granted.
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private List<String> getNeedPermissions() {
        List<String> list = new ArrayList<>();
        // Android 13 and later read images through READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE. Up to Android 9 saving into the public DCIM folder also needs
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return list;
    }

    private void jumpToAppSetting() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details page of this app rather than the general settings
        // list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    // ======================== 沉浸式状态栏适配 ========================
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; 0 is returned if it doesn't exist.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private boolean isLightColor(int color) {
        // Weighted sum of red, green and blue scaled to 0..1: white gives 1.0 (light), black 0,
        // pure red 0.299 (dark).
        float luminance = (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f) / 255.0f;
        return luminance >= 0.5f;
    }

    private void initStatusBar() {
        android.view.Window window = getWindow();
        // Together with the transparent colours below, content draws behind both system bars.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 this replaces the LAYOUT_FULLSCREEN flags used in the else branch.
            window.setDecorFitsSystemWindows(false);
        }

        android.view.View rootView = findViewById(R.id.about_root);
        // Black is assumed when the root has no plain colour background, giving light system bar
        // icons.
        int pageBgColor = Color.BLACK;
        if (rootView != null && rootView.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
            pageBgColor = ((android.graphics.drawable.ColorDrawable) rootView.getBackground()).getColor();
        }
        boolean isLightBg = isLightColor(pageBgColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The second argument is a mask, so only the light-status-bar bit is set or
                // cleared.
                controller.setSystemBarsAppearance(isLightBg ? android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                controller.setSystemBarsAppearance(isLightBg ? android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0, android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            int visibility;
            if (isLightBg) {
                visibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The light navigation bar flag exists only from Android 8.0, hence the inner
                    // check.
                    visibility |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                visibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            window.getDecorView().setSystemUiVisibility(visibility);
        }

        if (rootView != null) {
            // Content now draws under the status bar, so the root is pushed down by its height.
            rootView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes running loops stop at their next check and skip saving.
        needCancel.set(true);
        // Drops posted UI updates so none reach views after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        // 关闭线程池 + 回收所有Bitmap
        if (joinExecutor != null) {
            // Interrupts the worker; the interrupt check in doJoinAndSave then skips the save.
            joinExecutor.shutdownNow();
        }
        // A stopping join still holds the bitmaps; they are recycled once it lets go.
        new Thread(this::recycleAllBitmaps).start();
    }
}
