/*
 * Downloads a video from a pasted URL on a background thread and saves it as an MP4 in a fixed
 * subfolder of the public DCIM gallery. The URL text picks one of three paths. A direct file is
 * fetched as parallel byte ranges, or as one plain stream when its length is unknown. An FLV
 * stream is recorded until it ends or is stopped. An HLS playlist is resolved to its
 * highest-bandwidth variant, then downloaded as numbered slices when finished or polled and
 * appended while live. FLV and HLS data is converted with a Media3 Transformer that runs on the
 * main thread while the worker waits on a latch. Volatile flags shared by the main thread, the
 * worker and pool threads carry the stop request, and the paths finish in resetUiState, which lets
 * the next task start.
 */
package tech.teldavo.emily.dp.pd;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VideoDownloaderActivity extends AppCompatActivity {
    private static final String TAG = "VideoDownloader";

    /**
     * Views bound in initViews. Worker and pool threads never set them directly; they reach them
     * through posts to mainHandler.
     */
    private EditText etVideoUrl;
    private TextView tvThreadCount;
    private SeekBar seekBarThread;
    private TextView tvAutoType;
    private TextView tvDownloadStatus;
    private ProgressBar downloadProgress;
    private TextView tvDownloadPercent;
    private TextView tvSpeed;
    private TextView tvFileSize;
    private Button btnStartDownload;
    private Button btnStopDownload;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the storage request made in
     * checkPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 1002;

    /**
     * Replaced for each task in startDownloadTask. Whether it has terminated is part of the start
     * guard, and onDestroy calls shutdownNow on it to interrupt a worker still running.
     */
    private ExecutorService downloadExecutor;
    /**
     * The main stop signal. Set by startDownloadTask and cleared by stopDownloadTask, onDestroy
     * and resetUiState. The read and copy loops test it between buffers, so a stop takes effect at
     * the next buffer boundary rather than in the middle of a blocking read.
     */
    private volatile boolean isDownloading = false;
    /**
     * Set when an HLS media playlist has no ENDLIST tag. While it is true, downloadTsSlice
     * finishes reading a slice even after a stop, the speed ticker keeps rescheduling itself, and
     * a stop keeps and converts what was recorded instead of discarding it.
     */
    private volatile boolean isLiveStream = false;
    /**
     * Set in onDestroy and cleared again by startDownloadTask. Posted UI updates check it before
     * touching views, and the conversion steps check it to give up instead of saving.
     */
    private volatile boolean activityDestroyed = false;
    private volatile boolean abandonTask = false;
    private volatile boolean savingPhase = false;
    /**
     * Set by each handler when it starts. Together with isLiveStream it tells stopDownloadTask and
     * onDestroy whether a stop should keep the recording for conversion.
     */
    private volatile boolean currentTaskIsFlv = false;
    /**
     * True from a task's start until its resetUiState. A stopped task's threads may still be
     * reading, converting or saving, and they share the flags above, so no new task starts before
     * then, nor before the stopped task's worker has ended.
     */
    private volatile boolean taskRunning = false;

    /**
     * Used by the direct-file path, clamped there to 1–16, and by the HLS slice pool. The seek bar
     * listener never lets it fall below 1.
     */
    private int threadCount = 4;
    /**
     * Baseline for the speed ticker: the byte count and time at the previous tick.
     * startSpeedTicker resets both.
     */
    private long lastDownloadedBytes = 0;
    private long lastProgressTime = 0;
    /**
     * Total size for the "downloaded / total" text. Zero means unknown, and the ticker then shows
     * only the downloaded amount.
     */
    private long totalFileLengthForUi = 0;
    /**
     * The one self-reposting ticker. startSpeedTicker replaces it, and stopSpeedTicker removes it
     * by identity, so only the most recent ticker can be cancelled.
     */
    private Runnable speedTicker;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Live recording counters, reset for each task and updated only by downloadLiveM3U8.
     */
    private final AtomicLong liveRecordedSeconds = new AtomicLong(0);
    private final AtomicInteger liveSliceCount = new AtomicInteger(0);

    /**
     * Key and IV for finished HLS playlists, cleared for each task. Live recording keeps its own
     * locals, so a key change during a recording leaves these untouched.
     */
    private volatile byte[] aesKeyBytes;
    private volatile byte[] aesIvBytes;

    /**
     * The export in progress, if any. stopDownloadTask cancels it on the main thread for tasks
     * that do not keep their recording, and mergeSingleTsToMp4 clears it only while it still holds
     * that method's own instance.
     */
    private volatile Transformer currentTransformer;

    /**
     * Result of one parseM3U8 pass. targetDuration stays at 6 seconds when the tag is missing or
     * unparsable. subPlaylists holds pairs of {absolute URI, bandwidth as text}, and tsUrls is
     * filled only while no variant tag has been seen.
     */
    private static class M3U8Info {
        boolean isMaster;
        boolean isEncrypted;
        boolean hasEndList;
        int targetDuration = 6;
        long mediaSequence;
        String keyUrl;
        String ivHex;
        List<String> tsUrls = new ArrayList<>();
        List<String[]> subPlaylists = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar setup runs after setContentView because it looks up the root view to read its
        // background and pad it. The permission request matters only below Android 10.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_downloader);

        initStatusBar();
        initViews();
        initListeners();
        checkPermissions();
    }

    private void initViews() {
        etVideoUrl = findViewById(R.id.et_video_url);
        tvThreadCount = findViewById(R.id.tv_thread_count);
        seekBarThread = findViewById(R.id.seek_bar_thread);
        tvAutoType = findViewById(R.id.tv_auto_type);
        tvDownloadStatus = findViewById(R.id.tv_download_status);
        downloadProgress = findViewById(R.id.download_progress);
        tvDownloadPercent = findViewById(R.id.tv_download_percent);
        tvSpeed = findViewById(R.id.tv_speed);
        tvFileSize = findViewById(R.id.tv_file_size);
        btnStartDownload = findViewById(R.id.btn_start_download);
        btnStopDownload = findViewById(R.id.btn_stop_download);

        // The bar allows 0–16, but the listener pushes 0 back to 1, so the usable range is 1–16
        // threads. The starting value matches the default of threadCount.
        seekBarThread.setMax(16);
        seekBarThread.setProgress(4);
        tvThreadCount.setText("下载线程：4 线程");
        btnStopDownload.setEnabled(false);
    }

    private void initListeners() {
        etVideoUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only labels the link. startDownloadTask repeats the same substring tests in the
                // same order, so a URL holding both ".m3u8" and ".mp4" is labelled and handled as
                // HLS. A link labelled unknown is still sent to the direct-file path.
                String url = s.toString().trim();
                if (url.isEmpty()) {
                    tvAutoType.setText("链接类型：等待识别");
                    tvAutoType.setTextColor(0xFF007AFF);
                    return;
                }

                String lower = url.toLowerCase(Locale.ROOT);
                if (lower.contains(".m3u8")) {
                    tvAutoType.setText("链接类型：M3U8 流媒体");
                    tvAutoType.setTextColor(0xFF10B981);
                } else if (lower.contains(".flv")) {
                    tvAutoType.setText("链接类型：FLV 流媒体");
                    tvAutoType.setTextColor(0xFF8B5CF6);
                } else if (lower.contains(".mp4")) {
                    tvAutoType.setText("链接类型：MP4 直连");
                    tvAutoType.setTextColor(0xFF3B82F6);
                } else {
                    tvAutoType.setText("链接类型：未知格式");
                    tvAutoType.setTextColor(0xFFF59E0B);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        seekBarThread.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress(1) fires this listener again with 1. progress is also forced
                // locally, so this call never stores 0 in threadCount.
                if (progress < 1) {
                    seekBar.setProgress(1);
                    progress = 1;
                }
                threadCount = progress;
                tvThreadCount.setText(String.format(Locale.getDefault(), "下载线程：%d 线程", threadCount));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The back view may be absent from the layout, hence the null check.
        View downloadBack = findViewById(R.id.download_back);
        if (downloadBack != null) {
            downloadBack.setOnClickListener(v -> finish());
        }

        btnStartDownload.setOnClickListener(v -> {
            String url = etVideoUrl.getText().toString().trim();
            // An empty field never starts a task; the guard inside startDownloadTask is not
            // reached.
            if (url.isEmpty()) {
                Toast.makeText(this, "请先粘贴视频链接", Toast.LENGTH_SHORT).show();
                return;
            }
            startDownloadTask(url);
        });

        btnStopDownload.setOnClickListener(v -> stopDownloadTask("用户手动停止"));
    }

    /**
     * Runs on the main thread from the start button. A start is rejected while either run flag is
     * set or the previous executor has not terminated, and the per-task state below is reset only
     * after the guard passes.
     */
    private synchronized void startDownloadTask(String url) {
        if (isDownloading || taskRunning || (downloadExecutor != null && !downloadExecutor.isTerminated())) {
            Toast.makeText(this, "任务正在进行中", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both flags are set before the worker exists, so a stop pressed at once already sees
        // isDownloading as true.
        isDownloading = true;
        taskRunning = true;
        isLiveStream = false;
        activityDestroyed = false;
        abandonTask = false;
        savingPhase = false;
        currentTaskIsFlv = false;

        btnStartDownload.setEnabled(false);
        btnStopDownload.setEnabled(true);
        downloadProgress.setProgress(0);
        tvDownloadPercent.setText("0%");
        tvDownloadStatus.setText("正在分析链接中...");
        tvSpeed.setText("速度: 0 KB/s");
        tvFileSize.setText("大小: 计算中...");
        aesKeyBytes = null;
        aesIvBytes = null;
        totalFileLengthForUi = 0;
        liveRecordedSeconds.set(0);
        liveSliceCount.set(0);
        currentTransformer = null;

        // Each task gets a new single-thread executor, shut down once its one task is queued, so its
        // thread ends with the task. onDestroy interrupts a task still running.
        downloadExecutor = Executors.newSingleThreadExecutor();
        downloadExecutor.execute(() -> {
            try {
                // All temporary files live under the app's external cache. Each handler removes
                // its own files when it finishes.
                File cacheDir = new File(getExternalCacheDir(), "DownloadCache");
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    throw new Exception("无法创建下载缓存目录");
                }

                // Anything that is neither HLS nor FLV by substring is treated as a direct file,
                // including links with no extension.
                String lower = url.toLowerCase(Locale.ROOT);
                if (lower.contains(".m3u8")) {
                    handleM3U8Download(url, cacheDir);
                } else if (lower.contains(".flv")) {
                    handleFlvDownload(url, cacheDir);
                } else {
                    handleMp4Download(url, cacheDir);
                }
            } catch (Exception e) {
                Log.e(TAG, "下载任务失败", e);
                updateStatusOnMain("下载失败：" + e.getMessage());
                resetUiState();
            }
        });
        downloadExecutor.shutdown();
    }

    /**
     * Does nothing when no download is running. For live HLS or FLV only isDownloading is cleared,
     * so the worker leaves its loop and still converts and saves what it has. For other tasks the
     * running export is cancelled as well. The method returns at once and does not wait for the
     * worker.
     */
    private void stopDownloadTask(String reason) {
        if (!isDownloading) return;

        boolean keepRecorded = isLiveStream || currentTaskIsFlv;

        isDownloading = false;
        if (!keepRecorded) {
            abandonTask = true;
        }

        stopSpeedTicker();

        mainHandler.post(() -> {
            if (activityDestroyed) return;
            btnStopDownload.setEnabled(false);
            btnStartDownload.setEnabled(true);
            tvSpeed.setText("速度: 0 KB/s");
            tvDownloadStatus.setText(keepRecorded ? "已停止，正在保存已下载部分..." : "已停止");
        });

        if (!keepRecorded) {
            // Read once into a local, so the posted cancel targets the export running now even if
            // the field changes before the post runs.
            Transformer transformer = currentTransformer;
            if (transformer != null) {
                mainHandler.post(() -> {
                    try {
                        transformer.cancel();
                        Log.i(TAG, "已请求取消当前转码任务");
                    } catch (Exception e) {
                        Log.w(TAG, "取消转码任务失败", e);
                    }
                });
            }
        }

        Log.i(TAG, "用户请求停止任务：" + reason + "，keepRecorded=" + keepRecorded);
    }

    /**
     * The first request only reads the status and Content-Length and then disconnects. A length of
     * zero or less means unknown and falls back to a single stream; otherwise the file is split
     * into byte ranges fetched in parallel into one preallocated file. The worker returns right
     * after queueing the ranges, and the pool thread that finishes last checks the result, saves
     * it and resets the UI.
     */
    private void handleMp4Download(String url, File cacheDir) throws Exception {
        currentTaskIsFlv = false;
        updateStatusOnMain("正在连接服务器...");

        URL fileUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);

        int responseCode;
        try {
            responseCode = connection.getResponseCode();
            // getContentLengthLong returns -1 when the server sends no length, which selects the
            // streaming fallback below.
            totalFileLengthForUi = connection.getContentLengthLong();
        } finally {
            connection.disconnect();
        }

        // The status is checked after disconnecting; it was read while the connection was still
        // open.
        if (responseCode != 200 && responseCode != 206) {
            throw new Exception("服务器响应异常，代码：" + responseCode);
        }

        final long totalFileLength = totalFileLengthForUi;
        if (totalFileLength <= 0) {
            downloadMp4Streaming(fileUrl, cacheDir);
            return;
        }

        mainHandler.post(() -> tvFileSize.setText(
                String.format(Locale.getDefault(), "大小: %.2f MB", totalFileLength / 1024.0 / 1024.0)));

        String fileName = "mp4_" + System.currentTimeMillis() + ".mp4";
        File saveFile = new File(cacheDir, fileName);

        // The file is sized up front so each part thread can seek to its own offset in one shared
        // file and write its range independently.
        try (RandomAccessFile raf = new RandomAccessFile(saveFile, "rw")) {
            raf.setLength(totalFileLength);
        }

        // Thread count clamped to 1–16, whatever the seek bar holds.
        int effectiveThreadCount = Math.max(1, Math.min(threadCount, 16));
        // Ceiling division, so the parts cover every byte. Example: 10 bytes over 4 threads gives
        // partSize 3 and ranges 0–2, 3–5, 6–8 and 9–9.
        long partSize = (totalFileLength + effectiveThreadCount - 1L) / effectiveThreadCount;

        AtomicLong downloadedTotal = new AtomicLong(0);
        AtomicInteger completedThreads = new AtomicInteger(0);
        AtomicInteger failedThreads = new AtomicInteger(0);
        ExecutorService threadPool = Executors.newFixedThreadPool(effectiveThreadCount);

        startSpeedTicker(downloadedTotal);
        updateStatusOnMain("开始多线程下载...");

        for (int i = 0; i < effectiveThreadCount; i++) {
            final int threadIndex = i;
            long start = threadIndex * partSize;
            // The last range is cut at the file end. A range that would start at or past the end
            // is not queued and is counted as completed here. Example: 5 bytes over 4 threads
            // gives partSize 2, ranges 0–1, 2–3 and 4–4, and a fourth range starting at 6 that is
            // skipped.
            long end = Math.min(totalFileLength - 1, start + partSize - 1);
            if (start >= totalFileLength) {
                completedThreads.incrementAndGet();
                continue;
            }

            threadPool.execute(() -> {
                HttpURLConnection partConnection = null;
                // Each part thread opens its own RandomAccessFile, so its seek position is
                // independent of the others. A stop before the thread starts skips the request,
                // and the finally still counts the thread as completed.
                try (RandomAccessFile partFile = new RandomAccessFile(saveFile, "rw")) {
                    if (!isDownloading) return;

                    partConnection = (HttpURLConnection) fileUrl.openConnection();
                    partConnection.setConnectTimeout(10000);
                    partConnection.setReadTimeout(20000);
                    // HTTP ranges are inclusive at both ends, matching how start and end are
                    // computed above.
                    partConnection.setRequestProperty("Range", "bytes=" + start + "-" + end);

                    int partCode = partConnection.getResponseCode();
                    // A plain 200 is accepted only when there is a single part, because then the
                    // full body is exactly the one range wanted.
                    if (partCode != 206 && !(effectiveThreadCount == 1 && partCode == 200)) {
                        throw new Exception("服务器不支持分段下载，HTTP " + partCode);
                    }

                    partFile.seek(start);

                    try (InputStream input = partConnection.getInputStream()) {
                        byte[] buffer = new byte[32 * 1024];
                        int length;
                        // Each read is capped at the bytes left in this range, so a server that
                        // sends more than was asked cannot write into the next part.
                        long remaining = end - start + 1;
                        while (isDownloading && remaining > 0 &&
                                (length = input.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                            partFile.write(buffer, 0, length);
                            remaining -= length;
                            downloadedTotal.addAndGet(length);
                        }
                        // A short body counts as a failure only when no stop was requested; a
                        // stopped thread leaves its range partly filled, and the stop branch below
                        // handles that.
                        if (isDownloading && remaining > 0) {
                            throw new Exception("分段下载不完整");
                        }
                    }
                } catch (Exception e) {
                    // A failure is counted here, and the finally still increments the completion
                    // count, so the finishing step runs whether parts fail or not.
                    failedThreads.incrementAndGet();
                    Log.e(TAG, "MP4 下载线程 " + threadIndex + " 失败", e);
                } finally {
                    if (partConnection != null) partConnection.disconnect();
                    // The thread whose increment reaches the part count runs the finishing step
                    // exactly once. It checks for a stop first, then for failed parts or a wrong
                    // size, and only then copies the file to the gallery and deletes the cache
                    // copy.
                    if (completedThreads.incrementAndGet() == effectiveThreadCount) {
                        threadPool.shutdown();
                        stopSpeedTicker();
                        if (!isDownloading) {
                            updateStatusOnMain("下载已停止");
                            resetUiState();
                            return;
                        }
                        if (failedThreads.get() > 0 || saveFile.length() != totalFileLength) {
                            updateStatusOnMain("下载失败：部分数据未完整下载");
                            saveFile.delete();
                            resetUiState();
                            return;
                        }

                        boolean saved = saveVideoToPublicDCIM(this, saveFile, fileName);
                        saveFile.delete();
                        updateStatusOnMain(saved ? "下载成功！已保存至手机相册(DCIM)" : "下载完成，但转存至相册失败");
                        resetUiState();
                    }
                }
            });
        }

        // The pool is shut down right after queueing so its threads end once their parts are done.
        // The finishing thread calls shutdown again, and a second shutdown has no further effect.
        threadPool.shutdown();
    }

    /**
     * Used when the server gives no length: one connection, copied until end of stream or a stop.
     * The outer finally stops the ticker, removes the cache file and resets the UI on every exit,
     * including a stop and an exception, which then still propagates to the handler in
     * startDownloadTask.
     */
    private void downloadMp4Streaming(URL fileUrl, File cacheDir) throws Exception {
        currentTaskIsFlv = false;
        File saveFile = new File(cacheDir, "mp4_" + System.currentTimeMillis() + ".mp4");
        AtomicLong downloadedTotal = new AtomicLong(0);
        startSpeedTicker(downloadedTotal);

        try {
            HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(saveFile)) {
                byte[] buffer = new byte[32 * 1024];
                int length;
                while (isDownloading && (length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                    downloadedTotal.addAndGet(length);
                }
                output.flush();
            } finally {
                connection.disconnect();
            }
            // A stop leaves a partial file that is never saved. Unlike FLV, a partial direct
            // download is thrown away.
            if (!isDownloading) {
                updateStatusOnMain("下载已停止");
                return;
            }
            if (!saveFile.exists() || saveFile.length() == 0) {
                throw new Exception("没有下载到有效数据");
            }
            // The gallery entry gets a fresh timestamp name, independent of the cache file name.
            String fileName = "mp4_" + System.currentTimeMillis() + ".mp4";
            boolean saved = saveVideoToPublicDCIM(this, saveFile, fileName);
            updateStatusOnMain(saved ? "下载成功！已保存至手机相册(DCIM)" : "转存相册失败");
        } finally {
            stopSpeedTicker();
            if (saveFile.exists()) saveFile.delete();
            resetUiState();
        }
    }

    /**
     * The first connection decides the mode: a positive Content-Length means a finite file
     * downloaded once, and no length means a live stream recorded by reconnecting. Both modes
     * write one temporary FLV. If it reaches 1024 bytes it is converted to MP4 and saved even
     * after a user stop, which is why currentTaskIsFlv makes a stop keep the recording.
     */
    private void handleFlvDownload(String url, File cacheDir) throws Exception {
        currentTaskIsFlv = true;
        updateStatusOnMain("正在连接 FLV 流...");

        File tempFlvFile = new File(cacheDir, "flv_" + System.currentTimeMillis() + ".flv");
        AtomicLong downloadedTotal = new AtomicLong(0);
        // The ticker starts before the probe, so its size text shows downloaded bytes from the
        // first chunk on.
        startSpeedTicker(downloadedTotal);

        boolean isLive;
        // The probe is a GET whose body is never read. It is disconnected as soon as its status
        // and length are known, and the download opens a new connection.
        HttpURLConnection headConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            headConnection.setConnectTimeout(10000);
            headConnection.setReadTimeout(30000);
            headConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
            headConnection.setRequestProperty("Accept", "*/*");

            int flvCode = headConnection.getResponseCode();
            if (flvCode < 200 || flvCode >= 300) {
                throw new Exception("FLV 服务器响应异常：" + flvCode);
            }

            long flvLength = headConnection.getContentLengthLong();
            // The known length also feeds totalFileLengthForUi, so the ticker shows progress
            // against the total; a live stream leaves it at 0 and shows only the downloaded
            // amount.
            if (flvLength > 0) {
                totalFileLengthForUi = flvLength;
                mainHandler.post(() -> {
                    if (!activityDestroyed) {
                        tvFileSize.setText(String.format(Locale.getDefault(), "大小: %.2f MB", flvLength / 1024.0 / 1024.0));
                    }
                });
                isLive = false;
            } else {
                totalFileLengthForUi = 0;
                mainHandler.post(() -> {
                    if (!activityDestroyed) {
                        tvFileSize.setText("大小: 直播流/未知");
                    }
                });
                isLive = true;
            }
        } finally {
            headConnection.disconnect();
        }

        updateStatusOnMain("开始下载 FLV 数据...");

        if (!isLive) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                connection.setRequestProperty("Accept", "*/*");

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(tempFlvFile)) {
                    byte[] buffer = new byte[64 * 1024];
                    int length;
                    while (isDownloading && (length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                        downloadedTotal.addAndGet(length);
                    }
                    output.flush();
                    // sync forces the bytes to storage before the converter opens the file.
                    output.getFD().sync();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // The ticker stops here for the finite path; the live path stops it after its
                // loop.
                stopSpeedTicker();
            }
        } else {
            // retryCount counts failed connections in a row. Any connection that ends without an
            // exception resets it, so the 100-attempt limit applies only to back-to-back failures.
            int retryCount = 0;
            final int maxRetryCount = 100;

            // Live stream: reconnect and append until stopped, too many failures or no data for 10 s
            while (isDownloading && retryCount < maxRetryCount) {
                // Reset for each connection, so the 10-second gap is measured from this attempt's
                // start or from its last received chunk. Example: a read that blocks until the
                // 30-second read timeout throws, and the gap is then over 10 s, so the recording
                // ends.
                long lastDataTime = System.currentTimeMillis();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                    connection.setRequestProperty("Accept", "*/*");

                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new Exception("FLV 重连响应异常：" + code);
                    }

                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(tempFlvFile, true)) {
                        byte[] buffer = new byte[64 * 1024];
                        int length;

                        while (isDownloading && (length = input.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                            downloadedTotal.addAndGet(length);
                            lastDataTime = System.currentTimeMillis();
                        }

                        output.flush();
                        output.getFD().sync();
                    }

                    retryCount = 0;
                } catch (Exception e) {
                    retryCount++;
                    Log.w(TAG, "FLV 直播流断开，准备重连，第 " + retryCount + " 次", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                if (!isDownloading) {
                    break;
                }
                if (System.currentTimeMillis() - lastDataTime > 10000) {
                    Log.i(TAG, "FLV 直播流长时间无数据，结束录制");
                    break;
                }
                // A one-second pause before each reconnect, whether the last connection ended
                // normally or failed.
                sleepQuietly(1000L);
            }

            stopSpeedTicker();
        }

        // 1024 bytes is the least treated as worth converting; anything smaller is deleted and
        // reported without conversion.
        boolean hasData = tempFlvFile.exists() && tempFlvFile.length() >= 1024;
        // Read once before conversion. A stop at any earlier point selects the "partial" wording
        // in the status and toast messages.
        boolean stoppedByUser = !isDownloading;

        if (!hasData) {
            if (tempFlvFile.exists()) {
                tempFlvFile.delete();
            }
            updateStatusOnMain(stoppedByUser ? "任务已停止，没有足够的数据可转换" : "下载失败：没有获取到有效 FLV 数据");
            resetUiState();
            return;
        }

        updateStatusOnMain(stoppedByUser ? "下载已停止，正在转换已下载的部分..." : "FLV 下载完成，正在转换为 MP4...");
        updateProgressOnMain("正在转码 MP4...", 0);

        String outputFileName = "flv_" + System.currentTimeMillis() + ".mp4";
        File tempMp4File = new File(cacheDir, outputFileName);

        try {
            if (activityDestroyed) {
                throw new Exception("页面已关闭，任务取消");
            }

            // Waits for the export's completion or error callback, as the HLS path does; judged by
            // the file size alone, a still-growing MP4 could pass as finished.
            mergeSingleTsToMp4(tempFlvFile, tempMp4File, null);

            // After the export reports completion, the file is also polled until two reads 500 ms
            // apart give the same length, for up to 3 minutes. A null result ends the task without
            // saving and without an exception; the finally still resets the UI.
            File realMp4 = waitForFlvMp4Ready(tempMp4File, 180000);
            if (realMp4 == null) {
                updateStatusOnMain("转码未完成，已停止");
                showToastOnMain("转码未完成，请重试");
                return;
            }
            if (activityDestroyed) {
                throw new Exception("页面已关闭，任务取消");
            }

            updateProgressOnMain("正在保存到相册...", 100);
            updateStatusOnMain("正在保存到系统相册...");

            // The MP4 is saved under its cache file name, which already carries a timestamp.
            boolean saved = saveVideoToPublicDCIM(this, realMp4, realMp4.getName());
            if (!saved) {
                throw new Exception("MP4 已生成，但保存到公开相册失败。临时文件位置：" + realMp4.getAbsolutePath());
            }

            if (realMp4.exists() && !realMp4.delete()) {
                Log.w(TAG, "无法删除临时 MP4：" + realMp4.getAbsolutePath());
            }

            updateProgressOnMain("任务完成！100%", 100);
            updateStatusOnMain(stoppedByUser ? "已停止下载，已保存已下载部分到相册" : "下载与转码完成，已保存至 DCIM/爱享投屏/视频下载器");
            showToastOnMain(stoppedByUser ? "已保存已下载部分的视频" : "视频转码完成，已保存到手机相册");
            Log.i(TAG, "FLV 转 MP4 及保存成功");
        } catch (Exception e) {
            Log.e(TAG, "FLV 转码或保存失败", e);
            updateStatusOnMain("任务未完成：" + e.getMessage());
            showToastOnMain("视频处理失败：" + e.getMessage());
            throw e;
        } finally {
            if (tempFlvFile.exists() && !tempFlvFile.delete()) {
                Log.w(TAG, "无法删除 FLV 临时文件：" + tempFlvFile.getAbsolutePath());
            }
            // An MP4 that could not be saved is left in the cache and only logged, so it can be
            // found at the path given in the message.
            if (tempMp4File.exists()) {
                Log.w(TAG, "保留未能保存的临时 MP4：" + tempMp4File.getAbsolutePath());
            }
            resetUiState();
        }
    }

    private void startFlvTranscodeAsync(File sourceFile, File targetFile) throws Exception {
        if (sourceFile == null || !sourceFile.isFile() || sourceFile.length() == 0) {
            throw new Exception("源 FLV 文件不存在或为空");
        }
        File targetParent = targetFile.getParentFile();
        if (targetParent != null && !targetParent.exists() && !targetParent.mkdirs()) {
            throw new Exception("无法创建 MP4 输出目录");
        }
        if (targetFile.exists() && !targetFile.delete()) {
            throw new Exception("无法删除旧的 MP4 文件");
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Exception> errorRef = new AtomicReference<>();

        mainHandler.post(() -> {
            try {
                MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(sourceFile));
                EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(mediaItem).build();

                currentTransformer = new Transformer.Builder(getApplicationContext())
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setMaxDelayBetweenMuxerSamplesMs(60_000_000L)
                        .build();

                currentTransformer.start(editedMediaItem, targetFile.getAbsolutePath());
                Log.i(TAG, "FLV 转码已启动（不等回调）");
            } catch (Exception e) {
                Log.e(TAG, "启动 FLV 转码失败", e);
                errorRef.set(e);
            } finally {
                latch.countDown();
            }
        });

        if (!latch.await(30, TimeUnit.SECONDS)) {
            throw new Exception("转码启动超时");
        }

        Exception startException = errorRef.get();
        if (startException != null) {
            throw startException;
        }
    }

    /**
     * Polls every 500 ms. A file over 1024 bytes counts as ready once its length is unchanged
     * across a 500 ms gap. Returns null on timeout, when the activity is destroyed, or on
     * interrupt, and restores the interrupt flag in that last case.
     */
    private File waitForFlvMp4Ready(File targetFile, long timeoutMs) {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            if (activityDestroyed) return null;
            if (targetFile.exists() && targetFile.length() > 1024) {
                long len1 = targetFile.length();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                long len2 = targetFile.length();
                if (len1 == len2 && len2 > 1024) {
                    Log.i(TAG, "FLV 转码输出就绪，大小=" + len2);
                    return targetFile;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        Log.w(TAG, "等待 FLV 转码输出超时");
        return null;
    }

    /**
     * Recursive on master playlists: it follows the highest-bandwidth variant and parses again, so
     * nested masters are followed too. A master with no variant URIs falls through to the checks
     * below with an empty slice list. A media playlist without ENDLIST goes to live recording; one
     * with ENDLIST is downloaded as a whole.
     */
    private void handleM3U8Download(String url, File cacheDir) throws Exception {
        currentTaskIsFlv = false;
        updateStatusOnMain("正在解析 M3U8 索引文件...");
        M3U8Info info = parseM3U8(url);

        if (info.isMaster && !info.subPlaylists.isEmpty()) {
            String bestVariant = selectBestVariant(info.subPlaylists);
            handleM3U8Download(bestVariant, cacheDir);
            return;
        }

        if (!info.hasEndList) {
            isLiveStream = true;
            updateStatusOnMain("识别为直播流，开始录制...");
            downloadLiveM3U8(url, cacheDir);
            return;
        }

        isLiveStream = false;
        downloadVodM3U8(url, cacheDir, info);
    }

    /**
     * Downloads every listed slice in a pool, writes each to a zero-padded .ts file, retries
     * failed ones once more one by one, then joins what it has into one TS and converts that to
     * MP4. Missing slices are skipped rather than failing the task; only zero usable slices is an
     * error.
     */
    private void downloadVodM3U8(String url, File cacheDir, M3U8Info info) throws Exception {
        // parseM3U8 keeps only the last key tag in the playlist, so that one key is used for all
        // slices.
        if (info.isEncrypted && info.keyUrl != null) {
            updateStatusOnMain("正在获取 AES-128 密钥...");
            aesKeyBytes = fetchAesKey(info.keyUrl);
            // Without an IV attribute, or with one that does not parse, aesIvBytes stays null and
            // downloadTsSlice derives each slice's IV from its sequence number.
            if (info.ivHex != null) {
                aesIvBytes = hexStringToByteArray(info.ivHex);
            }
        }

        int totalSlices = info.tsUrls.size();
        if (totalSlices == 0) {
            throw new Exception("未解析到有效的视频切片");
        }

        File tsCacheDir = new File(cacheDir, "m3u8_" + System.currentTimeMillis());
        // mkdirs returns false when the directory already exists, so isDirectory decides whether
        // this is really a failure.
        if (!tsCacheDir.mkdirs() && !tsCacheDir.isDirectory()) {
            throw new Exception("无法创建 TS 缓存目录");
        }

        updateStatusOnMain("切片就绪，共 " + totalSlices + " 个，开始下载...");
        mainHandler.post(() -> tvFileSize.setText("切片数: " + totalSlices + " 个"));

        AtomicLong downloadedTotal = new AtomicLong(0);
        AtomicInteger completed = new AtomicInteger(0);
        // One entry per slice, each written only by the task for that index. The counts after the
        // pool read it together with a check that the file exists and is not empty.
        boolean[] sliceReady = new boolean[totalSlices];
        File[] sliceFiles = new File[totalSlices];
        for (int i = 0; i < totalSlices; i++) {
            // Names are zero-padded to 8 digits so the name sort in mergeTsFilesToMp4
            // matches slice order. For example, 00000009.ts sorts before 00000010.ts.
            sliceFiles[i] = new File(tsCacheDir, String.format(Locale.US, "%08d.ts", i));
        }

        // Pool size is the thread setting capped by the slice count, and at least 1.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(threadCount, totalSlices)));
        startSpeedTicker(downloadedTotal);

        for (int i = 0; i < totalSlices; i++) {
            final int idx = i;
            pool.execute(() -> {
                File targetFile = sliceFiles[idx];
                boolean success = false;
                try {
                    // Up to four attempts with pauses of 500, 1000 and 1500 ms between them. A
                    // stop ends the attempts early and leaves the slice marked as not ready.
                    for (int attempt = 0; attempt < 4 && isDownloading; attempt++) {
                        // Data goes to a .part file first and is then moved to its .ts name, so a
                        // .ts file appears only once complete. The join step picks up only names
                        // ending in .ts.
                        File tempFile = new File(tsCacheDir, String.format(Locale.US, "%08d.part", idx));
                        try {
                            // The sequence number passed is the playlist's media sequence plus the
                            // index; it is used for the IV when the playlist gives none.
                            byte[] sliceData = downloadTsSlice(info.tsUrls.get(idx), info.isEncrypted, aesKeyBytes, aesIvBytes, info.mediaSequence + idx);
                            if (sliceData == null || sliceData.length == 0) {
                                throw new Exception("切片内容为空");
                            }

                            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                fos.write(sliceData);
                                fos.flush();
                            }

                            if (targetFile.exists() && !targetFile.delete()) {
                                throw new Exception("无法替换旧切片");
                            }
                            // If the rename fails, the data is copied instead and the temporary
                            // file removed.
                            if (!tempFile.renameTo(targetFile)) {
                                copyFile(tempFile, targetFile);
                                tempFile.delete();
                            }
                            if (!targetFile.exists() || targetFile.length() == 0) {
                                throw new Exception("切片文件写入失败");
                            }

                            success = true;
                            downloadedTotal.addAndGet(sliceData.length);
                            Log.d(TAG, "切片 " + idx + " 下载成功，尝试次数 " + (attempt + 1));
                            break;
                        } catch (Exception e) {
                            Log.w(TAG, "切片 " + idx + " 第 " + (attempt + 1) + " 次下载失败", e);
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            if (attempt < 3 && isDownloading) {
                                sleepQuietly((attempt + 1) * 500L);
                            }
                        }
                    }

                    sliceReady[idx] = success;
                    if (!success) {
                        Log.e(TAG, "切片 " + idx + " 首轮重试后仍然失败");
                    }
                } finally {
                    // Progress counts finished tasks, failed or not. Example: 7 of 20 done gives 7
                    // * 100 / 20 = 35%.
                    int finish = completed.incrementAndGet();
                    int percent = finish * 100 / totalSlices;
                    mainHandler.post(() -> {
                        downloadProgress.setProgress(percent);
                        tvDownloadPercent.setText(percent + "%");
                        tvDownloadStatus.setText("正在下载视频切片 (" + finish + "/" + totalSlices + ")");
                    });
                }
            });
        }

        pool.shutdown();
        boolean finishedInTime;
        try {
            // Waits up to 24 hours for the whole pool, not per slice.
            finishedInTime = pool.awaitTermination(24, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            // An interrupt here comes from shutdownNow in onDestroy; pending slice tasks are then
            // interrupted too.
            Thread.currentThread().interrupt();
            pool.shutdownNow();
            stopSpeedTicker();
            throw new Exception("等待切片下载时被中断", e);
        }
        stopSpeedTicker();

        if (!finishedInTime) {
            pool.shutdownNow();
            throw new Exception("切片下载超时");
        }
        // A stop during the pool ends the task without joining or saving anything.
        if (!isDownloading) {
            updateStatusOnMain("下载已停止");
            resetUiState();
            return;
        }

        List<Integer> missingSlices = new ArrayList<>();
        for (int i = 0; i < totalSlices; i++) {
            File sliceFile = sliceFiles[i];
            boolean ready = sliceReady[i] && sliceFile.exists() && sliceFile.length() > 0;
            if (!ready) {
                missingSlices.add(i);
            }
        }

        if (!missingSlices.isEmpty()) {
            updateStatusOnMain("首轮下载结束，正在补下载 " + missingSlices.size() + " 个失败切片...");
            // The second pass runs on this thread, one slice at a time, with up to three tries and
            // pauses of 800 and 1600 ms, writing through a .retry file. A slice that still fails
            // is left out of the join.
            for (int idx : missingSlices) {
                if (!isDownloading) break;
                File sliceFile = sliceFiles[idx];
                boolean ok = false;
                for (int retry = 0; retry < 3 && isDownloading; retry++) {
                    File tempFile = new File(tsCacheDir, String.format(Locale.US, "%08d.retry", idx));
                    try {
                        byte[] sliceData = downloadTsSlice(info.tsUrls.get(idx), info.isEncrypted, aesKeyBytes, aesIvBytes, info.mediaSequence + idx);
                        if (sliceData == null || sliceData.length == 0) {
                            throw new Exception("补下载切片为空");
                        }
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(sliceData);
                            fos.flush();
                        }
                        if (sliceFile.exists() && !sliceFile.delete()) {
                            throw new Exception("无法替换旧切片");
                        }
                        if (!tempFile.renameTo(sliceFile)) {
                            copyFile(tempFile, sliceFile);
                            tempFile.delete();
                        }
                        if (!sliceFile.exists() || sliceFile.length() <= 0) {
                            throw new Exception("补下载文件写入失败");
                        }
                        sliceReady[idx] = true;
                        ok = true;
                        downloadedTotal.addAndGet(sliceData.length);
                        Log.i(TAG, "补下载成功：" + idx + "，尝试次数：" + (retry + 1));
                        break;
                    } catch (Exception e) {
                        Log.w(TAG, "补下载切片 " + idx + " 第 " + (retry + 1) + " 次失败", e);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        if (retry < 2 && isDownloading) {
                            sleepQuietly((retry + 1) * 800L);
                        }
                    }
                }
                if (!ok) {
                    Log.e(TAG, "切片 " + idx + " 补下载后仍然失败，将跳过该切片");
                }
            }
        }

        if (!isDownloading) {
            updateStatusOnMain("下载已停止");
            resetUiState();
            return;
        }

        int successCount = 0;
        int failedCount = 0;
        for (int i = 0; i < totalSlices; i++) {
            File sliceFile = sliceFiles[i];
            boolean ready = sliceReady[i] && sliceFile.exists() && sliceFile.length() > 0;
            if (ready) {
                successCount++;
            } else {
                failedCount++;
            }
        }

        // The slice directory is removed here because the finally that normally clears it has not
        // been entered yet.
        if (successCount == 0) {
            clearCache(tsCacheDir);
            throw new Exception("所有切片均下载失败，没有可合并的视频");
        }

        if (failedCount > 0) {
            updateStatusOnMain("仍有 " + failedCount + " 个切片失败，正在合并已下载的 " + successCount + " 个切片...");
        } else {
            updateStatusOnMain("所有切片下载成功，正在合并 MP4...");
        }

        String outFileName = "m3u8_" + System.currentTimeMillis() + ".mp4";
        File mp4File = new File(cacheDir, outFileName);
        try {
            updateProgressOnMain("正在转码 MP4... 0%", 0);
            // Joins every .ts file in the directory, so a missing slice simply leaves a gap in the
            // output.
            mergeTsFilesToMp4(tsCacheDir, mp4File);

            if (!mp4File.exists() || mp4File.length() == 0) {
                throw new Exception("转换完成但没有生成有效 MP4 文件");
            }

            updateStatusOnMain("正在保存到系统相册...");
            boolean saved = saveVideoToPublicDCIM(this, mp4File, mp4File.getName());
            if (saved) {
                String finalMsg = failedCount == 0 ? "下载成功！已保存至手机相册" : "部分切片缺失，已合并可用内容并保存至相册";
                updateStatusOnMain(finalMsg);
            } else {
                updateStatusOnMain("MP4 已生成，但保存到相册失败");
            }
        } finally {
            // Runs after a successful save as well: the MP4 has been copied to the gallery by
            // then, and the slices are no longer needed.
            if (mp4File.exists()) mp4File.delete();
            clearCache(tsCacheDir);
            resetUiState();
        }
    }

    /**
     * Polls the media playlist and appends each new slice to one growing TS file. Recording ends
     * on a user stop, after 24 hours, at ENDLIST, after repeated list or key failures, after
     * repeated empty lists, or after a long gap without new slices. The file is then converted
     * once, and a user stop still saves what was recorded.
     */
    private void downloadLiveM3U8(String url, File cacheDir) throws Exception {
        String streamUrl = url;
        File liveTsFile = new File(cacheDir, "live_" + System.currentTimeMillis() + ".ts");
        // Slices are keyed by sequence number and URL, so a slice listed again on later polls is
        // fetched once, while a reused URL with a new sequence number is fetched again. The set
        // grows for the whole recording.
        Set<String> downloadedSlices = new HashSet<>();
        // Key state kept local to the recording; the fields used by finished playlists stay
        // untouched.
        byte[] liveAesKey = null;
        byte[] liveAesIv = null;
        String liveKeyUrl = null;
        long recordStartTime = System.currentTimeMillis();
        long lastSliceTime = recordStartTime;
        int emptyRetryCount = 0;
        int fetchFailCount = 0;
        int keyFailCount = 0;
        final int MAX_EMPTY_RETRY = 3;
        final int MAX_FETCH_FAIL = 3;
        String endReason = null;

        AtomicLong downloadedTotal = new AtomicLong(0);
        startSpeedTicker(downloadedTotal);

        try (FileOutputStream fos = new FileOutputStream(liveTsFile, true)) {
            while (isDownloading) {
                long nowCheck = System.currentTimeMillis();
                // Hard limit of 24 hours from the start of recording, checked once per poll.
                if (nowCheck - recordStartTime > 24L * 60 * 60 * 1000L) {
                    endReason = "达到 24 小时录制上限";
                    break;
                }

                M3U8Info live;
                try {
                    live = parseM3U8(streamUrl);
                    fetchFailCount = 0;
                } catch (Exception e) {
                    fetchFailCount++;
                    Log.e(TAG, "直播列表获取失败", e);
                    if (fetchFailCount >= MAX_FETCH_FAIL) {
                        endReason = "连续获取直播列表失败";
                        break;
                    }
                    sleepQuietly(2000);
                    continue;
                }

                // A master on the live URL switches to its best variant and polls again at once,
                // without sleeping.
                if (live.isMaster && !live.subPlaylists.isEmpty()) {
                    streamUrl = selectBestVariant(live.subPlaylists);
                    fetchFailCount = 0;
                    continue;
                }

                // Polls at half the target duration, kept within 1–10 s. Example: a target of 6 s
                // gives 3000 ms, 30 s gives 15000 capped to 10000, and 1 s gives 500 raised to
                // 1000.
                long pollInterval = Math.max(1000, Math.min(10000, live.targetDuration * 500));

                // The key is fetched only when its URI differs from the last one fetched, so a
                // rotated key is picked up on the next poll that lists it.
                if (live.isEncrypted && live.keyUrl != null && !live.keyUrl.equals(liveKeyUrl)) {
                    try {
                        liveAesKey = fetchAesKey(live.keyUrl);
                    } catch (Exception e) {
                        // Like a failed list fetch: the list is polled again, and after the same
                        // number of failures in a row the recording ends and what it holds is kept.
                        keyFailCount++;
                        Log.e(TAG, "直播密钥获取失败", e);
                        if (keyFailCount >= MAX_FETCH_FAIL) {
                            endReason = "连续获取直播密钥失败";
                            break;
                        }
                        sleepQuietly(2000);
                        continue;
                    }
                    keyFailCount = 0;
                    // The IV is updated only together with a new key; a malformed IV leaves null
                    // and selects the sequence-based IV.
                    liveAesIv = live.ivHex != null ? hexStringToByteArray(live.ivHex) : null;
                    liveKeyUrl = live.keyUrl;
                }

                // Three empty lists in a row end the recording; any list with slices resets the
                // count.
                if (live.tsUrls.isEmpty()) {
                    emptyRetryCount++;
                    if (emptyRetryCount >= MAX_EMPTY_RETRY) {
                        endReason = "直播列表连续没有切片";
                        break;
                    }
                } else {
                    emptyRetryCount = 0;
                }

                for (int i = 0; i < live.tsUrls.size() && isDownloading; i++) {
                    String tsUrl = live.tsUrls.get(i);
                    long sequence = live.mediaSequence + i;
                    String sliceKey = sequence + "|" + tsUrl;
                    // The key is added before downloading, so a slice that fails or comes back
                    // empty is not tried again on later polls.
                    if (!downloadedSlices.add(sliceKey)) {
                        continue;
                    }
                    try {
                        byte[] data = downloadTsSlice(tsUrl, live.isEncrypted, liveAesKey, liveAesIv, sequence);
                        if (data.length == 0) {
                            continue;
                        }
                        fos.write(data);
                        fos.flush();
                        downloadedTotal.addAndGet(data.length);

                        lastSliceTime = System.currentTimeMillis();
                        int sliceCount = liveSliceCount.incrementAndGet();
                        // Recorded time is estimated as one target duration per slice, at least 1
                        // s, not measured from the data. Example: 10 slices with a target of 6 s
                        // add up to 60 s, shown as one minute.
                        long recordedSeconds = liveRecordedSeconds.addAndGet(Math.max(1, live.targetDuration));
                        mainHandler.post(() -> {
                            tvDownloadStatus.setText("直播录制中... 已收 " + sliceCount + " 个切片 / 已录 " + formatDuration(recordedSeconds));
                            tvDownloadPercent.setText("已录 " + formatDuration(recordedSeconds));
                            // A live stream has no real end, so the bar advances 2% per slice and
                            // wraps to zero every 50 slices.
                            downloadProgress.setProgress((sliceCount * 2) % 100);
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "直播切片下载失败：" + tsUrl, e);
                    }
                }

                if (live.hasEndList) {
                    endReason = "检测到 ENDLIST";
                    break;
                } else {
                    // No new slice for the longer of 60 s and six target durations ends the
                    // recording. Example: a target of 6 s gives 60 s, and a target of 15 s gives
                    // 90 s.
                    long noNewDataTimeLimit = Math.max(60_000L, live.targetDuration * 6_000L);
                    long now = System.currentTimeMillis();
                    if (now - lastSliceTime > noNewDataTimeLimit) {
                        endReason = "长时间没有新切片";
                        break;
                    }
                }

                sleepQuietly(pollInterval);
            }
        } finally {
            stopSpeedTicker();
        }

        // Read after the loop; a stop at any point during recording marks the saved file as
        // partial in its name and messages.
        boolean stopped = !isDownloading;
        boolean hasData = liveTsFile.exists() && liveTsFile.length() >= 1024;

        if (hasData) {
            String reason = endReason != null ? endReason : "录制结束";
            updateStatusOnMain(reason + "，正在转换为 MP4...");

            String finalMp4Name = "live_" + System.currentTimeMillis() + ".mp4";
            File finalMp4File = new File(cacheDir, finalMp4Name);

            try {
                savingPhase = true;
                updateProgressOnMain("正在转码 MP4... 0%", 0);
                // Export progress is clamped to 0–100 before it reaches the bar.
                mergeSingleTsToMp4(liveTsFile, finalMp4File, progress -> {
                    int percent = (int) progress;
                    if (percent < 0) percent = 0;
                    if (percent > 100) percent = 100;
                    updateProgressOnMain("正在转码 MP4... " + percent + "%", percent);
                });

                if (activityDestroyed) {
                    throw new Exception("页面已关闭，转码取消");
                }

                if (finalMp4File.exists() && finalMp4File.length() >= 1024) {
                    updateStatusOnMain("正在保存到系统相册...");
                    // The gallery name gets a "partial" prefix when the user stopped the
                    // recording.
                    boolean saved = saveVideoToPublicDCIM(this, finalMp4File,
                            (stopped ? "live_partial_" : "live_") + System.currentTimeMillis() + ".mp4");
                    if (!saved) {
                        throw new Exception("MP4 已转码成功，但保存到公开相册失败。临时文件位置：" + finalMp4File.getAbsolutePath());
                    }
                    if (finalMp4File.exists() && !finalMp4File.delete()) {
                        Log.w(TAG, "无法删除临时 MP4：" + finalMp4File.getAbsolutePath());
                    }
                    updateProgressOnMain("任务完成！100%", 100);
                    updateStatusOnMain(stopped ? "已停止录制，已保存已录制部分到相册" : "录制完成，文件已保存至相册");
                    showToastOnMain(stopped ? "已保存已录制部分的视频" : "直播录制完成，已保存到手机相册");
                } else {
                    throw new Exception("转码结束，但 MP4 文件无效");
                }
            } catch (Exception e) {
                // Conversion and save failures are shown but not rethrown, unlike the FLV path, so
                // startDownloadTask's handler does not see them.
                Log.e(TAG, "直播转换失败", e);
                updateStatusOnMain("直播转换失败：" + e.getMessage());
            } finally {
                savingPhase = false;
                if (finalMp4File.exists()) {
                    // An MP4 that could not be saved is left in the cache and only logged.
                    Log.w(TAG, "保留未能保存的临时 MP4：" + finalMp4File.getAbsolutePath());
                }
                if (liveTsFile.exists()) {
                    liveTsFile.delete();
                }
                resetUiState();
            }
        } else {
            if (liveTsFile.exists()) {
                liveTsFile.delete();
            }
            updateStatusOnMain("录制结束，没有有效视频内容");
            resetUiState();
        }
    }

    /**
     * Receives export progress as a percentage. mergeSingleTsToMp4 calls it on the main thread
     * with values from 0 to 100, and once with 100 on completion.
     */
    public interface MergeProgressListener {
        void onProgress(float progress);
    }

    /**
     * Blocks the calling worker thread while a Media3 Transformer, built and started on the main
     * thread, converts the source to H.264 video and AAC audio in an MP4. The latch is released at
     * most once, by the completion callback, the error callback, the progress poller when the
     * export stops reporting, or a start failure; callbackFinished decides which of them wins.
     * Afterwards the output is checked for size and for at least one audio or video track, and it
     * is deleted on every failure.
     */
    private void mergeSingleTsToMp4(File tsFile, File mp4File, MergeProgressListener progressListener) throws Exception {
        if (tsFile == null || !tsFile.isFile() || tsFile.length() == 0) {
            throw new Exception("源视频文件不存在或为空");
        }
        if (mp4File == null) {
            throw new Exception("MP4 输出文件为空");
        }
        File targetParent = mp4File.getParentFile();
        if (targetParent != null && !targetParent.exists() && !targetParent.mkdirs()) {
            throw new Exception("无法创建 MP4 输出目录");
        }
        if (mp4File.exists() && !mp4File.delete()) {
            throw new Exception("无法删除旧的 MP4 文件");
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Exception> errorRef = new AtomicReference<>();
        // Hands the transformer from the main-thread block to this thread, so a timeout or
        // interrupt can cancel the export it started.
        final AtomicReference<Transformer> transformerRef = new AtomicReference<>();
        final long sourceSize = tsFile.length();
        final long startTime = System.currentTimeMillis();
        // Stays 0 until one completion path claims the result with compareAndSet(0, 1). Later
        // paths see 1 and return, so only one of them sets errorRef and counts down the latch.
        final AtomicInteger callbackFinished = new AtomicInteger(0);
        final AtomicReference<Transformer> activeTransformerRef = new AtomicReference<>();

        Log.i(TAG, "开始 Media3 转码，源文件=" + tsFile.getAbsolutePath() + "，源文件大小=" + sourceSize + " 字节，输出文件=" + mp4File.getAbsolutePath());

        mainHandler.post(() -> {
            Transformer transformer = null;
            try {
                // A destroyed activity becomes a start failure, so the waiting thread is released
                // at once instead of waiting out the timeout.
                if (activityDestroyed) {
                    throw new Exception("Activity 已销毁，取消转码");
                }

                MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(tsFile));
                EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(mediaItem).build();

                // The very large limit on the gap between muxer samples keeps the export from
                // failing when one track has a long stretch without samples.
                transformer = new Transformer.Builder(getApplicationContext())
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setMaxDelayBetweenMuxerSamplesMs(60_000_000L)
                        .addListener(new Transformer.Listener() {
                            @Override
                            public void onCompleted(Composition composition, ExportResult exportResult) {
                                if (!callbackFinished.compareAndSet(0, 1)) {
                                    return;
                                }
                                long cost = System.currentTimeMillis() - startTime;
                                Log.i(TAG, "Media3 转码回调完成，耗时=" + cost + " ms，输出文件存在=" + mp4File.exists() + "，输出大小=" + (mp4File.exists() ? mp4File.length() : 0) + " 字节");
                                if (progressListener != null) {
                                    try {
                                        progressListener.onProgress(100f);
                                    } catch (Exception e) {
                                        Log.w(TAG, "更新转码进度失败", e);
                                    }
                                }
                                latch.countDown();
                            }

                            @Override
                            public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                                if (!callbackFinished.compareAndSet(0, 1)) {
                                    return;
                                }
                                Log.e(TAG, "Media3 导出失败，错误代码=" + exportException.errorCode + "，源文件大小=" + sourceSize + " 字节", exportException);
                                errorRef.set(new Exception("Media3 转换失败：" + exportException.getMessage() + "；错误代码=" + exportException.errorCode, exportException));
                                latch.countDown();
                            }
                        })
                        .build();

                transformerRef.set(transformer);
                activeTransformerRef.set(transformer);
                // Publishing the transformer here lets stopDownloadTask cancel it.
                currentTransformer = transformer;
                transformer.start(editedMediaItem, mp4File.getAbsolutePath());
                Log.i(TAG, "Media3 Transformer 已启动");

                final Transformer activeTransformer = transformer;
                Runnable progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The poller stops itself once a callback has ended the wait, the activity
                        // is gone, or another export has replaced currentTransformer.
                        if (activityDestroyed || callbackFinished.get() != 0 || currentTransformer != activeTransformer) {
                            return;
                        }
                        try {
                            ProgressHolder holder = new ProgressHolder();
                            int state = activeTransformer.getProgress(holder);
                            // A cancelled export (stop) reports no progress and fires no callback,
                            // so the wait is ended here as a failure.
                            if (state == Transformer.PROGRESS_STATE_NOT_STARTED && callbackFinished.compareAndSet(0, 1)) {
                                errorRef.set(new Exception("转码已取消"));
                                latch.countDown();
                                return;
                            }
                            // Only available progress is passed on, clamped to 0–100; other states
                            // are skipped until the next tick.
                            if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                                int progress = holder.progress;
                                if (progress < 0) progress = 0;
                                if (progress > 100) progress = 100;
                                if (progressListener != null) {
                                    try {
                                        progressListener.onProgress(progress);
                                    } catch (Exception e) {
                                        Log.w(TAG, "更新转码进度失败", e);
                                    }
                                }
                                Log.d(TAG, "转码进度：" + progress + "%");
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "读取转码进度失败", e);
                        }
                        if (!activityDestroyed && callbackFinished.get() == 0 && currentTransformer == activeTransformer) {
                            // Rescheduled every 500 ms while the same export is still running.
                            mainHandler.postDelayed(this, 500);
                        }
                    }
                };
                mainHandler.postDelayed(progressRunnable, 500);

            } catch (Exception e) {
                // A start failure reports itself through errorRef and the latch like a failed
                // export, and cancels any transformer it had already built.
                Log.e(TAG, "启动 Media3 转码失败", e);
                errorRef.set(e);
                if (callbackFinished.compareAndSet(0, 1)) {
                    latch.countDown();
                }
                if (transformer != null) {
                    try {
                        transformer.cancel();
                    } catch (Exception cancelException) {
                        Log.w(TAG, "启动失败后的转码取消操作异常", cancelException);
                    }
                }
                Transformer startedTransformer = activeTransformerRef.get();
                if (startedTransformer != null && currentTransformer == startedTransformer) {
                    currentTransformer = null;
                }
            }
        });

        try {
            // The 10 minutes cover the whole export, not the time since the last progress report,
            // so a longer conversion is cancelled and reported as a timeout.
            if (!latch.await(10, TimeUnit.MINUTES)) {
                Transformer transformer = transformerRef.get();
                if (transformer != null) {
                    mainHandler.post(() -> {
                        try {
                            transformer.cancel();
                        } catch (Exception e) {
                            Log.w(TAG, "超时后取消转码失败", e);
                        }
                        if (currentTransformer == transformer) {
                            currentTransformer = null;
                        }
                    });
                }
                if (mp4File.exists() && !mp4File.delete()) {
                    Log.w(TAG, "超时后无法删除临时 MP4");
                }
                throw new Exception("MP4 转换超时：10 分钟内没有收到完成或失败回调");
            }
        } catch (InterruptedException e) {
            // An interrupt here comes from shutdownNow in onDestroy; the export is cancelled on
            // the main thread and the flag restored before failing.
            Thread.currentThread().interrupt();
            Transformer transformer = transformerRef.get();
            if (transformer != null) {
                mainHandler.post(() -> {
                    try {
                        transformer.cancel();
                    } catch (Exception cancelException) {
                        Log.w(TAG, "中断后取消转码失败", cancelException);
                    }
                    if (currentTransformer == transformer) {
                        currentTransformer = null;
                    }
                });
            }
            if (mp4File.exists() && !mp4File.delete()) {
                Log.w(TAG, "中断后无法删除临时 MP4");
            }
            throw new Exception("等待转换时被中断", e);
        }

        Transformer transformer = transformerRef.get();
        // Cleared only while it still holds this export, so a newer export's reference is left
        // alone.
        if (transformer != null && currentTransformer == transformer) {
            currentTransformer = null;
        }

        Exception transformException = errorRef.get();
        if (transformException != null) {
            if (mp4File.exists() && !mp4File.delete()) {
                Log.w(TAG, "转码失败后无法删除临时 MP4");
            }
            throw transformException;
        }

        // Even after a completion callback, an output under 1024 bytes counts as a failure.
        if (!mp4File.exists() || mp4File.length() < 1024) {
            if (mp4File.exists() && !mp4File.delete()) {
                Log.w(TAG, "无效输出文件删除失败");
            }
            throw new Exception("转换回调已完成，但输出 MP4 文件无效");
        }

        // Opening the output with MediaExtractor confirms that it parses as a container and lists
        // its tracks.
        MediaExtractor extractor = new MediaExtractor();
        boolean hasVideo = false;
        boolean hasAudio = false;
        try {
            extractor.setDataSource(mp4File.getAbsolutePath());
            int trackCount = extractor.getTrackCount();
            Log.i(TAG, "MP4 校验：轨道数量=" + trackCount);
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                Log.i(TAG, "MP4 轨道 " + i + "：" + format);
                if (mime != null) {
                    if (mime.startsWith("video/")) hasVideo = true;
                    if (mime.startsWith("audio/")) hasAudio = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "生成的 MP4 无法解析", e);
            if (mp4File.exists() && !mp4File.delete()) {
                Log.w(TAG, "无法解析的 MP4 删除失败");
            }
            throw new Exception("生成的 MP4 无法解析，可能存在封装不完整或编码异常", e);
        } finally {
            extractor.release();
        }

        // At least one audio or video track is required; either kind alone passes.
        if (!hasVideo && !hasAudio) {
            if (mp4File.exists() && !mp4File.delete()) {
                Log.w(TAG, "没有音视频轨道的 MP4 删除失败");
            }
            throw new Exception("输出 MP4 没有有效的音视频轨道");
        }
        Log.i(TAG, "转换成功，耗时=" + (System.currentTimeMillis() - startTime) + " ms，输出大小=" + mp4File.length() + " 字节，视频轨道=" + hasVideo + "，音频轨道=" + hasAudio);
    }

    /**
     * Joins the .ts files of one slice directory byte for byte in name order into a single TS in
     * the parent directory, then converts it with mergeSingleTsToMp4. Any failure deletes the
     * partial MP4 and is rethrown with a prefix; the joined TS is removed in every case.
     */
    private void mergeTsFilesToMp4(File tsCacheDir, File mp4File) throws Exception {
        File[] fileArray = tsCacheDir.listFiles();
        if (fileArray == null || fileArray.length == 0) {
            throw new Exception("未找到缓存切片");
        }

        List<File> tsFileList = new ArrayList<>();
        for (File f : fileArray) {
            if (!f.isFile()) continue;
            // Only names ending in .ts count, so leftover .part and .retry files are ignored.
            if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".ts")) continue;
            if (f.length() > 0) {
                tsFileList.add(f);
            }
        }

        Collections.sort(tsFileList, (a, b) -> a.getName().compareTo(b.getName()));

        if (tsFileList.isEmpty()) {
            throw new Exception("没有可合并的有效 TS 切片");
        }

        File combinedTsFile = new File(tsCacheDir.getParentFile(), "combined_" + System.currentTimeMillis() + ".ts");
        try {
            try (FileOutputStream fos = new FileOutputStream(combinedTsFile)) {
                byte[] buffer = new byte[64 * 1024];
                int mergedCount = 0;
                for (File tsFile : tsFileList) {
                    if (!tsFile.exists() || tsFile.length() == 0) {
                        Log.w(TAG, "跳过无效切片：" + tsFile.getName());
                        continue;
                    }
                    try (FileInputStream fis = new FileInputStream(tsFile)) {
                        int length;
                        while ((length = fis.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                        }
                    }
                    mergedCount++;
                }
                fos.flush();

                if (mergedCount == 0) {
                    throw new Exception("没有有效切片可以合并");
                }
            }

            // A joined file under 1024 bytes is rejected before conversion starts.
            if (!combinedTsFile.exists() || combinedTsFile.length() < 1024) {
                throw new Exception("拼接后的 TS 文件无效");
            }

            mergeSingleTsToMp4(combinedTsFile, mp4File, progress -> {
                int percent = (int) progress;
                if (percent < 0) percent = 0;
                if (percent > 100) percent = 100;
                updateProgressOnMain("正在转码 MP4... " + percent + "%", percent);
            });
        } catch (Exception e) {
            if (mp4File.exists()) {
                mp4File.delete();
            }
            throw new Exception("M3U8 转换失败：" + e.getMessage(), e);
        } finally {
            if (combinedTsFile.exists()) {
                combinedTsFile.delete();
            }
        }
    }

    /**
     * Fetches one slice fully into memory and decrypts AES-128-CBC while reading when the playlist
     * says so. The read loop also stops once neither isDownloading nor isLiveStream is set,
     * returning what was read so far; callers treat an empty result as no data.
     */
    private byte[] downloadTsSlice(String tsUrl, boolean isEncrypted, byte[] aesKey, byte[] aesIv, long mediaSequence) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(tsUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new Exception("切片 HTTP 响应异常：" + responseCode);
            }

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                InputStream readStream = input;
                if (isEncrypted) {
                    // HLS AES-128 needs a 16-byte key; anything else fails the slice.
                    if (aesKey == null || aesKey.length != 16) {
                        throw new Exception("AES-128 密钥无效");
                    }
                    byte[] ivBytes;
                    if (aesIv != null && aesIv.length == 16) {
                        ivBytes = aesIv;
                    } else {
                        // Without an explicit IV the media sequence number is used, big-endian
                        ivBytes = new byte[16];
                        // Only the low 8 bytes are filled; the upper 8 stay zero. Example:
                        // sequence 258 (0x0102) sets bytes 14 and 15 to 0x01 and 0x02 and leaves
                        // all others zero.
                        for (int i = 0; i < 8; i++) {
                            ivBytes[15 - i] = (byte) ((mediaSequence >>> (8 * i)) & 0xFF);
                        }
                    }
                    // PKCS5 padding is removed by the cipher at the end of the stream, so the
                    // returned bytes are the plain slice.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE,
                            new SecretKeySpec(aesKey, "AES"),
                            new IvParameterSpec(ivBytes));
                    readStream = new CipherInputStream(input, cipher);
                }

                byte[] buffer = new byte[32 * 1024];
                int length;
                while ((length = readStream.read(buffer)) != -1 && (isDownloading || isLiveStream)) {
                    bos.write(buffer, 0, length);
                }

                if (readStream != input) {
                    // Closing the cipher stream also closes the stream under it.
                    readStream.close();
                }

                return bos.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads exactly the first 16 bytes of the response; a shorter body throws, and any bytes after
     * 16 are never read.
     */
    private byte[] fetchAesKey(String keyUrl) throws Exception {
        HttpURLConnection keyConnection = (HttpURLConnection) new URL(keyUrl).openConnection();
        keyConnection.setConnectTimeout(8000);
        keyConnection.setReadTimeout(8000);
        try (InputStream inputStream = keyConnection.getInputStream()) {
            byte[] data = new byte[16];
            int readTotal = 0;
            int read;
            while (readTotal < 16 && (read = inputStream.read(data, readTotal, 16 - readTotal)) != -1) {
                readTotal += read;
            }
            if (readTotal != 16) {
                throw new Exception("AES 密钥文件长度不是 16 字节");
            }
            return data;
        } finally {
            keyConnection.disconnect();
        }
    }

    /**
     * Fetches the playlist, keeps its trimmed non-empty lines and reads the tags in one pass.
     * Lines not starting with # are URIs resolved against the playlist URL: after a variant tag
     * they become sub-playlists, otherwise media slices unless the playlist has already been seen
     * to be a master.
     */
    private M3U8Info parseM3U8(String m3u8Url) throws Exception {
        M3U8Info info = new M3U8Info();
        HttpURLConnection connection = (HttpURLConnection) new URL(m3u8Url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        List<String> lines = new ArrayList<>();
        try {
            try (InputStream inputStream = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }

        boolean variantPending = false;
        int currentBandwidth = 0;

        for (String line : lines) {
            // A variant tag arms variantPending, and the next URI line is paired with its bandwidth.
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantPending = true;
                info.isMaster = true;
                currentBandwidth = extractBandwidth(line);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                info.hasEndList = true;
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                try {
                    // An unparsable value is ignored and the default is kept.
                    info.targetDuration = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                } catch (Exception ignored) {}
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try {
                    info.mediaSequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                } catch (Exception ignored) {}
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // Only AES-128 and NONE change the key state. A later key tag replaces an earlier
                // one, so the result carries the last key in the file.
                if (line.contains("METHOD=AES-128")) {
                    info.isEncrypted = true;

                    int uriStart = line.indexOf("URI=\"");
                    if (uriStart >= 0) {
                        // The offset of 5 skips the text URI plus its opening quote. Example:
                        // URI="key.bin" yields key.bin, which is then resolved against the
                        // playlist URL.
                        int uriEnd = line.indexOf('"', uriStart + 5);
                        if (uriEnd > uriStart + 5) {
                            String keyPath = line.substring(uriStart + 5, uriEnd);
                            info.keyUrl = resolveUrl(m3u8Url, keyPath);
                        }
                    }

                    // Takes the hex digits after IV=0x up to the next comma or the line end.
                    // Example: IV=0x followed by 32 hex digits and then ,KEYFORMAT yields just
                    // those 32 digits.
                    int ivStart = line.indexOf("IV=0x");
                    if (ivStart >= 0) {
                        int ivEnd = line.indexOf(',', ivStart + 5);
                        if (ivEnd < 0) ivEnd = line.length();
                        info.ivHex = line.substring(ivStart + 5, ivEnd).trim();
                    }
                } else if (line.contains("METHOD=NONE")) {
                    info.isEncrypted = false;
                    info.keyUrl = null;
                    info.ivHex = null;
                }
            } else if (!line.startsWith("#")) {
                String absoluteUrl = resolveUrl(m3u8Url, line);

                if (variantPending) {
                    info.subPlaylists.add(new String[]{absoluteUrl, String.valueOf(currentBandwidth)});
                    variantPending = false;
                    currentBandwidth = 0;
                } else if (!info.isMaster) {
                    info.tsUrls.add(absoluteUrl);
                }
            }
        }

        return info;
    }

    /**
     * Reads the run of digits right after BANDWIDTH=. No tag, no digits or a value beyond int
     * range all give 0, because the failed parse is caught. Example:
     * BANDWIDTH=1280000,RESOLUTION=640x360 gives 1280000.
     */
    private int extractBandwidth(String line) {
        try {
            int idx = line.indexOf("BANDWIDTH=");
            if (idx < 0) return 0;
            int start = idx + "BANDWIDTH=".length();
            int end = start;
            while (end < line.length() && Character.isDigit(line.charAt(end))) {
                end++;
            }
            return Integer.parseInt(line.substring(start, end));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Picks the first variant with the highest bandwidth; a tie keeps the earlier one, and
     * starting at -1 means a list where every bandwidth is 0 still returns its first entry. A null
     * or empty list gives an empty string.
     */
    private String selectBestVariant(List<String[]> variants) {
        if (variants == null || variants.isEmpty()) {
            return "";
        }

        String result = variants.get(0)[0];
        long maxBandwidth = -1;
        for (String[] variant : variants) {
            long bandwidth;
            try {
                bandwidth = Long.parseLong(variant[1]);
            } catch (Exception e) {
                bandwidth = 0;
            }
            if (bandwidth > maxBandwidth) {
                maxBandwidth = bandwidth;
                result = variant[0];
            }
        }
        return result;
    }

    /**
     * Relative paths resolve against the playlist URL by java.net.URI rules, and absolute URLs
     * pass through unchanged. Example: a base path ending in /a/index.m3u8 and seg1.ts give the
     * same host with /a/seg1.ts. If either string is not a valid URI, the path is returned as it
     * is.
     */
    private String resolveUrl(String baseUrl, String relativePath) {
        try {
            return new URI(baseUrl).resolve(relativePath).toString();
        } catch (Exception e) {
            return relativePath;
        }
    }

    /**
     * Returns null for null, odd-length or non-hex input, and callers then fall back to the
     * sequence-based IV. Example: 0x0A1F gives the two bytes 0x0A and 0x1F.
     */
    private byte[] hexStringToByteArray(String hexString) {
        if (hexString == null) return null;
        if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
            hexString = hexString.substring(2);
        }
        int len = hexString.length();
        if (len % 2 != 0) return null;

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hexString.charAt(i), 16);
            int lo = Character.digit(hexString.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            data[i / 2] = (byte) ((hi << 4) + lo);
        }
        return data;
    }

    private boolean saveVideoToPublicDCIM(Context context, File sourceFile, String fileName) {
        return saveVideoToPublicDCIM(context, sourceFile, fileName, "video/mp4");
    }

    /**
     * Copies a finished file into the public DCIM subfolder and reports success as a boolean;
     * deleting the source is left to the caller. On Android 10 and later it inserts a pending
     * MediaStore row, writes through the content resolver, checks the copied byte count and then
     * clears IS_PENDING. Earlier versions write the file directly and request a media scan. A
     * failure after the row exists deletes the row.
     */
    private boolean saveVideoToPublicDCIM(Context context, File sourceFile, String fileName, String mimeType) {
        if (sourceFile == null || !sourceFile.isFile() || sourceFile.length() == 0) {
            Log.e(TAG, "待保存视频不存在或为空");
            return false;
        }

        final long sourceLength = sourceFile.length();
        String safeDisplayName = fileName;
        if (safeDisplayName == null || safeDisplayName.trim().isEmpty()) {
            safeDisplayName = "video_" + System.currentTimeMillis() + ".mp4";
        }
        // getName keeps only the last path segment, so the entry always goes into the target
        // folder itself.
        safeDisplayName = new File(safeDisplayName).getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, safeDisplayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/爱享投屏/视频下载器/");
                // IS_PENDING keeps the entry hidden from other apps until it is cleared after a
                // complete copy.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);

                uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new Exception("MediaStore 创建视频条目失败");
                }

                try (InputStream input = new FileInputStream(sourceFile);
                     OutputStream output = context.getContentResolver().openOutputStream(uri, "w")) {
                    if (output == null) {
                        throw new Exception("无法打开相册输出流");
                    }
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0L;
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                        copied += length;
                    }
                    output.flush();
                    // The count of copied bytes must match the size read before copying; a short
                    // copy fails and removes the row.
                    if (copied != sourceLength) {
                        throw new Exception("复制长度不一致：源文件 " + sourceLength + " 字节，实际写入 " + copied + " 字节");
                    }
                }

                // A source that changed size during the copy is also treated as a failure.
                if (sourceFile.length() != sourceLength) {
                    throw new Exception("源 MP4 文件大小发生变化");
                }

                ContentValues finishValues = new ContentValues();
                finishValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                int rows = context.getContentResolver().update(uri, finishValues, null, null);
                if (rows <= 0) {
                    throw new Exception("视频已复制，但公开化失败（IS_PENDING 更新失败）");
                }

                notifyGalleryRefresh(context, uri, null);
                Log.i(TAG, "视频已保存至公开相册，URI=" + uri + "，大小=" + sourceLength + " 字节");
                return true;
            }

            // The direct file path for older Android versions relies on the storage permission
            // requested in checkPermissions.
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File outputDir = new File(publicDir, "爱享投屏/视频下载器");
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                throw new Exception("无法创建公开目录：" + outputDir.getAbsolutePath());
            }

            File outputFile = new File(outputDir, safeDisplayName);
            try (InputStream input = new FileInputStream(sourceFile);
                 OutputStream output = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[64 * 1024];
                long copied = 0L;
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                    copied += length;
                }
                output.flush();
                if (copied != sourceLength) {
                    throw new Exception("复制到公开目录的数据不完整");
                }
            }

            if (!outputFile.exists() || outputFile.length() != sourceLength) {
                throw new Exception("公开目录文件校验失败");
            }

            notifyGalleryRefresh(context, null, outputFile.getAbsolutePath());
            Log.i(TAG, "视频已保存至公开目录：" + outputFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存视频至公开相册失败", e);
            if (uri != null) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception ex) {
                    Log.w(TAG, "清理失败的 MediaStore 条目时出错", ex);
                }
            }
            return false;
        }
    }

    /**
     * Requests a media scan by path when a path is given, then also sends the scan broadcast for
     * the URI or the file. With neither given, nothing is sent.
     */
    private void notifyGalleryRefresh(Context context, Uri mediaUri, String filePath) {
        if (filePath != null) {
            try {
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, (path, scannedUri) ->
                        Log.i(TAG, "媒体扫描完成：" + path + "，URI=" + scannedUri));
            } catch (Exception e) {
                Log.w(TAG, "MediaScannerConnection 刷新失败", e);
            }
        }

        try {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            if (mediaUri != null) {
                scanIntent.setData(mediaUri);
            } else if (filePath != null) {
                scanIntent.setData(Uri.fromFile(new File(filePath)));
            } else {
                return;
            }
            context.sendBroadcast(scanIntent);
        } catch (Exception e) {
            Log.w(TAG, "媒体扫描广播失败", e);
        }
    }

    /**
     * Replaces any running ticker and resets the baseline. The ticker runs on the main thread
     * about once a second, computes the rate since its previous run and posts the speed and size
     * text. Example: 2,097,152 bytes in 1000 ms is 2048 KB/s, shown as 2.00 MB/s.
     */
    private void startSpeedTicker(AtomicLong downloadedTotal) {
        stopSpeedTicker();
        lastDownloadedBytes = 0;
        lastProgressTime = System.currentTimeMillis();

        speedTicker = new Runnable() {
            @Override
            public void run() {
                // The ticker stops rescheduling itself once nothing is downloading and no live
                // recording is active.
                if (activityDestroyed || (!isDownloading && !isLiveStream)) {
                    return;
                }
                long now = System.currentTimeMillis();
                // At least 1 ms, so the division never divides by zero.
                long deltaTime = Math.max(1, now - lastProgressTime);
                long nowBytes = downloadedTotal.get();
                // A negative difference is clamped to 0, so a counter that started over shows zero
                // speed instead of a negative one.
                long deltaBytes = Math.max(0, nowBytes - lastDownloadedBytes);
                double speedKb = (deltaBytes / 1024.0) / (deltaTime / 1000.0);

                mainHandler.post(() -> {
                    if (speedKb >= 1024) {
                        tvSpeed.setText(String.format(Locale.getDefault(), "速度: %.2f MB/s", speedKb / 1024.0));
                    } else {
                        tvSpeed.setText(String.format(Locale.getDefault(), "速度: %.0f KB/s", speedKb));
                    }

                    double mb = nowBytes / 1024.0 / 1024.0;
                    if (!isLiveStream && totalFileLengthForUi > 0) {
                        double totalMb = totalFileLengthForUi / 1024.0 / 1024.0;
                        tvFileSize.setText(String.format(Locale.getDefault(), "大小: %.2f MB / %.2f MB", mb, totalMb));
                    } else {
                        tvFileSize.setText(String.format(Locale.getDefault(), "已下载: %.2f MB", mb));
                    }
                });

                lastDownloadedBytes = nowBytes;
                lastProgressTime = now;
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.postDelayed(speedTicker, 1000);
    }

    /**
     * Removes pending runs of the current ticker and forgets it; does nothing when none is
     * running.
     */
    private void stopSpeedTicker() {
        if (speedTicker != null) {
            mainHandler.removeCallbacks(speedTicker);
            speedTicker = null;
        }
    }

    private void updateStatusOnMain(String status) {
        mainHandler.post(() -> {
            // The view check covers calls made before initViews has bound the views.
            if (!activityDestroyed && tvDownloadStatus != null) {
                tvDownloadStatus.setText(status);
            }
        });
    }

    private void updateProgressOnMain(String status, int progress) {
        // Clamped to 0–100 before posting; nothing is posted once the activity is gone.
        if (activityDestroyed) return;

        if (progress < 0) progress = 0;
        final int finalProgress = progress > 100 ? 100 : progress;

        mainHandler.post(() -> {
            if (activityDestroyed) return;
            downloadProgress.setProgress(finalProgress);
            tvDownloadPercent.setText(finalProgress + "%");
            tvDownloadStatus.setText(status);
        });
    }

    /**
     * Ends a task: clears the run flags, stops the ticker and finally clears taskRunning, so
     * startDownloadTask accepts a new task. Called from worker and pool threads as well, which is
     * why the view changes are posted.
     */
    private void resetUiState() {
        isDownloading = false;
        isLiveStream = false;
        totalFileLengthForUi = 0;
        savingPhase = false;
        stopSpeedTicker();
        taskRunning = false;
        mainHandler.post(() -> {
            if (activityDestroyed) return;
            btnStartDownload.setEnabled(true);
            btnStopDownload.setEnabled(false);
            tvSpeed.setText("速度: 0 KB/s");
            tvFileSize.setText("大小: 未开始");
        });
    }

    private void showToastOnMain(String message) {
        mainHandler.post(() -> {
            if (!activityDestroyed) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Depth first: children are deleted before their directory, since a directory must be empty to
     * be deleted. A failed delete is only logged.
     */
    private void clearCache(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    clearCache(child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "缓存清理失败：" + file.getAbsolutePath());
        }
    }

    /**
     * Overwrites dest with the full contents of source; used when a rename into place fails.
     */
    private void copyFile(File source, File dest) throws Exception {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] buffer = new byte[32 * 1024];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
        }
    }

    /**
     * Restores the interrupt flag so the caller's own checks can see it. Because the flag stays
     * set, a later sleepQuietly on the same thread returns at once.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Shows the two largest units and drops the smaller one when it is zero; negative input counts
     * as 0. Example: 3725 s gives 1 hour 2 minutes, with the 5 seconds dropped, and 90 s gives 1
     * minute 30 seconds.
     */
    private static String formatDuration(long seconds) {
        long safeSeconds = Math.max(0, seconds);
        if (safeSeconds < 60) {
            return safeSeconds + " 秒";
        }
        if (safeSeconds < 3600) {
            long minutes = safeSeconds / 60;
            long remainSeconds = safeSeconds % 60;
            if (remainSeconds == 0) {
                return minutes + " 分钟";
            }
            return minutes + " 分 " + remainSeconds + " 秒";
        }
        if (safeSeconds < 86400) {
            long hours = safeSeconds / 3600;
            long remainMinutes = (safeSeconds % 3600) / 60;
            if (remainMinutes == 0) {
                return hours + " 小时";
            }
            return hours + " 小时 " + remainMinutes + " 分";
        }
        long days = safeSeconds / 86400;
        long remainHours = (safeSeconds % 86400) / 3600;
        if (remainHours == 0) {
            return days + " 天";
        }
        return days + " 天 " + remainHours + " 小时";
    }

    private void checkPermissions() {
        // Only below Android 10, where saving writes a file into public DCIM directly; the
        // MediaStore path needs no storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial only shows a toast. Saving is still attempted later and fails on the legacy
        // path without the permission.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "未授予存储权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    private int getStatusBarHeight() {
        // Reads the system's status bar height dimension; 0 when the resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private boolean isLightColor(int color) {
        // Weighted luminance with the 0.299, 0.587 and 0.114 weights; 0.5 and above counts as
        // light. Example: pure white gives 1.0 (light) and pure black gives 0.0 (dark).
        return (Color.red(color) * 0.299F + Color.green(color) * 0.587F + Color.blue(color) * 0.114F) / 255.0F >= 0.5F;
    }

    /**
     * Draws edge to edge with transparent bars, chooses dark or light bar icons from the root
     * view's background color, and pads the root by the status bar height so content starts below
     * it. Only a plain ColorDrawable background is inspected; anything else counts as dark and
     * gives light icons.
     */
    private void initStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 the window stops fitting system bars, and the padding set at the end
            // takes its place.
            window.setDecorFitsSystemWindows(false);
        }

        View rootLayout = findViewById(R.id.about_root);
        boolean isLightBg = false;
        if (rootLayout != null && rootLayout.getBackground() instanceof ColorDrawable) {
            isLightBg = isLightColor(((ColorDrawable) rootLayout.getBackground()).getColor());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int flag = isLightBg
                        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        : 0;
                controller.setSystemBarsAppearance(flag, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Before Android 11 the same layout and icon choice goes through system UI flags;
            // light navigation icons exist only from Android 8.
            int visibility = isLightBg
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(visibility);
        }

        if (rootLayout != null) {
            rootLayout.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Signals the worker to stop the same way stopDownloadTask does, then drops every pending
        // main-thread post, which also ends the speed ticker and the progress poller. shutdownNow
        // interrupts a worker that is still running. The conversion steps check activityDestroyed
        // and stop instead of saving.
        activityDestroyed = true;
        if (isDownloading) {
            if (currentTaskIsFlv || isLiveStream) {
                isDownloading = false;
            } else {
                isDownloading = false;
                abandonTask = true;
            }
        }
        stopSpeedTicker();
        mainHandler.removeCallbacksAndMessages(null);
        if (downloadExecutor != null && !downloadExecutor.isTerminated()) {
            downloadExecutor.shutdownNow();
        }
        super.onDestroy();
    }
}
