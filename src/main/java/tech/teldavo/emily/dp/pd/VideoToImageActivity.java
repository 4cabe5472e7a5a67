/*
 * Lets the user pick a video and exports frames from it as JPEG images into a DCIM subfolder of
 * the gallery. One extraction thread steps through the video with MediaMetadataRetriever at the
 * chosen frames-per-second rate and hands each decoded Bitmap to a fixed thread pool, whose
 * workers write it through the MediaStore. isStopped, executor and the two saved lists are shared
 * by the UI thread, the extraction thread and the pool workers. When extraction ends, the pool is
 * drained and the saved images are published: on Android Q and later by clearing IS_PENDING on
 * each recorded Uri, and earlier by one media scanner broadcast per file.
 */
package tech.teldavo.emily.dp.pd;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoToImageActivity extends AppCompatActivity {
    private static final String TAG = "VideoToImage";
    /**
     * Request code that onActivityResult matches to recognise the result of selectVideo.
     */
    private static final int REQUEST_VIDEO_SELECT = 1001;

    // 控件
    private TextView tvTip, tvStatus, tvFrameRate, tvQuality;
    private SeekBar seekBarFrameRate, seekBarQuality;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private Button btnStart, btnStop;

    // 核心参数
    private Uri selectedVideoUri;
    /**
     * Frames per second, 1 to 60 (seek bar progress plus one); the extraction thread reads it once
     * to compute the sampling interval.
     */
    private int extractFps = 1;
    /**
     * JPEG quality, 1 to 100, passed to Bitmap.compress by the pool workers.
     */
    private int quality = 100;
    /**
     * Subfolder under DCIM used for direct file writes before Android Q; the Q branch spells the
     * same folder in RELATIVE_PATH.
     */
    private final String targetSubPath = "爱享投屏/视频转图片";
    /**
     * Set by stopExport and cleared by startExport; the extraction loop checks it before each
     * frame, and each pool task checks it again before saving.
     */
    private final AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * A new pool is created for each export, because one that has been shut down cannot accept
     * tasks again.
     */
    private ExecutorService executor;
    /** The running export's extraction thread; it reads isStopped and executor until it ends. */
    private Thread extractThread;
    /**
     * Prefix for output names, giving prefix_N.jpg; it is replaced with a fresh timestamp on each
     * video selection.
     */
    private String videoFileName = "video";

    // 保存图片时记录Uri和文件，用于最后媒体扫描
    private final List<Uri> savedUriList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Files written before Android Q, each of which gets a media scanner broadcast after the run.
     */
    private final List<File> savedFileList = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_to_image);
        initStatusBar();

        tvTip = findViewById(R.id.tv_tip);
        tvStatus = findViewById(R.id.tv_status);
        tvFrameRate = findViewById(R.id.tv_frame_rate);
        seekBarFrameRate = findViewById(R.id.seek_bar_frame_rate);
        tvQuality = findViewById(R.id.tv_quality);
        seekBarQuality = findViewById(R.id.seek_bar_quality);
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        btnStart = findViewById(R.id.btn_start);
        btnStop = findViewById(R.id.btn_stop);
        findViewById(R.id.about_back).setOnClickListener(v -> finish());

        //帧率
        seekBarFrameRate.setMax(59);
        seekBarFrameRate.setProgress(0);
        extractFps = 1;
        tvFrameRate.setText("提取帧率：" + extractFps + " 帧/秒");
        seekBarFrameRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                extractFps = p + 1;
                tvFrameRate.setText("提取帧率：" + extractFps + " 帧/秒");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        //图片质量
        seekBarQuality.setMax(99);
        seekBarQuality.setProgress(99);
        quality = 100;
        tvQuality.setText("图片质量：" + quality);
        seekBarQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                quality = p + 1;
                tvQuality.setText("图片质量：" + quality);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        btnStart.setOnClickListener(v -> {
            if (selectedVideoUri == null) {
                Toast.makeText(this, "请先选择视频", Toast.LENGTH_SHORT).show();
                return;
            }
            startExport();
        });

        btnStop.setOnClickListener(v -> stopExport());
    }

    /**
     * Takes a View so it can serve as a click handler; the chosen video comes back through
     * onActivityResult.
     */
    public void selectVideo(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_VIDEO_SELECT);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks and other request codes leave the previous selection unchanged.
        if (req == REQUEST_VIDEO_SELECT && res == RESULT_OK && data != null) {
            selectedVideoUri = data.getData();
            // The timestamp is precise to the second, so two selections within the same second
            // produce the same file prefix.
            SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
            videoFileName = "Frame_" + stampFormat.format(System.currentTimeMillis());
            tvTip.setText("已选择视频");
            tvStatus.setText("已选择视频，可开始导出");
            Toast.makeText(this, "已选择视频", Toast.LENGTH_SHORT).show();
        }
    }

    private void startExport() {
        // A stopped export's thread may still be decoding a frame; a new export would reset its stop
        // flag and pool, so it starts only once that thread has ended.
        if (extractThread != null && extractThread.isAlive()) {
            Toast.makeText(this, "正在停止上一次导出，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        isStopped.set(false);
        btnStart.setEnabled(false);
        btnStop.setEnabled(true);
        progressBar.setProgress(0);
        tvProgress.setText("0%");
        tvStatus.setText("正在导出...");
        // Emptied so that the publishing step at the end of the run touches only this run's
        // images.
        savedUriList.clear();
        savedFileList.clear();

        // One worker per available core, so JPEG encoding and writing run in parallel while the
        // extraction thread keeps decoding.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        extractThread = new Thread(this::doUltraFastExtract);
        extractThread.start();
    }

    /**
     * shutdownNow interrupts the workers and drops queued tasks. The buttons reset at once, but
     * the extraction thread may still be inside a decode, which is why startExport checks whether
     * it is alive.
     */
    private void stopExport() {
        isStopped.set(true);
        if (executor != null) executor.shutdownNow();
        runOnUiThread(() -> {
            btnStart.setEnabled(true);
            btnStop.setEnabled(false);
            tvStatus.setText("已停止");
            Toast.makeText(this, "已停止", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Runs on extractThread. It decodes frames in time order and queues each one for saving, waits
     * for the pool to drain, then returns to the UI thread to reset the buttons and publish
     * whatever was saved.
     */
    private void doUltraFastExtract() {
        AtomicInteger counter = new AtomicInteger(1);
        AtomicBoolean failed = new AtomicBoolean(false);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(this, selectedVideoUri);
            // The duration metadata is in milliseconds and is multiplied by 1000 to get
            // microseconds; missing metadata makes parseLong throw, which ends up in the failure
            // branch.
            long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            // For example, 30 fps gives 1000000 / 30 = 33333 µs between samples.
            long intervalUs = 1000000L / extractFps;
            // Counts both ends of the range: a 10 s video at 2 fps gives 10000000 / 500000 + 1 =
            // 21 frames.
            long total = (durationUs / intervalUs) + 1;

            for (long timeUs = 0; timeUs <= durationUs && !isStopped.get(); timeUs += intervalUs) {
                // OPTION_CLOSEST decodes the frame nearest to timeUs rather than the nearest sync
                // frame. A null frame is skipped without using a number, so the file numbers stay
                // contiguous.
                Bitmap bmp = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                if (bmp != null) {
                    // Numbers are taken here on the single extraction thread, so they follow video
                    // time even when the saves finish out of order.
                    final int num = counter.getAndIncrement();
                    final String filename = videoFileName + "_" + num + ".jpg";

                    // Once stopExport has shut the pool down, this call throws, and the exception
                    // leaves the loop through the catch below.
                    executor.execute(() -> {
                        // 停止后不保存
                        if (isStopped.get()) {
                            // Recycled here because this task will not save it, and saving is what
                            // would otherwise recycle it.
                            bmp.recycle();
                            return;
                        }
                        saveBitmapToGallery(this, bmp, filename);
                    });

                    // Progress counts frames decoded, not frames saved; for example, frame 7 of 21
                    // gives 700 / 21 = 33%, and the cap stops rounding past 100.
                    int progress = (int) Math.min(100, (num * 100 / total));
                    runOnUiThread(() -> {
                        progressBar.setProgress(progress);
                        tvProgress.setText(progress + "%");
                    });
                }
            }

            // 等待所有任务完成
            executor.shutdown();
            try {
                executor.awaitTermination(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Log.e(TAG, "线程等待终止异常", e);
            }

        } catch (Exception e) {
            Log.e(TAG, "导出任务发生崩溃", e);
            // Suppresses the completion message below.
            failed.set(true);
            // After a stop, a frame refused by the pool that stop shut down is no failure.
            if (!isStopped.get()) runOnUiThread(() -> {
                tvStatus.setText("导出失败");
                Toast.makeText(this, "导出失败", Toast.LENGTH_SHORT).show();
            });
        } finally {
            // Frees the retriever's native resources; any exception is swallowed so that the
            // end-of-run block still runs.
            try { retriever.release(); } catch (Exception ignored) {}
        }

        // This runs after success, failure or stop, so the buttons are always re-enabled and the
        // frames saved so far are published; only a success is reported as complete.
        runOnUiThread(() -> {
            btnStart.setEnabled(true);
            btnStop.setEnabled(false);
            if (!isStopped.get() && !failed.get()) {
                progressBar.setProgress(100);
                tvProgress.setText("100%");
                tvStatus.setText("导出完成！已保存至 DCIM/爱享投屏/视频转图片");
                // The counter starts at 1, so after 21 frames it reads 22 and the count shown is
                // 21: the number of frames queued for saving.
                Toast.makeText(this, "完成！共 " + (counter.get()-1) + " 张", Toast.LENGTH_LONG).show();
            }

            // 导出完成后统一进行媒体扫描
            new Thread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 取消挂起状态
                    ContentValues values = new ContentValues();
                    // Clearing IS_PENDING makes each row visible in the gallery; until then only
                    // this app sees it.
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    for (Uri uri : savedUriList) {
                        try {
                            getContentResolver().update(uri, values, null, null);
                        } catch (Exception ignored) {}
                    }
                } else {
                    // Android 10以下按单文件通知媒体库
                    for (File file : savedFileList) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(file));
                            sendBroadcast(intent);
                        } catch (Exception ignored) {}
                    }
                }
            }).start();
        });
    }

    /**
     * Inserts a MediaStore row and writes the JPEG, preferring the row's Uri stream and falling
     * back to a direct file before Android Q. The bitmap is recycled on every path, so callers
     * must not use it afterwards.
     */
    private void saveBitmapToGallery(Context ctx, Bitmap bmp, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri imageUri = null;
        File saveFile = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/爱享投屏/视频转图片/");
            // Q及以上加IS_PENDING，导出完成后统一取消
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            imageUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File targetDir = new File(dcim, targetSubPath);
            // Creates the whole subfolder chain on first use.
            if (!targetDir.exists()) targetDir.mkdirs();
            saveFile = new File(targetDir, name);
            // DATA points the MediaStore row at the file path written below.
            values.put(MediaStore.Images.Media.DATA, saveFile.getAbsolutePath());
            imageUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        // On Q and later, saveFile is always null, so a failed insert ends here; before Q,
        // saveFile is always set, so a failed insert falls through to the direct file write.
        if (imageUri == null && saveFile == null) {
            bmp.recycle();
            return;
        }

        try {
            if (imageUri != null) {
                try (OutputStream os = ctx.getContentResolver().openOutputStream(imageUri)) {
                    if (os != null) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
                        os.flush();
                        // Q及以上记录Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Recorded only after a successful write, so a failed save is never
                            // un-pended.
                            savedUriList.add(imageUri);
                        }
                    }
                }
            } else {
                try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                }
            }

            // Android10以下记录File，最后统一通知媒体库
            if (saveFile != null) {
                savedFileList.add(saveFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "写入图片流发生异常失败", e);
            // Deletes the inserted row so that no empty entry is left behind after a failed write.
            if (imageUri != null) {
                try { ctx.getContentResolver().delete(imageUri, null, null); } catch (Exception ignored) {}
            }
        } finally {
            bmp.recycle();
        }
    }

    // ===========================
