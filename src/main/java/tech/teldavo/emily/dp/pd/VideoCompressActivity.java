/*
 * Lets the user pick a video, reads its size on a worker thread and re-encodes it with Media3
 * Transformer to H.264 video and AAC audio at a fixed video bitrate. Clips whose shorter side is
 * above 1080 px are scaled down, and clips below 720 px are skipped. startCompress sets
 * isExportRunning and starts compressVideo on a new thread, which posts the Transformer setup back
 * to the main thread through mainHandler. The listener callbacks, the 300 ms progress poll and
 * stopCompress all work through currentTransformer and isExportRunning, and resetExportUI clears
 * the flag and restores the buttons. onCreate also makes the system bars transparent and picks
 * light or dark bar icons from the root background.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VideoCompressActivity extends AppCompatActivity {


    private static final String TAG = "VideoCompress";
    
    // 阈值设定
    private static final int LIMIT_1080P = 1080; 
    /**
     * Both limits are compared with the shorter side after rotation, so portrait and landscape
     * clips are judged alike: a short side under 720 is skipped, 720 to 1080 inclusive keeps its
     * size, and anything above 1080 is scaled to 1080.
     */
    private static final int LIMIT_720P = 720;   
    /**
     * Bits per second handed to VideoEncoderSettings, so 3,072,000 means 3072 kbit/s, requested
     * for every export whatever its resolution.
     */
    private static final int TARGET_BIT_RATE = 3072000; // 目标视频码率

    private TextView tvStatus; 
    private ProgressBar progressBar; 
    private TextView tvTip; // 提示 TextView
    private Button btnStartCompress, btnStopCompress; // 开始 / 结束压缩按钮
    /**
     * String form of the chooser result; it stays null until onActivityResult accepts a pick, and
     * startCompress refuses to run while it is empty.
     */
    private String sourceUri; 
    /**
     * True from the moment startCompress accepts a request until resetExportUI clears it; it
     * blocks a second export, decides what stopCompress does and keeps the progress poll alive.
     */
    private boolean isExportRunning = false;
    /**
     * The worker thread posts its UI changes and the Transformer setup here, and the progress poll
     * reschedules itself here, so onDestroy can drop all of them at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 持有 Transformer 实例引用，便于进度查询与手动终止
    private Transformer currentTransformer = null; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_compress);

        // --- 绑定 activity_video_compress.xml 中的控件 ---
        tvStatus = findViewById(R.id.tv_status); 
        progressBar = findViewById(R.id.progress_bar); 
        ImageView backIcon = findViewById(R.id.about_back);
        tvTip = findViewById(R.id.tv_tip);
        btnStartCompress = findViewById(R.id.btn_start_compress); // 绑定开始压缩按钮
        btnStopCompress = findViewById(R.id.btn_stop_compress);   // 绑定结束压缩按钮
        
        // The back icon may be missing from the layout, so the click handler is attached only when
        // findViewById finds it.
        if (backIcon != null) {
            backIcon.setOnClickListener(v -> finish());
        }

        // Runs after setContentView because initStatusBar looks up the root view to read its
        // background colour and pad it.
        initStatusBar();
    }

    /**
     * xml 配置：android:onClick="selectVideo"
     */
    public void selectVideo(View view) {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for a video that can be opened as a
        // stream; the choice comes back in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 1001 must match the check in onActivityResult, or the pick is ignored.
        startActivityForResult(intent, 1001);
    }

    /**
     * 结束压缩处理逻辑，响应终止按钮点击
     */
    public void stopCompress(View view) {
        // A cancel is sent only when an export is flagged and a Transformer has been built; the
        // flag is set before the worker builds the Transformer.
        if (isExportRunning && currentTransformer != null) {
            currentTransformer.cancel();
            // The status text is set after the reset so it replaces the progress text; the poll
            // ends on its next tick because the flag is now false.
            resetExportUI();
            tvStatus.setText("已手动停止压缩");
            Toast.makeText(this, "压缩任务已终止", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "当前无正在执行的压缩任务", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开始压缩处理逻辑，响应开始按钮点击
     */
    public void startCompress(View view) {
        if (TextUtils.isEmpty(sourceUri)) {
            Toast.makeText(this, "请先选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocks a second export while one is flagged as running. The flag is set here, on the
        // main thread, so a second tap before the worker starts is refused too.
        if (isExportRunning) {
            Toast.makeText(this, "正在压缩中，请勿重复操作", Toast.LENGTH_SHORT).show();
            return;
        }
        isExportRunning = true;
        // Metadata reading runs off the main thread; compressVideo posts back for every view
        // change and for the Transformer work.
        new Thread(this::compressVideo).start();
    }

    // 统一 UI 还原逻辑
    private void resetExportUI() {
        // The flag is cleared at once on the caller's thread, while the button swap and the
        // progress reset are posted to the main looper.
        isExportRunning = false;
        mainHandler.post(() -> {
            btnStartCompress.setVisibility(View.VISIBLE);
            btnStopCompress.setVisibility(View.GONE);
            progressBar.setProgress(0);
        });
    }

    private void compressVideo() {
        // Made before the try so that a failed read releases it too.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The button swap is posted, so it takes effect only when the main thread runs this
            // block; startCompress has already set isExportRunning.
            runOnUiThread(() -> {
                tvStatus.setText("读取视频信息中...");
                btnStartCompress.setVisibility(View.GONE);
                btnStopCompress.setVisibility(View.VISIBLE);
            });

            Uri inputUri = Uri.parse(sourceUri);
            // Opens the content URI through this activity's context; a URI that cannot be read
            // throws here and ends in the outer catch, which reports a read failure.
            retriever.setDataSource(this, inputUri);

            // extractMetadata returns text; a missing value makes parseInt throw, which also ends
            // in the outer catch.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // A clip turned by 90 or 270 degrees shows its frames upright: width and height swap.
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if ("90".equals(rotation) || "270".equals(rotation)) {
                int turned = width;
                width = height;
                height = turned;
            }
            // Released once the three values are read; the outer catch also calls release, inside
            // its own try, so an early failure still frees it.
            retriever.release();

            // Example: a 1920x1080 clip gives short side 1080 and long side 1920, so it keeps its
            // size; a 1440x2160 portrait clip gives 1440 and 2160 and gets scaled.
            int shortSide = Math.min(width, height);
            int longSide = Math.max(width, height);

            // The export never starts; the posted block restores the buttons and resetExportUI
            // clears the flag.
            if (shortSide < LIMIT_720P) {
                runOnUiThread(() -> {
                    tvStatus.setText("分辨率低于720P，无需处理");
                    resetExportUI();
                });
                return;
            }

            MediaItem mediaItem = MediaItem.fromUri(inputUri);

            List<Effect> videoEffects = new ArrayList<>();

            // For 1440x2160 the long side becomes (2160 / 1440) * 1080 = 1.5 * 1080 = 1620, and
            // the int cast drops any fraction, so the target is 1080x1620.
            if (shortSide > LIMIT_1080P) {
                int targetShortSide = LIMIT_1080P; 
                int targetLongSide = (int) (((double) longSide / shortSide) * targetShortSide);
                int targetWidth, targetHeight;
                // Uses the rotation-corrected size, so a portrait clip keeps 1080 on its width and
                // a landscape clip keeps it on its height.
                if (width < height) {
                    targetWidth = targetShortSide;
                    targetHeight = targetLongSide;
                } else {
                    targetWidth = targetLongSide;
                    targetHeight = targetShortSide;
                }
                // LAYOUT_SCALE_TO_FIT fits each frame into the box without changing its aspect
                // ratio; the box is built from the clip's own ratio, so it is filled up to the
                // truncated pixel.
                videoEffects.add(Presentation.createForWidthAndHeight(targetWidth, targetHeight, Presentation.LAYOUT_SCALE_TO_FIT));
                Log.d(TAG, "检测到超高清流，分辨率强制裁剪: " + width + "x" + height + " -> " + targetWidth + "x" + targetHeight);
            } else {
                // No Presentation effect is added, so the frames keep their size and only the
                // encoder bitrate changes.
                Log.d(TAG, "视频处于720P-1080P区间，分辨率保持，仅限制目标码率");
            }

            // Effects 构造函数需要音频处理器与视频特效两个参数
            Effects combinedEffects = new Effects(
                ImmutableList.of(), // 空的音频处理器
                videoEffects        // 当前的视频特效
            );

            // 构造编辑序列
            List<EditedMediaItem> editedItems = Collections.singletonList(
                new EditedMediaItem.Builder(mediaItem)
                    .setEffects(combinedEffects) 
                    .build()
            );

            // 封装序列对象
            EditedMediaItemSequence singleSequence = 
                new EditedMediaItemSequence.Builder(editedItems).build();

            // 将单序列包裹进渲染 Composition 模型中
            Composition composition = new Composition.Builder(singleSequence).build();

            // 编码配置与编码器工厂
            VideoEncoderSettings videoSettings = new VideoEncoderSettings.Builder()
                    .setBitrate(TARGET_BIT_RATE)
                    .build();

            // The Transformer built later uses this factory, so its video encoder is asked for
            // TARGET_BIT_RATE.
            DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(this)
                    .setRequestedVideoEncoderSettings(videoSettings)
                    .build();

            // 输出到系统公共 DCIM 目录
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(System.currentTimeMillis());
            String fileName = "DLNA_Compress_" + timeStamp + ".mp4";
            
            // 调用系统 API 获取 DCIM 路径
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // Two folder levels under the public DCIM directory; the success message names the
            // same path.
            File compressDir = new File(dcimDir, "爱享投屏" + File.separator + "视频压缩");
            
            // The mkdirs result is only logged and the export goes ahead either way.
            if (!compressDir.exists()) {
                // 记录 mkdirs() 的返回状态
                boolean isCreated = compressDir.mkdirs();
                Log.d(TAG, "创建自定义多级存储目录状态: " + isCreated + " 路径: " + compressDir.getAbsolutePath());
            }
            // Also captured by the completion listener, which broadcasts this file for the media
            // scan.
            File outputFile = new File(compressDir, fileName);

            // Building and starting the Transformer on the main thread lets its listener and the
            // progress poll touch views directly, with no further posting.
            mainHandler.post(() -> {
                try {
                    // 构建使用 H.264 视频与 AAC 音频编码的 Transformer
                    currentTransformer = new Transformer.Builder(this)
                            .setEncoderFactory(encoderFactory)
                            .setVideoMimeType(MimeTypes.VIDEO_H264)
                            .setAudioMimeType(MimeTypes.AUDIO_AAC)
                            .build();

                    currentTransformer.addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult exportResult) {
                            progressBar.setProgress(100);
                            tvStatus.setText("压缩完成：保存目录：DCIM/爱享投屏/视频压缩/文件夹");
                            Toast.makeText(VideoCompressActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                            resetExportUI(); 
                            
                            // 通知媒体库扫描新文件，使其出现在相册中
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile));
                            sendBroadcast(scanIntent);
                        }

                        @Override
                        public void onError(Composition composition, ExportResult exportResult, ExportException error) {
                            Log.e(TAG, "Media3 压制失败", error);
                            tvStatus.setText("处理失败: " + error.getMessage());
                            resetExportUI(); 
                        }
                    });

                    // start returns without waiting for the export; the result arrives in
                    // onCompleted or onError, and progress is read by queryProgress.
                    currentTransformer.start(composition, outputFile.getAbsolutePath());
                    tvStatus.setText("正在进行全硬件流式压制...");
                    
                    // 启动进度轮询
                    queryProgress();
                } catch (Exception e) {
                    // Catches failures while building or starting the Transformer, so the flag and
                    // the buttons are reset and no poll is left running.
                    Log.e(TAG, "初始化 Transformer 失败", e);
                    tvStatus.setText("初始化失败");
                    resetExportUI(); 
                }
            });

        } catch (Exception e) {
            // Any failure before the Transformer setup is posted, such as an unreadable URI or a
            // missing width, lands here.
            Log.e(TAG, "视频信息解析失败: ", e);
            try { retriever.release(); } catch (Exception ignored) {}
            runOnUiThread(() -> {
                tvStatus.setText("读取视频源失败");
                resetExportUI(); 
            });
        }
    }

    /**
     * Polls every 300 ms on mainHandler. Each tick reads the state and percentage into a new
     * ProgressHolder, shows the percentage, and schedules the next tick unless the state is
     * PROGRESS_STATE_NOT_STARTED. The chain ends once isExportRunning is false.
     */
    private void queryProgress() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentTransformer != null && isExportRunning) {
                    ProgressHolder progressHolder = new ProgressHolder();
                    // getProgress returns the current state and fills the holder only when a
                    // progress value is available.
                    int state = currentTransformer.getProgress(progressHolder);
                    int progress = progressHolder.progress;
                    
                    progressBar.setProgress(progress);
                    tvStatus.setText("处理进度：" + progress + "%");
                    
                    if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
                        mainHandler.postDelayed(this, 300);
                    }
                }
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser returns a result other than RESULT_OK, so the previous choice, if
        // any, is kept.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                // Kept as a string and parsed back in compressVideo; picking again replaces it.
                sourceUri = data.getData().toString();
                tvStatus.setText("已选中待处理视频");
                tvTip.setText("已选择视频");
                progressBar.setProgress(0);
            }
        }
    }

    // ================= 状态栏沉浸方案 =================

    private int getStatusBarHeight() {
        // Looks up the platform dimension by name; 0 is returned when it is not found, which
        // leaves the root unpadded.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) return getResources().getDimensionPixelSize(resourceId);
        return 0;
    }

    private boolean isLightColor(int color) {
        // Weighted brightness from 0 to 1: white gives 1.0 and counts as light, pure red gives
        // 0.299 and counts as dark, and grey 128 gives about 0.502, just light.
        float brightness = (0.299f * Color.red(color) + 
                            0.587f * Color.green(color) + 
                            0.114f * Color.blue(color)) / 255;
        return brightness >= 0.5f;
    }

    private void initStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 透传顶栏背景为全透明
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // On API 30 and above this lets content draw behind the system bars; older versions get
        // the layout flags in the else branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // 提取当前根布局背景色
        View rootView = findViewById(R.id.about_root);
        // Black is the default when the root is missing or its background is not a plain colour,
        // so it counts as dark and the light-bar flags stay off.
        int bgColor = Color.BLACK;
        if (rootView != null) {
            Drawable background = rootView.getBackground();
            if (background instanceof ColorDrawable) {
                bgColor = ((ColorDrawable) background).getColor();
            }
        }
        boolean isLight = isLightColor(bgColor);

        // 按系统版本切换状态栏与导航栏图标明暗
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                int statusAppearance = isLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0;
                // The second argument masks the change to that one bit, so the navigation bar
                // setting below is left untouched.
                insetsController.setSystemBarsAppearance(statusAppearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                int navAppearance = isLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0;
                insetsController.setSystemBarsAppearance(navAppearance, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            int flags = isLight ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
            // The light navigation bar flag is added only on API 26 and above.
            if (isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // 垫入状态栏高度垫片防侵入
        if (rootView != null) {
            // Content draws behind the transparent status bar, so a top padding of its height
            // keeps the layout below it.
            rootView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel exceptions are ignored so teardown always goes on to clear the handler queue.
        if (currentTransformer != null) {
            try {
                currentTransformer.cancel();
            } catch (Exception ignored) {}
        }
        // A null token removes every pending post on mainHandler, including the progress poll and
        // a Transformer setup that has not run yet.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
