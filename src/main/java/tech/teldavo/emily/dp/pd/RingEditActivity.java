/*
 * Lets the user pick an audio file, shows its loudness as a bar waveform with draggable start and
 * end handles and a playhead, previews the selected span, and exports it with optional fade-in and
 * fade-out. A pick copies the content URI into a cache file and reads the duration and name. A
 * background thread then runs FFmpeg to decode mono PCM and reduces it to one height per bar.
 * startPos, endPos and currentPlayPos are fractions of totalDuration shared by the touch handler,
 * the step buttons, the preview tick and the drawable, and updateUI redraws from them. Preview
 * reuses one MediaPlayer with audio focus, and saving runs FFmpeg into a temp file copied to
 * MediaStore or a Music subfolder.
 */
package tech.teldavo.emily.dp.pd;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RingEditActivity extends AppCompatActivity {

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Set from the result of the last focus request; abandonAudioFocus acts only while this is
     * true, so repeated stop calls abandon focus at most once.
     */
    private boolean hasAudioFocus = false;
    /**
     * Path the player was last given a data source for. Compared with audioPath to avoid
     * re-preparing.
     */
    private String preparedPath = "";

    private TextView fileTitle, bigTime, timeLeft, timeRight, cutDurationText, startTimeVal, endTimeVal;
    private Button previewBtn, saveBtn;
    private SeekBar seekBarFadeIn, seekBarFadeOut;
    private TextView tvFadeInValue, tvFadeOutValue;
    private View editorView, cardEditor, startMinus, startPlus,endMinus, endPlus;
    private Button setStartBtn, setEndBtn;
    private MediaPlayer player;
    /**
     * Non-null while a waveform or save FFmpeg job runs. The job's completion callback clears it,
     * and onDestroy cancels whatever is still running.
     */
    private Session runningFfmpegSession = null;


    /**
     * Empty until a pick is copied, then the absolute path of the cache copy rather than the
     * picked URI. An empty value is the "nothing chosen" check used by preview, save and touch
     * release.
     */
    private String audioPath = "";
    private String originalFileName = "";
    /**
     * Used for both the temp output and the saved name, so FFmpeg infers the output container from
     * it.
     */
    private String originalExt = "mp3";//保存原后缀
    private String originalMimeType = "audio/mpeg";
    private final File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "爱享投屏/铃声裁剪器");

    //波形
    private float[] fullWaveData;
    /**
     * The analysis splits the decoded samples into this many groups, and the drawable spaces this
     * many bars across the view.
     */
    private final int barCount = 280;
    /**
     * Fractions of the track in 0..1, reset to 0.1 and 0.9 on every pick. For a 200000 ms track
     * that is 20 s to 180 s.
     */
    private float startPos = 0.1f, endPos = 0.9f;
    private long totalDuration = 0;
    /**
     * -1 means no playhead. The drawable and the big time label then fall back to startPos.
     */
    private float currentPlayPos = -1f;
    private boolean isPreviewing = false;
    /**
     * Ten seconds in milliseconds. When the end handle moves, preview starts this far before the
     * end, but never before the start, so the lead-up to the cut point is heard. For a 60000 ms
     * track with endPos 0.5, the preview starts at max(startPos, 0.5 - 0.1667) = 0.3333.
     */
    private final float PREVIEW_BACK_TIME = 10000f;

    //预览
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Repost interval of the preview tick, about 33 updates per second.
     */
    private final long TICK_DELAY = 30;

    // 色彩
    private static final int COLOR_WAVE_NORMAL = 0xFFE3D8CC;
    private static final int COLOR_WAVE_SELECTED = 0xFFC98A5B;
    private static final int COLOR_START_END = 0xFFC98A5B;
    private static final int COLOR_PLAY_LINE = 0xFFD96C5F;

    /**
     * Touch-down point; ACTION_MOVE compares against it to tell a horizontal drag from a vertical
     * scroll.
     */
    private float downX = 0f, downY = 0f;
    private long lastSeekTime = 0L;
    /**
     * During a drag the player seeks at most once per 120 ms. Positions and the drawing still
     * update on every move event.
     */
    private static final long SEEK_THROTTLE_MS = 120L;

    /**
     * 0 = nothing grabbed, 1 = start handle, 2 = end handle, 3 = playhead. It is chosen on
     * ACTION_DOWN and reset to 0 on release.
     */
    private int activeCursor = 0;
    private final ActivityResultLauncher<Intent> audioPickerLauncher;

    /**
     * Milliseconds taken directly from the seek bar progress (0..5000). Saving may lower them by
     * moving the seek bars.
     */
    private int fadeInMs = 3000;
    private int fadeOutMs = 3000;
    //播放器ui滑动
    private final Runnable previewTick = new Runnable() {
        @Override
        public void run() {
            if(!isPreviewing) return;
            if(player != null && player.isPlaying()) {
                long pos = player.getCurrentPosition();
                if (totalDuration > 0) currentPlayPos = (float) pos / totalDuration;
                updateUI();
                // For endPos 0.9 of a 200000 ms track, the preview stops at 180000 ms or later.
                if (pos >= endPos * totalDuration) {
                    stopPreview();
                } else {
                    tickHandler.postDelayed(this, TICK_DELAY);
                }
            } else {
                tickHandler.postDelayed(this, TICK_DELAY);
            }
        }
    };

    /**
     * Activity result launchers must be registered before the activity reaches STARTED, which
     * registering in the constructor satisfies. A cancelled pick or a result without data is
     * ignored.
     */
    public RingEditActivity() {
        this.audioPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        handleSelectedAudioUri(uri);
                    }
                });
    }

    /**
     * setContentView must come before initStatusBar, which reads the root view's background. The
     * flat placeholder bars are drawn until a file is analyzed. updateUI is posted because it does
     * nothing while the editor view still has width 0 before layout.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_ring_edit);
        initStatusBar();

        if(!saveDir.exists()) saveDir.mkdirs();
        fullWaveData = new float[barCount];
        // A value of 30 draws each bar at 30% of the half-height of the wave area.
        for (int i = 0; i < barCount; i++) fullWaveData[i] = 30;

        initView();
        initPlayer();
        editorView.post(this::updateUI);
    }

    /**
     * Binds the views and wires the click handlers. The editor card and the big time label stay
     * hidden until handleSelectedAudioUri shows them.
     */
    private void initView() {
        fileTitle = findViewById(R.id.file_title);
        bigTime = findViewById(R.id.big_time);
        timeLeft = findViewById(R.id.time_left);
        timeRight = findViewById(R.id.time_right);
        cutDurationText = findViewById(R.id.cut_duration_text);
        startTimeVal = findViewById(R.id.start_time_val);
        endTimeVal = findViewById(R.id.end_time_val);
        editorView = findViewById(R.id.editor_view);
        cardEditor = findViewById(R.id.card_editor);
        previewBtn = findViewById(R.id.preview_btn);
        saveBtn = findViewById(R.id.save_btn);
        startMinus = findViewById(R.id.start_minus);
        startPlus = findViewById(R.id.start_plus);
        endMinus = findViewById(R.id.end_minus);
        endPlus = findViewById(R.id.end_plus);
        setStartBtn = findViewById(R.id.set_start_btn);
        setEndBtn = findViewById(R.id.set_end_btn);
        seekBarFadeIn = findViewById(R.id.seekbar_fade_in);
        seekBarFadeOut = findViewById(R.id.seekbar_fade_out);
        tvFadeInValue = findViewById(R.id.tv_fade_in_value);
        tvFadeOutValue = findViewById(R.id.tv_fade_out_value);

        initFadeControls();
        View titleCard = findViewById(R.id.title_card);
        titleCard.setOnClickListener(v -> pickAudioFile());
        previewBtn.setOnClickListener(v -> switchPreview());
        saveBtn.setOnClickListener(v -> clickSave());
        startMinus.setOnClickListener(v -> adjustPos("start", false));
        startPlus.setOnClickListener(v -> adjustPos("start", true));
        endMinus.setOnClickListener(v -> adjustPos("end", false));
        endPlus.setOnClickListener(v -> adjustPos("end", true));
        setStartBtn.setOnClickListener(v -> setCurrentToStart());
        setEndBtn.setOnClickListener(v -> setCurrentToEnd());

        // Installed as the background, so every editorView.invalidate() redraws the waveform,
        // handles and playhead.
        editorView.setBackground(new WaveDrawView());
        editorView.setOnTouchListener(this::onEditorTouch);

        ImageView back = findViewById(R.id.about_back);
        if(back != null) {
            back.setOnClickListener(v -> finish());
        }
        if (cardEditor != null) cardEditor.setVisibility(View.GONE);
        if (bigTime != null) bigTime.setVisibility(View.GONE);

    }
    /**
     * Seek bar progress is in milliseconds. The initial progress is set before the listeners
     * exist, so the labels are written here by hand and must match the 3000 ms field defaults.
     */
    private void initFadeControls() {
        // 设置SeekBar最大值：0-5000，对应0-5秒
        seekBarFadeIn.setMax(5000);
        seekBarFadeOut.setMax(5000);

        // 设置默认值
        seekBarFadeIn.setProgress(3000);
        seekBarFadeOut.setProgress(3000);
        tvFadeInValue.setText("淡入: 3.0秒");
        tvFadeOutValue.setText("淡出: 3.0秒");

        // Also fires for programmatic setProgress calls, such as the clamp in saveAudioCut, so the
        // fields and labels follow those changes.
        seekBarFadeIn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fadeInMs = progress;
                tvFadeInValue.setText(String.format(Locale.CHINA, "淡入: %.1f秒", progress / 1000.0));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekBarFadeOut.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fadeOutMs = progress;
                tvFadeOutValue.setText(String.format(Locale.CHINA, "淡出: %.1f秒", progress / 1000.0));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Creates the single player with media-stream attributes. Its data source is set lazily in
     * startPreview.
     */
    private void initPlayer(){
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        player = new MediaPlayer();
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)//使用媒体音量流
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)//音乐内容类型
                .build();
        player.setAudioAttributes(attrs);
    }

    /**
     * Returns whether focus was granted and records it in hasAudioFocus. From Android O on, the
     * request object is built once and reused, because abandonAudioFocusRequest must receive the
     * same object.
     */
    private boolean requestAudioFocus() {
        if (audioManager == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusChange -> {
                            // Full and transient losses pause the player but leave isPreviewing
                            // true, so the tick keeps polling. A duckable transient loss is not
                            // handled and playback continues.
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                if (player != null && player.isPlaying()) {
                                    try { player.pause(); } catch (Exception ignored) {}
                                }
                            }
                        })
                        .build();
            }
            int result = audioManager.requestAudioFocus(focusRequest);
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            return hasAudioFocus;
        } else {
            // Before Android O, focus is requested on the music stream without a change listener.
            int result = audioManager.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            return hasAudioFocus;
        }
    }
    /**
     * The flag is cleared even when the abandon call throws, so the next request starts fresh.
     */
    private void abandonAudioFocus() {
        if (audioManager != null && hasAudioFocus) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (focusRequest != null) {
                        audioManager.abandonAudioFocusRequest(focusRequest);
                    }
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            } catch (Exception ignored) {}
            hasAudioFocus = false;
        }
    }

    /**
     * Runs on a background thread and blocks for up to 30 s on a latch while FFmpeg decodes
     * asynchronously. It bins the raw samples, takes the RMS of each bin, normalizes to the
     * loudest bin, log-scales, and writes heights into fullWaveData in place. A timeout, failed
     * decode, empty output or any exception switches to the synthetic fallback shape.
     */
    private void analyzeAudioWaveform(String path)  {
        try {
            File pcmFile = new File(getCacheDir(), "temp_waveform.pcm");
            if (pcmFile.exists()) pcmFile.delete();
            // Decodes to raw mono, signed 16-bit little-endian samples at 22050 Hz, so each sample
            // is 2 bytes. A 30 s track gives 661500 samples, or 1323000 bytes.
            String cmd = String.format(Locale.US, "-i \"%s\" -ac 1 -ar 22050 -f s16le -y \"%s\"", path, pcmFile.getAbsolutePath());

            CountDownLatch latch = new CountDownLatch(1);
            final boolean[] success = {false};

            runningFfmpegSession = FFmpegKit.executeAsync(cmd, session -> {
                success[0] = ReturnCode.isSuccess(session.getReturnCode());
                runningFfmpegSession = null;
                latch.countDown();
            });

            // Waits for the completion callback or the timeout; a timeout leaves finished false
            // and leads to the fallback.
            boolean finished = latch.await(30, TimeUnit.SECONDS);

            // If the activity is finishing, it returns without analyzing or filling the fallback.
            if (isFinishing()) return;

            if (!finished || !success[0] || !pcmFile.exists() || pcmFile.length() == 0) {
                generateFallbackWave();
                return;
            }

            // 解析 PCM 数据
            long fileSize = pcmFile.length();
            int totalSamples = (int) (fileSize / 2);
            // Integer division. For 661500 samples, 661500 / 280 = 2362 per bar, so 280 × 2362 =
            // 661360 samples are used and the last 140 are dropped when the loop breaks after the
            // final bar.
            int samplesPerBar = totalSamples / barCount;
            // A file with fewer than 280 samples gets one sample per bar; the remaining bars keep
            // RMS 0 and are drawn at the minimum height.
            if (samplesPerBar < 1) samplesPerBar = 1;

            float[] rmsValues = new float[barCount];
            int currentBar = 0;
            float sumSquares = 0;
            int countInBar = 0;
            byte[] buffer = new byte[4096];
            int samplesRead = 0;

            try (FileInputStream fis = new FileInputStream(pcmFile);
                 BufferedInputStream bis = new BufferedInputStream(fis)) {

                int bytesRead;
                // Also stops after the last bar closes or when the activity starts finishing.
                while ((bytesRead = bis.read(buffer)) != -1 && currentBar < barCount && !isFinishing()) {
                    for (int i = 0; i < bytesRead - 1; i += 2) {
                        // A bin is closed before the next sample is added: once samplesRead
                        // reaches (currentBar + 1) × samplesPerBar, the RMS of the collected
                        // squares is stored.
                        if (samplesRead >= (currentBar + 1) * samplesPerBar) {
                            if (countInBar > 0) {
                                rmsValues[currentBar] = (float) Math.sqrt(sumSquares / countInBar);
                            }
                            currentBar++;
                            sumSquares = 0;
                            countInBar = 0;
                            if (currentBar >= barCount) break;
                        }

                        // Little-endian, low byte first. The sign comes from the high byte's sign
                        // extension, so bytes 0x00, 0x80 give (-128 << 8) | 0 = -32768.
                        int sample = (buffer[i+1] << 8) | (buffer[i] & 0xFF);
                        if (sample >= 32768) sample -= 65536;

                        // Scales magnitude to 0..1 before squaring, so the RMS values are also in
                        // 0..1.
                        float normalized = Math.abs(sample) / 32768f;
                        sumSquares += normalized * normalized;
                        countInBar++;
                        samplesRead++;
                    }
                }

                // Stores the partial last bin when the stream ends before all bins were closed.
                if (currentBar < barCount && countInBar > 0) {
                    rmsValues[currentBar] = (float) Math.sqrt(sumSquares / countInBar);
                }
            }

            // 归一化与 Log 缩放
            float maxVal = 0.001f;
            for (float v : rmsValues) { if (v > maxVal) maxVal = v; }
            if (maxVal < 0.001f) maxVal = 0.001f;

            for (int i = 0; i < barCount; i++) {
                float normalized = rmsValues[i] / maxVal;
                // log10(1 + 9n) maps 0 to 0 and 1 to 1 while lifting quiet bins. For n = 0.1,
                // log10(1.9) ≈ 0.279, which gives a height of 10 + 22.3 ≈ 32.3.
                float logScale = (float) (Math.log(1 + 9 * normalized) / Math.log(10));
                fullWaveData[i] = 10 + logScale * 80;
                fullWaveData[i] = Math.max(5, Math.min(95, fullWaveData[i]));
            }

            pcmFile.delete();

        } catch (Exception e) {
            Log.e("RingEdit", "波形分析失败，使用降级方案", e);
            generateFallbackWave();
        }
    }
    /**
     * Builds a synthetic bell shape centred on bar 140 with random jitter, giving heights in
     * 20..80. At the edges dist = 1, so the value is 0.2 × (0.5..1) and the height is 26..32. At
     * the centre the height is 50..80.
     */
    private void generateFallbackWave() {
        Random random = new Random();
        for (int i = 0; i < barCount; i++) {
            // 生成一个钟形的波形
            float center = barCount / 2f;
            float dist = Math.abs(i - center) / center;
            float value = 1.0f - (float) Math.pow(dist, 1.5f) * 0.8f;
            value *= (0.5f + random.nextFloat() * 0.5f);
            fullWaveData[i] = value * 60f + 20f;
        }
    }
    //文件选择
    private void pickAudioFile() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        audioPickerLauncher.launch(intent);
    }
    /**
     * Copies the picked content to a cache file so FFmpeg and MediaPlayer can read a plain path,
     * then reads the title, duration and display name. It resets the handles, shows the editor and
     * starts waveform analysis on a new thread. If the copy fails, it returns early and the
     * previous state stays. A null input stream also ends in the catch.
     */
    private void handleSelectedAudioUri(Uri uri) {
        // 1. 将 URI 对应的真实文件复制到缓存目录
        File cacheFile = new File(getCacheDir(), "source_audio_" + System.currentTimeMillis());
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(cacheFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // 2. 复制完成，后续只使用这个 cacheFile 的路径; the previous pick's copy is no longer needed
            if (!audioPath.isEmpty()) new File(audioPath).delete();
            audioPath = cacheFile.getAbsolutePath();
            // Clearing this makes the next preview reset and re-prepare the player for the new
            // file.
            preparedPath = "";
        } catch (Exception e) {
            Log.e("RingEdit", "复制音频缓存失败", e);
            Toast.makeText(this, "读取音频失败", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A missing or unparsable duration throws, and the catch sets totalDuration to 0. That
            // disables the step buttons and save and shows zero times.
            totalDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (title == null) title = "audio";
            fileTitle.setText(title);
            // 提取后缀和文件名: from the picked file's name, since a title may hold dots and no extension
            String name = title;
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
            }
            // dotIndex > 0 ignores a dot in first position. "song.final.M4A" splits into
            // "song.final" and "m4a". ".ogg" has no extension by this rule, so it keeps the whole
            // name and uses mp3.
            int dotIndex = name.lastIndexOf('.');
            String ext = "mp3";
            if (dotIndex > 0) {
                originalFileName = name.substring(0, dotIndex);
                ext = name.substring(dotIndex + 1).toLowerCase(Locale.US);
                originalExt = ext;
            } else {
                originalFileName = name;
                originalExt = "mp3";
            }
            // Used as the MediaStore MIME type when saving on Android 10 and later.
            originalMimeType = getAudioMimeByExt(ext);
        } catch (Exception e) {
            totalDuration = 0;
        } finally {
            try { retriever.release(); } catch (IOException ignored) {}
        }
        startPos = 0.1f;
        endPos = 0.9f;
        currentPlayPos = -1f;
        if (cardEditor != null) cardEditor.setVisibility(View.VISIBLE);
        if (bigTime != null) bigTime.setVisibility(View.VISIBLE);

        // Analysis overwrites the shared bar array in place; the redraw is posted back to the UI
        // thread afterwards.
        new Thread(() -> {
            analyzeAudioWaveform(audioPath);
            runOnUiThread(() -> {
                editorView.invalidate();
                updateUI();
            });
        }).start();
        // Shows the new times right away, with the previous bars until analysis finishes.
        updateUI();
    }
    // 后缀转Mime
    private String getAudioMimeByExt(String ext) {
        // m4a and aac both map to audio/mp4. Any other extension falls back to audio/mpeg.
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/mp4";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            default: return "audio/mpeg";
        }
    }
    /**
     * Does nothing until the editor view has a width. The selection length needs a known duration:
     * 0.8 of a 200000 ms track shows 160.00 s.
     */
    private void updateUI() {
        if (editorView.getWidth() <= 0) return;

        timeLeft.setText(formatTimeShort(startPos));
        timeRight.setText(formatTimeShort(endPos));
        startTimeVal.setText(formatTimeLong(startPos));
        endTimeVal.setText(formatTimeLong(endPos));

        if (totalDuration > 0) {
            float durSec = (endPos - startPos) * totalDuration / 1000f;
            cutDurationText.setText(String.format("选中总长度: %.2f秒", durSec));
        }

        // With no playhead, the big label shows the start time.
        float displayPos = currentPlayPos >= 0 ? currentPlayPos : startPos;
        bigTime.setText(formatTimeLong(displayPos));

        editorView.invalidate();
    }

    // --- 时间格式化工具 ---
    private String formatTimeLong(float posPercent){
        if (totalDuration <= 0) return "00:00.00";
        long ms = (long) (posPercent * totalDuration);
        long min = (ms / 1000) / 60;
        long sec = (ms / 1000) % 60;
        long msPart = (ms % 1000) / 10;
        return String.format("%02d:%02d.%02d", min, sec, msPart);
    }
    private String formatTimeShort(float posPercent) {
        if (totalDuration <= 0) return "00:00";
        // Truncates to whole seconds; 73701 ms gives "01:13".
        long sec = (long) (posPercent * totalDuration / 1000f);
        long min = sec / 60;
        sec = sec % 60;
        return String.format("%02d:%02d", min, sec);
    }
    /**
     * 切换：播放/停止预览
     */
    private void switchPreview(){
        if (audioPath.isEmpty()) {
            Toast.makeText(this, "请先选择音乐", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPreviewing) {
            stopPreview();
        } else {
            startPreview(startPos, endPos);
        }
    }

    /**
     * 开始预览
     */
    private void startPreview(float start, float end) {
        requestAudioFocus();
        try {
            if (player == null) initPlayer();

            if (!preparedPath.equals(audioPath)) {
                // 需要切换文件：异步准备
                player.reset();
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                player.setAudioAttributes(attrs);
                player.setDataSource(audioPath);
                // Recorded before preparation completes, so later calls for the same file take the
                // seek-and-start path.
                preparedPath = audioPath;

                player.setOnPreparedListener(mp -> {
                    // Seeks to the start fraction captured by this call.
                    mp.seekTo((int) (totalDuration * start));
                    mp.start(); // 准备完自动开播
                    isPreviewing = true;
                    currentPlayPos = start;
                    previewBtn.setText("停止");
                    // Removing before posting keeps a single tick loop running.
                    tickHandler.removeCallbacks(previewTick);
                    tickHandler.post(previewTick);
                });

                player.prepareAsync(); // 后台准备，不阻塞UI
            } else {
                // 文件没变：直接快速Seek播放
                player.seekTo((int) (totalDuration * start));
                if (!player.isPlaying()) player.start();
                isPreviewing = true;
                currentPlayPos = start;
                previewBtn.setText("停止");
                tickHandler.removeCallbacks(previewTick);
                tickHandler.post(previewTick);
            }
        } catch (Exception e) {
            Log.e("RingEdit", "预览异常", e);
        }
    }

    /**
     * 停止预览（释放焦点）
     */
    private void stopPreview() {
        isPreviewing = false;
        tickHandler.removeCallbacks(previewTick);
        if (player != null) {
            try { if (player.isPlaying()) player.pause(); } catch (Exception ignored) {}
        }
        currentPlayPos = -1f;
        previewBtn.setText("试听");
        abandonAudioFocus();
        updateUI();
    }
// ==================== 裁剪编辑核心逻辑 ====================

    /**
     * 微调：开始/结束时间
     * @param type "start" 或 "end"
     * @param isPlus true=增加，false=减少
     */
    private void adjustPos(String type, boolean isPlus) {
        if (totalDuration <= 0) return;
        // 100 ms as a fraction of the track; for 200000 ms the step is 0.0005. The start stays
        // within [0, endPos - 0.01] and the end within [startPos + 0.01, 1], a 1% gap, which is 2
        // s on a 200 s track.
        float step = 100f / totalDuration; // 每次微调100ms

        if ("start".equals(type)) {
            if (isPlus) startPos = Math.min(startPos + step, endPos - 0.01f);
            else startPos = Math.max(0, startPos - step);
            updateUI();

            // Moving the start plays from the new start, either by seeking the running preview or
            // by starting one.
            if (isPreviewing) seekToPct(startPos);
            else startPreview(startPos, endPos);

        } else {
            if (isPlus) endPos = Math.min(1f, endPos + step);
            else endPos = Math.max(startPos + 0.01f, endPos - step);
            updateUI();

            // Moving the end plays the last PREVIEW_BACK_TIME before it, clamped to the start.
            float safeStart = Math.max(startPos, endPos - (PREVIEW_BACK_TIME / totalDuration));
            if (isPreviewing) seekToPct(safeStart);
            else startPreview(safeStart, endPos);
        }
    }

    /**
     * 拖拽/微调后，Seek到指定位置（不reset播放器）
     */
    private void seekToPct(float pct) {
        if (player != null && isPreviewing) {
            try {
                player.seekTo((int) (totalDuration * pct));
                currentPlayPos = pct; // 同步时间轴
            } catch (Exception ignored) {}
        }
    }
    /**
     * 将【当前播放位置】设为裁剪开始
     */
    private void setCurrentToStart() {
        // A playhead exists only while previewing or after a playhead or handle drag; otherwise
        // the button does nothing.
        if (currentPlayPos < 0) return;
        startPos = currentPlayPos;
        // If the new start reaches the end, the end is pushed 5% later, capped at 1; a start of
        // 0.97 gives an end of 1.0.
        if (startPos >= endPos) endPos = Math.min(1f, startPos + 0.05f);

        if (isPreviewing) seekToPct(startPos);
        else startPreview(startPos, endPos);
    }
    /**
     * 将【当前播放位置】设为裁剪结束
     */
    private void setCurrentToEnd() {
        if (currentPlayPos < 0) return;
        endPos = currentPlayPos;
        // Mirror rule: if the new end falls at or before the start, the start is pulled 5%
        // earlier, floored at 0.
        if (endPos <= startPos) startPos = Math.max(0, endPos - 0.05f);

        float safeStart = Math.max(startPos, endPos - (PREVIEW_BACK_TIME / totalDuration));
        if (isPreviewing) seekToPct(safeStart);
        else startPreview(safeStart, endPos);
    }

    /**
     * 波形区拖拽（拦截父容器滚动 + 自动试听）
     */
    private boolean onEditorTouch(View v, MotionEvent e) {
        float x = e.getX(), y = e.getY();
        int w = v.getWidth(), h = v.getHeight();
        // Touch x as a fraction of the width, clamped to 0..1 even when the finger leaves the
        // view.
        float p = Math.max(0, Math.min(x / w, 1));

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; downY = y;
                float sX = startPos * w, eX = endPos * w;
                float pX = currentPlayPos >= 0 ? currentPlayPos * w : sX;

                float sD = (float) Math.hypot(x - sX, y - 35);
                float eD = (float) Math.hypot(x - eX, y - (h - 95));
                boolean nearPlay = Math.abs(x - pX) < 60;

                if (sD < 80) activeCursor = 1;
                else if (eD < 80) activeCursor = 2;
                else if (nearPlay) activeCursor = 3;
                else activeCursor = 0;

                // 拖住游标拦截父容器（关键：不滚屏）
                if (activeCursor != 0) v.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - downX), dy = Math.abs(y - downY);
                // 水平拖拽优先拦截（不滚屏）
                if (dx > dy && dx > 10) v.getParent().requestDisallowInterceptTouchEvent(true);

                long now = System.currentTimeMillis();
                boolean canSeek = player != null && isPreviewing && (now - lastSeekTime) > SEEK_THROTTLE_MS;

                if (activeCursor == 1) { // 改开始
                    // The start is kept 5% before the end, and the playhead follows the handle.
                    float np = Math.min(p, endPos - 0.05f);
                    startPos = np; currentPlayPos = np;
                    if (canSeek) {
                        lastSeekTime = now;
                        try { player.seekTo((int) (np * totalDuration)); } catch (Exception ignored) {}
                    }
                }
                else if (activeCursor == 2) { // 改结束
                    // The end is kept 5% after the start.
                    float np = Math.max(p, startPos + 0.05f);
                    endPos = np; currentPlayPos = np;
                    if (canSeek) {
                        lastSeekTime = now;
                        try { player.seekTo((int) (np * totalDuration)); } catch (Exception ignored) {}
                    }
                }
                else if (activeCursor == 3) { // 拖波形试听
                    // The playhead drag stays within the selection.
                    float np = Math.max(startPos, Math.min(p, endPos));
                    currentPlayPos = np;
                    if (canSeek) {
                        lastSeekTime = now;
                        try { player.seekTo((int) (np * totalDuration)); } catch (Exception ignored) {}
                    }
                }
                updateUI();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Hands touch interception back to the parent for the next gesture.
                v.getParent().requestDisallowInterceptTouchEvent(false);

                // 松手：自动试听新片段
                if (totalDuration > 0 && !audioPath.isEmpty()) {
                    // -1 means nothing was grabbed, so a plain tap does not start playback.
                    // Releasing the end handle aims PREVIEW_BACK_TIME before the end.
                    float target = -1;
                    if (activeCursor == 1) target = startPos;
                    else if (activeCursor == 2) target = Math.max(startPos, endPos - (PREVIEW_BACK_TIME / totalDuration));
                    else if (activeCursor == 3) target = currentPlayPos;

                    if (target >= 0) {
                        if (player != null && isPreviewing) {
                            try { player.seekTo((int) (target * totalDuration)); } catch (Exception ignored) {}
                        } else {
                            startPreview(target, endPos);
                        }
                    }
                }
                activeCursor = 0;
                break;
        }
        return true;
    }
    // --- 保存铃声（Android 10+ 适配 + 淡入淡出支持，保存到 /Music/爱享投屏/铃声裁剪器）---
    private void clickSave() {
        // Stopping the preview first pauses playback and releases focus before the export.
        if (audioPath.isEmpty()) return;
        stopPreview();
        saveAudioCut();
    }

    /**
     * Converts the fractions to seconds, shrinks the fades to fit, then builds and runs an FFmpeg
     * command on a new thread, waiting up to 60 s. The output is first written to a temp file in
     * the cache. On success it is copied into MediaStore on Android 10+ or into a Music subfolder
     * file on older versions. A dialog then offers the system sound settings.
     */
    private void saveAudioCut() {
        if (audioPath.isEmpty() || totalDuration <= 0) {
            runOnUiThread(() -> Toast.makeText(this, "请先选择音频", Toast.LENGTH_SHORT).show());
            return;
        }

        // For a 200000 ms track with positions 0.1 to 0.9, startSec is 20 and targetLen is 160.
        float startSec = totalDuration * startPos / 1000f;
        float targetLen = (endPos - startPos) * totalDuration / 1000f;
        float fadeInSec = fadeInMs / 1000f;
        float fadeOutSec = fadeOutMs / 1000f;

        // When both fades exceed the cut, each is capped at half its length. For a 4 s cut with 3
        // s fades each becomes 2 s; with a 5 s fade-in and no fade-out it becomes 2 s and 0 s. The
        // seek bars are moved to match, and their listeners update the fields.
        if (fadeInSec + fadeOutSec > targetLen) {
            float halfLen = targetLen / 2f;
            fadeInSec = Math.min(fadeInSec, halfLen);
            fadeOutSec = Math.min(fadeOutSec, halfLen);
            final float finalIn = fadeInSec;
            final float finalOut = fadeOutSec;
            runOnUiThread(() -> {
                Toast.makeText(this, String.format(Locale.CHINA,
                        "淡入淡出已自动调整为 %.1f秒/%.1f秒", finalIn, finalOut), Toast.LENGTH_SHORT).show();
                seekBarFadeIn.setProgress((int)(finalIn * 1000));
                seekBarFadeOut.setProgress((int)(finalOut * 1000));
            });
        }

        final float realFadeInSec = fadeInSec;
        final float realFadeOutSec = fadeOutSec;

        // A name taken from the title may hold path separators, which would leave the music folder.
        final String saveFileName = (originalFileName + "-铃声." + originalExt).replace('/', '_');
        // Separate cache subfolder for export output; the temp name uses the timestamp and the
        // original extension.
        File cacheDir = new File(getCacheDir(), "ringtone_temp");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        File tempSaveFile = new File(cacheDir, "temp_" + System.currentTimeMillis() + "." + originalExt);
        File legacyFile = null;

        // Android 9及以下预创建路径
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android 10 the target is a direct file path, prepared here on the calling
            // thread.
            File legacyDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC), "爱享投屏/铃声裁剪器");
            if (!legacyDir.exists()) legacyDir.mkdirs();
            legacyFile = new File(legacyDir, saveFileName);
        }

        final File finalLegacyFile = legacyFile;

        new Thread(() -> {
            try {
                // 1. 执行FFmpeg（淡入淡出 / 纯裁剪）
                runOnUiThread(() -> Toast.makeText(this, "正在处理音频...", Toast.LENGTH_SHORT).show());

                String fadeCmd = "";
                // Fades of 0.05 s or less are left out. Because -ss comes before -i, output
                // timestamps start at 0, so the fade-in starts at 0 and the fade-out at targetLen
                // - fade; a 160 s cut with a 3 s fade-out starts it at 157.00.
                if (realFadeInSec > 0.05f) {
                    fadeCmd = String.format(Locale.US, "afade=t=in:ss=0:d=%.2f", realFadeInSec);
                }
                String fadeOutCmd = "";
                if (realFadeOutSec > 0.05f) {
                    float st = targetLen - realFadeOutSec;
                    if (st < 0) st = 0;
                    fadeOutCmd = String.format(Locale.US, "afade=t=out:st=%.2f:d=%.2f", st, realFadeOutSec);
                }
                // Both fades are joined with a comma into one filter chain.
                String audioFilter = "";
                if (!fadeCmd.isEmpty() && !fadeOutCmd.isEmpty()) audioFilter = fadeCmd + "," + fadeOutCmd;
                else if (!fadeCmd.isEmpty()) audioFilter = fadeCmd;
                else if (!fadeOutCmd.isEmpty()) audioFilter = fadeOutCmd;

                String cmd;
                // Stream copy (no re-encode) only when no filter is needed and the cut is at least
                // 10 s. Otherwise the audio is re-encoded, through -af when there is a filter (ffmpeg
                // rejects an empty filter graph).
                if (audioFilter.isEmpty() && targetLen >= 10f) {
                    // -map 0:a keeps only audio streams, and -t limits the output to the selection
                    // length.
                    cmd = String.format(Locale.US, "-ss %.3f -accurate_seek -i \"%s\" -map 0:a -t %.3f -c copy -y \"%s\"",
                            startSec, audioPath, targetLen, tempSaveFile.getAbsolutePath());
                } else {
                    // Without -c copy, FFmpeg re-encodes with its default encoder for the output
                    // extension.
                    cmd = String.format(Locale.US, "-ss %.3f -accurate_seek -i \"%s\" -map 0:a -t %.3f %s -y \"%s\"",
                            startSec, audioPath, targetLen, audioFilter.isEmpty() ? "" : "-af \"" + audioFilter + "\"", tempSaveFile.getAbsolutePath());
                }
                Log.d("RingEdit", "FFmpeg命令: " + cmd);

                CountDownLatch latch = new CountDownLatch(1);
                final boolean[] ok = {false};
                runningFfmpegSession = FFmpegKit.executeAsync(cmd, session -> {
                    ok[0] = ReturnCode.isSuccess(session.getReturnCode());
                    runningFfmpegSession = null;
                    if (!ok[0]) {
                        Log.e("RingEdit", "FFmpeg完整失败日志:\n" + session.getLogsAsString());
                    }
                    latch.countDown();
                });
                // The wait result is not checked; on a timeout ok stays false and is reported as a
                // failure.
                latch.await(60, TimeUnit.SECONDS);
                // If the activity is finishing, the thread returns without showing any message.
                if (isFinishing()) return;

                if (!ok[0] || !tempSaveFile.exists() || tempSaveFile.length() == 0) {
                    runOnUiThread(() -> Toast.makeText(this, "处理失败，请重试", Toast.LENGTH_SHORT).show());
                    return;
                }

                // 2. FFmpeg成功后，分两路执行
                boolean saveSuccess = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // ========== 路线A：Android 10+ 使用 MediaStore ==========
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Audio.Media.DISPLAY_NAME, saveFileName);
                    cv.put(MediaStore.Audio.Media.MIME_TYPE, originalMimeType);
                    cv.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/爱享投屏/铃声裁剪器/");
                    // The pending flag keeps the new entry hidden from other apps while its bytes
                    // are written; it is cleared once the copy is done.
                    cv.put(MediaStore.Audio.Media.IS_PENDING, 1);

                    Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
                    // A null insert result leaves saveSuccess false and shows the failure toast; a
                    // write exception goes to the outer catch.
                    if (uri != null) {
                        try (OutputStream os = getContentResolver().openOutputStream(uri);
                             InputStream is = new FileInputStream(tempSaveFile)) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = is.read(buf)) != -1) os.write(buf, 0, len);
                        }
                        ContentValues doneValues = new ContentValues();
                        doneValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                        getContentResolver().update(uri, doneValues, null, null);
                        saveSuccess = true;
                    }
                } else {
                    // ========== 路线B：Android 9及以下 使用传统文件IO ==========
                    if (finalLegacyFile != null) {
                        // Overwrites any existing file of the same name, then asks the media
                        // scanner to index it.
                        try (InputStream is = new FileInputStream(tempSaveFile);
                             OutputStream os = new FileOutputStream(finalLegacyFile)) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                os.write(buf, 0, len);
                            }
                        }
                        // 通知媒体库扫描新文件
                        MediaScannerConnection.scanFile(this, new String[]{finalLegacyFile.getAbsolutePath()}, null, null);
                        saveSuccess = true;
                    }
                }

                // 3. 清理临时文件
                tempSaveFile.delete();

                // 4. 统一弹窗提示
                final boolean finalSaveSuccess = saveSuccess;
                // The dialog reports the fade lengths actually used. Confirming opens the system
                // sound settings, and a toast with the menu path is shown if no activity handles
                // that intent.
                runOnUiThread(() -> {
                    if (finalSaveSuccess) {
                        new AlertDialog.Builder(this)
                                .setTitle("保存成功")
                                .setMessage(String.format(Locale.CHINA,
                                        "已保存到：\n内部存储/Music/爱享投屏/铃声裁剪器\n\n淡入: %.1f秒  淡出: %.1f秒",
                                        realFadeInSec, realFadeOutSec))
                                .setPositiveButton("确定", (dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
                                    } catch (Exception e) {
                                        Toast.makeText(this, "请手动进入设置->声音->铃声", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .show();
                    } else {
                        Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                Log.e("RingEdit", "保存异常", e);
                // Every exception in the export thread ends here with the exception message in a
                // toast.
                runOnUiThread(() -> Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }


    // 自定义画波形+裁剪条
    private class WaveDrawView extends Drawable {
        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint playLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The wave paint's colour and width are set per bar in draw; the handle and playhead
         * paints are fixed.
         */
        public WaveDrawView() {
            wavePaint.setStrokeCap(Paint.Cap.ROUND); // 柱子两端圆角
            linePaint.setColor(COLOR_START_END); linePaint.setStrokeWidth(6f);
            playLinePaint.setColor(COLOR_PLAY_LINE); playLinePaint.setStrokeWidth(4f);
        }
        /**
         * The wave area is h - 130 tall and centred at waveH/2 + 35, so its top lines up with the
         * start handle at y = 35. A bar value of 50 with h = 530 gives waveH 400 and spans ±100
         * px. Bars are spaced w/(barCount - 1) so the first sits at x = 0 and the last at x = w. A
         * bar is coloured as selected when its fraction lies within [startPos, endPos].
         */
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds(); int w=b.width(), h=b.height();
            if (w <= 0 || fullWaveData == null) return;
            int waveH = h - 130, centerY = waveH / 2 + 35;
            float barW = (float) w / (barCount - 1);
            for (int i = 0; i < barCount; i++) {
                float pct = (float) i / (barCount - 1);
                // 选中区间与未选中区间使用不同颜色
                int c = (pct >= startPos && pct <= endPos) ? COLOR_WAVE_SELECTED : COLOR_WAVE_NORMAL;
                wavePaint.setColor(c);
                wavePaint.setStrokeWidth(barW * 0.75f);
                float x = i * barW, hFactor = (fullWaveData[i] / 100f) * (waveH / 2f);
                canvas.drawLine(x, centerY - hFactor, x, centerY + hFactor, wavePaint);
            }
            float sX = startPos*w, eX = endPos*w; int oBot = h-95;
            canvas.drawLine(sX, 35, sX, oBot, linePaint); canvas.drawLine(eX, 35, eX, oBot, linePaint);
            canvas.drawCircle(sX, 35, 18, linePaint); canvas.drawCircle(eX, oBot, 18, linePaint);
            // With no playhead, the play line is drawn on the start handle.
            float pX = currentPlayPos>=0 ? currentPlayPos*w : sX;
            canvas.drawLine(pX, 35, pX, oBot, playLinePaint);
        }
        /**
         * Alpha and colour filters are ignored; the drawable reports itself as opaque.
         */
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter c){}
        @Override public int getOpacity(){return android.graphics.PixelFormat.OPAQUE;}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also releases audio focus, through stopPreview.
        stopPreview(); // 最小化自动停止
    }

    @Override
    protected void onDestroy() {
        // Cancels any running FFmpeg job and releases the player. Background threads check
        // isFinishing after their wait and then return without further UI work.
        super.onDestroy();
        if (runningFfmpegSession != null) {
            FFmpegKit.cancel(runningFfmpegSession.getSessionId());
            runningFfmpegSession = null;
        }
        if(player != null) player.release();
        abandonAudioFocus();
        tickHandler.removeCallbacks(previewTick);
    }

    private int getStatusBarHeight() {
        // Looks up the platform status_bar_height dimension and returns 0 if it is missing.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }
    /**
     * 判断颜色是否为亮色
     */
    private boolean isLightColor(int color) {
        // Rec. 601 luma weights that sum to 1. Mid-grey 0xFF808080 gives 128/255 ≈ 0.502, which
        // counts as light.
        float luma = (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
        return luma >= 0.5f;
    }
    /**
     * 状态栏 + 导航栏 全局初始化（统一管理）
     * 使用方式：直接调用 initStatusBar() 即可
     */
    private void initStatusBar() {
        Window window = getWindow();
        // 1. 沉浸式：半透明导航栏，由窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 2. 状态栏+导航栏 全透明
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // 3. Android 11+ 取消系统自动缩进，内容铺满
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        // 4. 自动获取页面背景色，适配字体/图标颜色
        View root = findViewById(R.id.about_root);
        int bgColor = Color.BLACK;
        if (root != null && root.getBackground() instanceof ColorDrawable) {
            bgColor = ((ColorDrawable) root.getBackground()).getColor();
        }
        boolean isLight = isLightColor(bgColor);
        // 5. 状态栏 + 导航栏 图标黑/白 自动适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // 状态栏图标：亮页面→深色字，暗页面→白色字
                controller.setSystemBarsAppearance(
                        isLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
                // 导航栏图标：同样自适应
                controller.setSystemBarsAppearance(
                        isLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status bar. This
            // call replaces the light-status-bar flag set in onCreate, and the light navigation
            // flag exists only from Android O on.
            int baseFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            int flags = isLight ? (baseFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : baseFlags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= (isLight ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
        // 6. 给标题栏加顶部 Padding，避免标题被状态栏遮住
        if (root != null) root.setPadding(0, getStatusBarHeight(), 0, 0);
    }
}