// 【沉浸状态栏兼容】
// ===========================

    // 获取状态栏高度
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // 判断颜色是否为浅色（用来适配黑白文字）
    private boolean isLightColor(int color) {
        // Weighted brightness: white gives 1.0 (light), pure red 255 gives 0.299 (dark), and mid
        // grey 128 gives about 0.502, which just counts as light.
        final float luma = (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255.0f;
        return luma >= 0.5f;
    }

    // 【透明沉浸式状态栏 + 全机型兼容】
    private void initStatusBar() {
        Window window = getWindow();

        // 1. 开启透明导航栏，绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Transparent bars let the root background show through under the system bars.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 2. 适配 Android R+ 窗口布局
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From R onward this lets content draw under the system bars; earlier versions get the
            // same effect from the LAYOUT flags in the else branch.
            window.setDecorFitsSystemWindows(false);
        }

        // 3. 获取当前页面背景颜色，判断浅色/深色
        View rootView = findViewById(R.id.about_root);
        // Falls back to black when the root is missing or its background is not a plain colour,
        // which results in light status icons.
        int bgColor = Color.BLACK;
        if (rootView != null && rootView.getBackground() instanceof ColorDrawable) {
            bgColor = ((ColorDrawable) rootView.getBackground()).getColor();
        }
        boolean lightBg = isLightColor(bgColor);

        // 4. 适配黑白状态栏文字图标（亮态/暗态）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The second argument is a mask, so only the light-status flag is changed; passing
                // 0 clears it.
                controller.setSystemBarsAppearance(
                        lightBg ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
                controller.setSystemBarsAppearance(
                        lightBg ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            // Android 11 以下
            int flag = 0;
            if (lightBg) {
                // 浅色背景 → 深色文字
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // The light navigation bar flag exists only from Android O.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                // 深色背景 → 白色文字
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            window.getDecorView().setSystemUiVisibility(flag);
        }

        // 5. 给根布局添加顶部状态栏高度 padding
        if (rootView != null) {
            // The top padding offsets content drawn under the status bar; the left, right and
            // bottom padding are set to 0.
            rootView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }
}
