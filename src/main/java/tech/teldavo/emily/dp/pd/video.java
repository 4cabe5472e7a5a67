/*
 * Plays a list of media entries taken from ViewerCache one at a time, through a single ExoPlayer
 * that is attached only to the PlayerView of the selected pager page. Entries whose path ends in
 * an audio extension switch the screen to a music layout: circular album art, a spinning cover, a
 * shader background tinted from the art, swipe and broadcast controls, and loop, single or random
 * order. Other entries play as paged video with a positioned watermark, a full-screen toggle and a
 * save button. Saving a network video shows a reward ad first when one is loaded and the item has
 * not been rewarded yet, then downloads the original URL into a DCIM subfolder on a worker thread.
 * Page selection, track changes and lifecycle callbacks all pass through handleMediaDisplay and
 * playCurrent, which rely on currentIndex indexing the parallel URL, title and index lists.
 */
package tech.teldavo.emily.dp.pd;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.transition.TransitionInflater;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.hzhj.openads.HJAdsSdkReward;
import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;
import com.ixleza.java.kernel.BackdropEffectScope;
import com.ixleza.java.kernel.GlassShape;
import com.ixleza.java.kernel.LiquidButton;
import com.ixleza.java.kernel.LiquidGlassView;
import com.ixleza.java.kernel.LiquidSlider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Expects ViewerCache to be filled before launch and reads the start position from the
 * current_index extra. On leaving it returns RESULT_OK with final_index, the caller-side index of
 * the item last shown. Album-art loading and downloads run on their own threads and hand their UI
 * changes back through runOnUiThread.
 */
public class video extends Activity {

    /**
     * Logcat tag for playback, gesture and album-art messages; the step trace goes to LOG_FILE
     * instead.
     */
    private static final String TAG = "MusicDir";
    /**
     * Opened in append mode by logStep on every call, so lines from earlier sessions stay in the
     * file.
     */
    private static final String LOG_FILE = "video_full.log";
    private static final String CRASH_TAG = "VIDEO_CRASH";
    /**
     * Length in milliseconds of both the watermark fade-in and the fade-out.
     */
    private static final long WATERMARK_FADE_DURATION = 300;
    // 仅在「主动退出播放页」时置 true
    public static boolean IS_PLAYER_EXITING = false;// 激励广告ID
    /**
     * Passed to HJRewardAdRequest in initRewardAd as the slot identifier of the reward ad.
     */
    public static final String REWARD_PLACEMENT_ID = "YOUR_REWARD_PLACEMENT_ID";

    /**
     * Horizontal travel in dp that a music swipe must exceed; at density 3 this is 150 px.
     */
    private static final float SWIPE_THRESHOLD_DP = 50f;
    /**
     * Vertical travel in dp a music swipe must stay under, so steep diagonal drags are not treated
     * as track changes; at density 3 this is 240 px.
     */
    private static final float SWIPE_VERTICAL_LIMIT_DP = 80f;
    /**
     * Minimum gap in milliseconds between two unforced color samples in sampleVideoColorIfNeeded.
     */
    private static final long COLOR_SAMPLE_INTERVAL = 3000;
    /**
     * Number of posted re-attempts startLiquidShaderSafe makes while the shader view still has
     * zero size before it gives up.
     */
    private static final int LIQUID_SHADER_MAX_RETRY = 30;

    private void logStep(String step) {
        try {
            File dir = getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is not available; no line is
            // written then.
            if (dir == null) return;
            File f = new File(dir, LOG_FILE);
            // The writer is opened and closed on every call, so no file handle is held between
            // steps.
            FileWriter fw = new FileWriter(f, true);

            String url = null;
            // Guarded on its own because logStep already runs in onCreate before the lists are
            // taken from ViewerCache; any failure just leaves url null.
            try { if (currentIndex >= 0 && currentIndex < videoUrls.size()) url = videoUrls.get(currentIndex); } catch (Throwable i) { }

            String exoState = "null";
            // Reports the media3 Player state number (1 idle, 2 buffering, 3 ready, 4 ended), or
            // the text null before initExoPlayer has run.
            try { if (exoPlayer != null) exoState = String.valueOf(exoPlayer.getPlaybackState()); } catch (Throwable e) { }

            // URLs longer than 80 characters are cut to their first 80 followed by "...", which
            // keeps each line short.
            String line = new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US)
                    .format(new java.util.Date()) + "  [" + step + "]"
                    + "  idx=" + currentIndex
                    + "  music=" + isMusicType
                    + "  horizon=" + isFullScreen
                    + "  local=" + (isLocalVideo() ? "1" : "0")
                    + "  exo=" + exoState
                    + "  url=" + (url == null ? "null"
                    : (url.length() > 80 ? url.substring(0, 80) + "..." : url))
                    + "\n";

            fw.write(line);
            fw.close();
        } catch (Throwable ignored) { }
    }

    // 模式常量
    public static final int MODE_LOOP = 0;
    /**
     * Play-mode values stored under SP_KEY_MODE; cyclePlayMode steps through them with (mode + 1)
     * % 3, so they have to stay 0, 1 and 2.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_RANDOM = 2;
    /**
     * Private preferences file read in loadPlayMode and written in savePlayMode.
     */
    private static final String SP_NAME = "player_mode_pref";
    private static final String SP_KEY_MODE = "play_mode";
    private static final String SP_KEY_RANDOM_HISTORY = "random_history";
    private static final String SP_KEY_RANDOM_POS = "random_pos";

    /**
     * Holds the pager; initView sets its height to 30% of the screen, and entering full screen
     * stretches it to MATCH_PARENT.
     */
    private RelativeLayout playerArea;
    /**
     * v_control_layout is looked up again in onCreate after initView; showControls and
     * hideControls switch it between VISIBLE and GONE.
     */
    private LinearLayout titleBar, v_control_layout;
    private LinearLayout detailBar;
    /**
     * full is hidden on tablets, for music and for portrait-shaped video, and its icon swaps
     * between the enter and leave images.
     */
    private ImageView go_back, full;
    private TextView tv_detail_title;
    private ViewPager2 viewPager;
    private LinearLayout watermarkLayout;
    private ProgressBar v_loading;
    /**
     * Range is the current item's duration in milliseconds, or 0 to 100 until a duration is known;
     * the value is the playback position in milliseconds.
     */
    private LiquidSlider v_seekbar;
    private TextView v_time_now, v_time_end, video_title;
    private ImageView v_play_btn;
    private LiquidButton btnSaveVideo;
    /**
     * Starts as the container found by id, but initView replaces it with the button's direct
     * parent when that parent is a View, so visibility changes always reach the button's wrapper.
     */
    private View btnSaveContainer;

    private RelativeLayout musicUiContainer;
    private com.ixleza.java.kernel.LiquidGlassView musicAlbumCard;
    /**
     * Animated background behind the music layout; it is only started on Android 13 and above.
     */
    private LiquidShaderView musicBgShader;
    private ImageView musicAlbumArt;
    private ImageView musicVinylArm;
    private TextView musicSongTitle;
    private View musicGestureLayer;
    /**
     * Ring view drawn around the album art in the music layout.
     */
    private VinylRingView musicVinylRings;

    /**
     * Selection checkbox for local media lists; a tap flips the selected flag of the matching
     * Media entry in ViewerCache.videoMediaList.
     */
    private ImageView ivCheck;

    private HJAdsSdkReward rewardVideoAd;
    /**
     * Set by the reward callback or by a finished save, cleared whenever another item is shown;
     * once set, a save runs without another ad.
     */
    private boolean isRewardAdWatched = false;
    /**
     * Set by the ad load callbacks; while false, a save click skips the ad and downloads directly.
     */
    private boolean isAdLoaded = false;
    /**
     * URL captured at click time and read by performSaveVideoDirect, which may run later from the
     * reward callback.
     */
    private String pendingSaveUrl = null;
    /**
     * Guards against a second download starting while one is still running; cleared by
     * restoreSaveButton or the success callback.
     */
    private boolean isSaving = false;

    /**
     * The four lists are read in parallel by currentIndex: playback URL, URL to download, title,
     * and the caller's own index for final_index.
     */
    private ArrayList<String> videoUrls = new ArrayList<>();
    private ArrayList<String> originalVideoUrls = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<Integer> originalIndex = new ArrayList<>();

    private ExoPlayer exoPlayer;
    private int currentIndex = 0;
    /**
     * Created with no Looper during construction, so it posts to the main thread; the hide timer,
     * progress timer and delayed resume share it, and onDestroy clears all of its callbacks.
     */
    private Handler handler = new Handler();
    private boolean isFullScreen = false;
    /**
     * Position in milliseconds saved in onPause for video only, used by onResume to seek back when
     * it is above 0.
     */
    private int currentPosition = 0;
    private boolean isMusicType = false;
    /**
     * Read once in onCreate; screenHeight sets the 30% player area height.
     */
    private int screenWidth, screenHeight;
    private boolean isControlVisible = true;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending hide.
     */
    private Runnable hideControlRunnable = this::hideControls;
    private ObjectAnimator coverRotation;
    /**
     * Both seeking flags pause the progress timer's slider writes during a drag; the slider
     * listener clears them one second after its seek runs.
     */
    private boolean isSeeking = false;
    private boolean isUserSeekingNow = false;

    /**
     * Last position written to the slider; -1 forces the next timer tick to write whatever the
     * player reports.
     */
    private int lastSyncedPos = -1;

    /**
     * Set once the watermark has been positioned for the current page, which ends the retry loop;
     * page changes, full-screen toggles and configuration changes clear it.
     */
    private boolean watermarkFixedForCurrentPage = false;

    /**
     * Index of the last music track shown, used to log the direction of a track change; -1 while
     * video is shown.
     */
    private int lastMusicIndex = -1;

    private VideoPagerAdapter pagerAdapter;

    /**
     * True while a zero-size retry of startLiquidShaderSafe is posted, so repeated callers do not
     * queue more than one.
     */
    private boolean liquidShaderStartPending = false;

    /**
     * Shared element name passed by the caller; when present, the enter transition waits for the
     * first pre-draw.
     */
    private String sharedTransitionName;

    /**
     * Set by a user pause and cleared on play; onResume and a focus gain do not restart playback
     * while it is set.
     */
    private boolean userManuallyPaused = false;
    private boolean hasAudioFocus = false;

    /**
     * One of the MODE_ values, loaded from preferences in initView and changed only by
     * cyclePlayMode.
     */
    private int playMode = MODE_LOOP;
    /**
     * Indices played in random mode, with randomHistoryPos pointing at the current entry; previous
     * and next walk this list before drawing new indices.
     */
    private final ArrayList<Integer> randomHistory = new ArrayList<>();
    private int randomHistoryPos = -1;

    private float gestureDownX = 0f, gestureDownY = 0f;

    private AudioManager audioManager;
    /**
     * Built only on Android 8 and above; older versions request focus with
     * audioFocusChangeListener directly.
     */
    private AudioFocusRequest audioFocusRequest;
    // 旧版 API 申请与释放焦点须使用同一个监听器实例
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = this::onAudioFocusChange;

    /**
     * Three RGB triples in the 0 to 1 range, one per horizontal band of the sampled image, top to
     * bottom; these defaults show until a frame or cover has been sampled.
     */
    private float[] dominantColors = new float[]{
            0.1f, 0.95f, 0.65f,
            0.25f, 0.35f, 0.95f,
            0.55f, 0.2f,  0.85f
    };

    /**
     * Wall-clock time of the last color sample, used by the throttle in sampleVideoColorIfNeeded.
     */
    private long lastColorSampleTime = 0L;

    /**
     * The running progress loop, kept so stopProgressTimer can remove it before a new one starts.
     */
    private Runnable progressRunnable;

    // -------------------- onCreate --------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // ==================== 崩溃日志：独立文件，先于一切日志之前安装 ====================
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Replaces the process-wide default handler for every thread, then appends a report
            // with device details, the current item, its URL, the ExoPlayer state and the stack
            // trace to video_crash.txt. Errors while writing are ignored so the process still
            // ends.
            try {
                File dir = getExternalFilesDir(null);
                if (dir != null) {
                    File crashFile = new File(dir, "video_crash.txt");
                    FileWriter crashWriter = new FileWriter(crashFile, true);

                    // 当前播放状态
                    String url = null;
                    // Guarded separately because the crash may happen before the lists are
                    // assigned or while they are in an odd state.
                    try { if (currentIndex >= 0 && currentIndex < videoUrls.size()) url = videoUrls.get(currentIndex); } catch (Throwable i) { }

                    crashWriter.write("\n\n========== VIDEO CRASH ==========\n");
                    crashWriter.write("Time        : " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date()) + "\n");
                    crashWriter.write("Thread      : " + (t != null ? t.getName() : "unknown") + "\n");
                    crashWriter.write("Model       : " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
                    crashWriter.write("Brand       : " + Build.BRAND + "\n");
                    crashWriter.write("Device      : " + Build.DEVICE + "\n");
                    crashWriter.write("Android     : " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n");
                    crashWriter.write("isMusicType : " + isMusicType + "\n");
                    crashWriter.write("currentIndex: " + currentIndex + "\n");
                    crashWriter.write("Horizon     : " + isFullScreen + "\n");
                    crashWriter.write("videoMode   : " + ViewerCache.videoMode + "\n");
                    crashWriter.write("isLocalVideo: " + isLocalVideo() + "\n");
                    crashWriter.write("url         : " + url + "\n");
                    crashWriter.write("ExoPlayer   : " + (exoPlayer != null ? exoPlayer.getPlaybackState() : "null") + "\n");
                    crashWriter.write("----------------------------------------\n");
                    crashWriter.write(android.util.Log.getStackTraceString(e));
                    crashWriter.write("==========================================\n");

                    crashWriter.close();
                }
            } catch (Throwable ignored) { }

            // Ends the process directly instead of handing the exception on to the previously
            // installed default handler.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        });
        // =====================================================================

        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        logStep("onCreate-enter");
        // Window features and shared-element transitions are set before super.onCreate and
        // setContentView, because window features cannot be requested after the content has been
        // added.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().setSharedElementEnterTransition(
                TransitionInflater.from(this).inflateTransition(R.transition.shared_element)
        );
        getWindow().setSharedElementReturnTransition(
                TransitionInflater.from(this).inflateTransition(R.transition.shared_element)
        );

        super.onCreate(savedInstanceState);

        // While the static exit flag is still set, this instance finishes before inflating any
        // view or starting a player.
        if (IS_PLAYER_EXITING) {
            finish();
            return;
        }

        setContentView(R.layout.activity_video_player);

        hideSystemUi();

        // Phones are held in their natural orientation and rotate only through toggleFullScreen;
        // tablets follow the sensor freely and hide the full-screen button.
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // Sets a transparent status bar with dark icons and a black navigation bar;
        // setSystemUiVisibility replaces the immersive flags that hideSystemUi set just above.
        showStatusBar();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // These are the ViewerCache list objects themselves, so changes made to them elsewhere
        // show up here as well.
        videoUrls = ViewerCache.videoUrls;
        originalVideoUrls = ViewerCache.originalVideoUrls;
        titles = ViewerCache.videoTitles;
        originalIndex = ViewerCache.videoOriginalIndex;
        // Defaults to the first item when the extra is missing.
        currentIndex = getIntent().getIntExtra("current_index", 0);

        sharedTransitionName = getIntent().getStringExtra("shared_transition_name");

        // Missing lists become empty, so every size check sees no items and getItemCount returns
        // 0.
        if (videoUrls == null) videoUrls = new ArrayList<>();
        if (originalVideoUrls == null) originalVideoUrls = new ArrayList<>();
        if (titles == null) titles = new ArrayList<>();
        if (originalIndex == null) originalIndex = new ArrayList<>();

        watermarkFixedForCurrentPage = false;

        // Must precede the first playCurrent, which calls requestAudioFocus and needs audioManager
        // set.
        initAudioFocus();
        // Registered before playback starts so notification actions reach this instance from the
        // first track on.
        registerMusicControlReceiver();

        // Starts MusicPlaybackService in foreground form on Android 8 and above, then after 300 ms
        // calls startAfterVideoConnected on the instance if it exists; a failed start is only
        // logged.
        try {
            Intent serviceIntent = new Intent(this, MusicPlaybackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            handler.postDelayed(() -> {
                if (MusicPlaybackService.getInstance() != null) {
                    MusicPlaybackService.getInstance().startAfterVideoConnected();
                }
            }, 300);
        } catch (Exception e) {
            Log.e(TAG, "start MusicPlaybackService failed", e);
        }

        // Starts the reward ad load; the save button stays disabled from initView until a load
        // callback enables it.
        initRewardAd();

        // initView has to run first: initExoPlayer attaches listeners to views it looks up and
        // posts the first playCurrent onto viewPager.
        initView();
        initExoPlayer();

        v_control_layout = findViewById(R.id.v_control_layout);
        // Schedules the controls to hide 5 s from now for video.
        resetHideTimer();
        // With isFullScreen false this call takes the enter branch, which hides the bars, hides
        // titleBar and detailBar and stretches playerArea to fill its parent. isFullScreen is reset
        // to false just below, so back handling and the save button treat the page as not full
        // screen while those layout changes stay in place.
        toggleFullScreen();

        isFullScreen = false;
        // The pre-draw listener removes itself on its first call, so the postponed transition is
        // started exactly once.
        if (sharedTransitionName != null) {
            postponeEnterTransition();
            View rootView = getWindow().getDecorView();
            rootView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                            startPostponedEnterTransition();
                            return true;
                        }
                    });
        }

        logStep("onCreate-end");
    }

    /**
     * A back press in full screen only leaves full screen, restoring portrait on phones and
     * showing the controls; outside full screen it closes the page and returns the caller's index
     * as final_index, or -1 when currentIndex has no mapping.
     */
    @Override
    public void onBackPressed() {
        logStep("onBackPressed-enter");

        if (isFullScreen) {
            isFullScreen = false;
            if (needRotate()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            full.setImageResource(R.drawable.full);
            updateSaveButtonVisibility();
            showControls();
            return;
        }

        Intent result = new Intent();
        // Example: with originalIndex [4, 9, 12] and currentIndex 1 the caller receives 9.
        int realIndex = (currentIndex >= 0 && currentIndex < originalIndex.size())
                ? originalIndex.get(currentIndex)
                : -1;
        result.putExtra("final_index", realIndex);
        setResult(RESULT_OK, result);

        // The exit flag is set before finishing so onDestroy stops MusicPlaybackService; the
        // notification is reset to its empty state right away.
        IS_PLAYER_EXITING = true;
        restoreEmptyNotificationIfNeeded();
        abandonAudioFocus();
        postponeEnterTransition();

        // Runs the shared-element return transition when one was set up, then finishes.
        finishAfterTransition();
    }

    /**
     * The video frame moves on rotation or resize, so the watermark is hidden and placed again: up
     * to 11 attempts, the first after 300 ms and the rest 150 ms apart.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logStep("onConfigurationChanged");
        if (watermarkLayout != null && viewPager != null) {
            scheduleWatermarkRecalc(300, 10);
        }
    }

    // ==================== 激励广告 ====================
    private boolean isLocalVideo() {
        if (currentIndex < 0 || currentIndex >= videoUrls.size()) return true;
        String url = videoUrls.get(currentIndex);
        if (url == null) return true;
        url = url.toLowerCase();
        return !(url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * ViewerCache.videoMode decides first: LOCAL qualifies only with a non-empty videoMediaList,
     * NETWORK never does, and any other mode falls back to the URL check in isLocalVideo.
     */
    private boolean isLocalVideoMode() {
        if (ViewerCache.videoMode == ViewerCache.Mode.LOCAL) {
            return ViewerCache.videoMediaList != null && !ViewerCache.videoMediaList.isEmpty();
        } else if (ViewerCache.videoMode == ViewerCache.Mode.NETWORK) {
            return false;
        }
        return isLocalVideo();
    }

    private void updateCheckVisibility() {
        if (ivCheck == null) return;
        // 直接读缓存，不访问文件系统，几乎零开销
        ivCheck.setVisibility(isLocalVideoMode() ? View.VISIBLE : View.GONE);
    }

    private boolean isMusicUrl(String url) {
        if (url == null) return false;
        String path = url.toLowerCase();
        int qIdx = path.indexOf('?');
        if (qIdx > 0) path = path.substring(0, qIdx);
        int sharpIdx = path.indexOf('#');
        if (sharpIdx > 0) path = path.substring(0, sharpIdx);
        return path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".flac")
                || path.endsWith(".aac") || path.endsWith(".m4a") || path.endsWith(".ogg")
                || path.endsWith(".opus") || path.endsWith(".wma") || path.endsWith(".amr")
                || path.endsWith(".mid") || path.endsWith(".midi");
    }

    /**
     * Shown only for remote items outside full screen; the container gets the same visibility so
     * its glass wrapper disappears along with the button.
     */
    private void updateSaveButtonVisibility() {
        if (btnSaveVideo == null) return;
        boolean shouldShow = !isLocalVideo() && !isFullScreen;
        int visibility = shouldShow ? View.VISIBLE : View.GONE;
        btnSaveVideo.setVisibility(visibility);
        if (btnSaveContainer != null) {
            btnSaveContainer.setVisibility(visibility);
        }
    }

    /**
     * Shows the box only in local mode and draws the selected flag of the Media entry at
     * currentIndex; when the index falls outside videoMediaList the box keeps its previous image.
     */
    private void refreshCheckUi() {
        if (ivCheck == null) return;
        boolean canCheck = isLocalVideoMode();
        if (!canCheck) {
            ivCheck.setVisibility(View.GONE);
            return;
        }
        ivCheck.setVisibility(View.VISIBLE);
        java.util.List<LocalMediaActivity.Media> list = ViewerCache.videoMediaList;
        if (list != null && currentIndex >= 0 && currentIndex < list.size()) {
            LocalMediaActivity.Media media = list.get(currentIndex);
            ivCheck.setImageResource(media.selected
                    ? R.drawable.ic_checkbox_checked
                    : R.drawable.ic_checkbox_unchecked);
        }
    }

    /**
     * Builds the request for REWARD_PLACEMENT_ID and a listener whose every UI change is posted
     * through runOnUiThread. A load success or failure both re-enable saving; after a failure
     * isAdLoaded stays false, so handleSaveButtonClick saves without an ad.
     */
    private void initRewardAd() {
        logStep("initRewardAd-enter");

        HJRewardAdRequest request = new HJRewardAdRequest(REWARD_PLACEMENT_ID, null, null);

        HJOnAdsSdkRewardListener listener = new HJOnAdsSdkRewardListener() {
            @Override
            public void onVideoAdLoadSuccess(String slotId) {
                logStep("ad-loadSuccess");
                runOnUiThread(() -> {
                    // The label and enabled state change only when this item has not been rewarded
                    // yet, so a saved item keeps its saved state.
                    isAdLoaded = true;
                    if (!isRewardAdWatched) {
                        btnSaveVideo.setEnabled(true);
                        btnSaveVideo.setText("保存原视频");
                    }
                });
            }

            @Override
            public void onVideoAdLoadError(HJAdError adError, String slotId) {
                logStep("ad-loadError:" + (adError != null ? adError.toString() : "null"));
                runOnUiThread(() -> {
                    isAdLoaded = false;
                    if (!isRewardAdWatched) btnSaveVideo.setEnabled(true);
                });
            }

            @Override
            public void onVideoAdPlayStart() {
                logStep("ad-playStart");
                // Disabled while the ad plays so another tap cannot start a second ad or a
                // download.
                runOnUiThread(() -> btnSaveVideo.setEnabled(false));
            }

            @Override
            public void onVideoAdPlayEnd() {
                logStep("ad-playEnd");
            }

            @Override
            public void onVideoAdClicked() {
                logStep("ad-clicked");
            }

            @Override
            public void onVideoRewarded(String slotId, HJRewardVerify rewardVerify) {
                logStep("ad-rewarded");
                runOnUiThread(() -> {
                    isRewardAdWatched = true;
                    btnSaveVideo.setEnabled(false);
                    performSaveVideoDirect();
                });
            }

            // Closing without the reward re-enables the button and shows a hint; after a reward,
            // performSaveVideoDirect already controls the button state.
            @Override
            public void onVideoAdClosed() {
                logStep("ad-closed");
                runOnUiThread(() -> {
                    if (!isRewardAdWatched) {
                        btnSaveVideo.setEnabled(true);
                        Toast.makeText(video.this, "需要完整观看广告才能保存哦~", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onVideoAdPlayError(HJAdError adError, String slotId) {
                logStep("ad-playError:" + (adError != null ? adError.toString() : "null"));
                runOnUiThread(() -> {
                    if (!isRewardAdWatched) btnSaveVideo.setEnabled(true);
                });
            }
        };

        // loadAd is called only here; showRewardAd checks isReady again before showing.
        rewardVideoAd = new HJAdsSdkReward(this, request, listener);
        rewardVideoAd.loadAd();
        logStep("initRewardAd-afterLoadAd");
    }

    /**
     * Falls back to a direct save when the ad object is missing or not ready. The map carries a
     * source tag and the item title, or a fixed placeholder when no title exists; the listener
     * above then drives the rest.
     */
    private void showRewardAd() {
        logStep("showRewardAd-enter");

        if (rewardVideoAd == null || !rewardVideoAd.isReady()) {
            performSaveVideoDirect();
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("source", "video_save");
        String title = (currentIndex < titles.size()) ? titles.get(currentIndex) : null;
        map.put("video_title", title != null ? title : "未知视频");
        rewardVideoAd.show(map);
    }

    /**
     * Ignored while a download runs and for local items. The URL to save is the original URL when
     * present and non-empty, otherwise the playback URL. A rewarded item or a failed ad load saves
     * at once; otherwise the ad is shown and onVideoRewarded starts the download.
     */
    private void handleSaveButtonClick() {
        logStep("handleSaveButtonClick");
        if (isSaving || isLocalVideo()) return;

        String saveUrl = null;
        if (currentIndex < originalVideoUrls.size()) {
            saveUrl = originalVideoUrls.get(currentIndex);
        }
        if (saveUrl == null || saveUrl.isEmpty()) {
            saveUrl = (currentIndex < videoUrls.size()) ? videoUrls.get(currentIndex) : null;
        }
        if (saveUrl == null || saveUrl.isEmpty()) {
            Toast.makeText(this, "视频路径为空", Toast.LENGTH_SHORT).show();
            return;
        }

        pendingSaveUrl = saveUrl;

        if (isRewardAdWatched) {
            performSaveVideoDirect();
            return;
        }
        if (!isAdLoaded) {
            performSaveVideoDirect();
            return;
        }
        showRewardAd();
    }
// ==================== 视图初始化 ====================
    private void initView() {
        // Looks up every view, styles the glass save button and album card, wires the checkbox,
        // play-mode button and pager callback, and sets the first layout: title bar below the
        // status bar, player area at 30% of the screen height, watermark hidden at the origin, and
        // saving disabled until the ad load reports back.
        logStep("initView-enter");

        viewPager = findViewById(R.id.v_view_pager);
        v_loading = findViewById(R.id.v_loading);
        v_seekbar = findViewById(R.id.v_seekbar);
        v_time_now = findViewById(R.id.v_time_now);
        v_time_end = findViewById(R.id.v_time_end);
        v_play_btn = findViewById(R.id.v_play_btn);
        go_back = findViewById(R.id.go_back);
        full = findViewById(R.id.full);
        btnSaveVideo = findViewById(R.id.btn_save_video);
        titleBar = findViewById(R.id.bj);
        detailBar = findViewById(R.id.bj2);
        playerArea = findViewById(R.id.Aview);
        video_title = findViewById(R.id.video_title);
        tv_detail_title = findViewById(R.id.tv_detail_title);
        watermarkLayout = findViewById(R.id.watermark_layout);
        btnSaveContainer = findViewById(R.id.btn_save_video_container);
        if (btnSaveVideo != null) {
            ViewParent parent = btnSaveVideo.getParent();
            if (parent instanceof View) {
                btnSaveContainer = (View) parent;
            }
        }

        btnSaveVideo.setShape(GlassShape.capsule());
        btnSaveVideo.setText("获取视频中");
        btnSaveVideo.setTextColor(ContextCompat.getColor(this, R.color.on_primary_cream));
        btnSaveVideo.setTextSizeSp(15f);
        btnSaveVideo.setAdaptiveContentColorEnabled(false);
        // Radii are given in dp and scaled by density: at density 3 the blur is 36 px and both
        // lens values 72 px.
        btnSaveVideo.setEffects(new LiquidGlassView.Effects() {
            @Override
            public void apply(BackdropEffectScope effects) {
                float density = video.this.getResources().getDisplayMetrics().density;
                effects.vibrancy();
                effects.blur(12f * density);
                effects.lens(24f * density, 24f * density, false, true);
            }
        });

        String title = "";
        if (currentIndex < titles.size()) title = titles.get(currentIndex);
        video_title.setText(title);
        tv_detail_title.setText("当前标题：" + title);

        btnSaveVideo.setOnClickListener(v -> handleSaveButtonClick());

        v_seekbar.setAccentColor(ContextCompat.getColor(this, R.color.primary_cream));
        // ARGB color whose alpha byte 0x33 makes the track about 20% opaque.
        v_seekbar.setTrackColor(0x33E0A878);

        musicUiContainer = findViewById(R.id.music_ui_container);
        musicBgShader = findViewById(R.id.music_bg_shader);
        musicAlbumArt = findViewById(R.id.music_album_art);
        musicAlbumCard = findViewById(R.id.music_album_card);
        musicSongTitle = findViewById(R.id.music_song_title);
        musicVinylRings = findViewById(R.id.music_vinyl_rings);

        // Stays invisible until startLiquidShaderSafe shows and starts it.
        if (musicBgShader != null) musicBgShader.setVisibility(View.INVISIBLE);

        if (musicVinylArm != null) {
            musicVinylArm.post(() -> {
                musicVinylArm.setPivotX(musicVinylArm.getWidth() * 0.82f);
                musicVinylArm.setPivotY(musicVinylArm.getHeight() * 0.18f);
            });
        }

        musicGestureLayer = findViewById(R.id.music_gesture_layer);
        initMusicGestureLayer();

        if (musicAlbumCard != null) {
            musicAlbumCard.setEffects(new LiquidGlassView.Effects() {
                @Override
                public void apply(BackdropEffectScope effects) {
                    float density = video.this.getResources().getDisplayMetrics().density;
                    effects.vibrancy();
                    // At density 3 the album card uses a 30 px blur and 72 px lens values.
                    effects.blur(10f * density);
                    effects.lens(24f * density, 24f * density, true, true);
                }
            });
        }

        ivCheck = findViewById(R.id.iv_check);
        // Flips the flag on the shared Media object in ViewerCache.videoMediaList itself; the
        // result intent carries only final_index.
        ivCheck.setOnClickListener(v -> {
            if (!isLocalVideoMode()) return;
            java.util.List<LocalMediaActivity.Media> list = ViewerCache.videoMediaList;
            if (list == null || currentIndex < 0 || currentIndex >= list.size()) return;
            LocalMediaActivity.Media media = list.get(currentIndex);
            media.selected = !media.selected;
            refreshCheckUi();
        });
        updateCheckVisibility();
        refreshCheckUi();

        ImageView playModeBtn = findViewById(R.id.v_play_Mode);
        if (playModeBtn != null) {
            playModeBtn.setOnClickListener(v -> {
                cyclePlayMode();
                resetHideTimer();
            });
        }
        // Needs currentIndex already read from the intent, because it seeds the random history
        // with it.
        loadPlayMode();
        updatePlayModeIcon();
        // isMusicType is still false here, so the mode button stays hidden until
        // handleMediaDisplay finds a music item.
        updatePlayModeVisibility();

        if (musicSongTitle != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) musicSongTitle.getLayoutParams();
            // Places the song title 12 dp below the status bar, since the music layout draws under
            // it.
            layoutParams.topMargin = getStatusBarHeight() + dp2px(12);
            musicSongTitle.setLayoutParams(layoutParams);
        }

        if (isTablet()) full.setVisibility(View.GONE);

        // The window lays content out under the status bar, so the title bar is pushed down by the
        // bar's height.
        int statusH = getStatusBarHeight();
        LinearLayout.LayoutParams titleBarParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        titleBarParams.topMargin = statusH;
        titleBar.setLayoutParams(titleBarParams);

        LinearLayout.LayoutParams playerAreaParams = (LinearLayout.LayoutParams) playerArea.getLayoutParams();
        // Example: on a 2400 px tall screen the player area is 720 px high.
        playerAreaParams.height = (int) (screenHeight * 0.3f);
        playerArea.setLayoutParams(playerAreaParams);

        // updateWatermarkPosition later moves the layout to the video's corner and fades it in.
        watermarkLayout.setVisibility(View.INVISIBLE);
        watermarkLayout.setAlpha(0f);
        watermarkLayout.setX(0);
        watermarkLayout.setY(0);

        btnSaveVideo.setEnabled(false);
        updateSaveButtonVisibility();

        pagerAdapter = new VideoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side bound, so a neighbor already has a PlayerView in viewMap
        // when it is swiped to.
        viewPager.setOffscreenPageLimit(1);
        // Jumps straight to the start index without scrolling through the pages before it.
        viewPager.setCurrentItem(currentIndex, false);
        viewPager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        logStep("onPageSelected-" + position);
                        // Ignored while music is shown: the pager is hidden and locked then, and
                        // track changes go through switchToIndex instead.
                        if (isMusicType) return;

                        // currentIndex changes first because the checkbox, the save reset,
                        // handleMediaDisplay and playCurrent all read it; bindCurrent then moves
                        // the player to the new page before playCurrent loads the new URL.
                        currentIndex = position;
                        updateCheckVisibility();
                        refreshCheckUi();
                        // The watermark is hidden and unlocked here and placed again after the new
                        // page renders its first frame.
                        watermarkFixedForCurrentPage = false;
                        hideWatermarkWithFade();
                        resetSaveStateForCurrentVideo();

                        String title = "";
                        if (position < titles.size()) {
                            title = titles.get(position);
                        }
                        video_title.setText(title);
                        tv_detail_title.setText("当前标题：" + title);

                        handleMediaDisplay();
                        refreshGlass();

                        if (pagerAdapter != null) {
                            pagerAdapter.bindCurrent(position);
                            pagerAdapter.updateTransitionNames(position);
                        }

                        playCurrent();

                        updateSaveButtonVisibility();
                    }
                }
        );

        logStep("initView-end");
    }

    /**
     * A touch counts only on release: horizontal travel past SWIPE_THRESHOLD_DP with vertical
     * travel under SWIPE_VERTICAL_LIMIT_DP. A right swipe plays the previous track and a left
     * swipe the next. Example at density 2.5: limits 125 px and 200 px, so a release 160 px left
     * and 40 px down plays the next track.
     */
    private void initMusicGestureLayer() {
        if (musicGestureLayer == null) return;

        musicGestureLayer.setOnTouchListener((v, event) -> {
            // In video mode the layer returns false at once, so touches pass through to the views
            // beneath it.
            if (!isMusicType) return false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    gestureDownX = event.getX();
                    gestureDownY = event.getY();
                    // Consuming the down event is what makes this layer receive the matching up
                    // event.
                    return true;

                case MotionEvent.ACTION_UP:
                    float upX = event.getX();
                    float upY = event.getY();
                    float dx = upX - gestureDownX;
                    float dy = upY - gestureDownY;

                    float density = getResources().getDisplayMetrics().density;
                    float swipeThreshold = SWIPE_THRESHOLD_DP * density;
                    float swipeVertical = SWIPE_VERTICAL_LIMIT_DP * density;

                    if (Math.abs(dx) > swipeThreshold && Math.abs(dy) < swipeVertical) {
                        if (dx > 0) {
                            Log.d(TAG, "gesture: right swipe -> playPrevMusic");
                            playPrevMusic();
                        } else {
                            Log.d(TAG, "gesture: left swipe -> playNextMusic");
                            playNextMusic();
                        }
                        return true;
                    }
                    // Short or steep moves return false, so they are not consumed as swipes.
                    return false;

                default:
                    return false;
            }
        });
    }

    private void initExoPlayer() {
        // Creates the one player shared by all pages, with decoder fallback so a lower-priority
        // decoder is tried when the preferred one fails to initialize, and seeks that snap to the
        // closest sync frame.
        logStep("initExoPlayer-enter");

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);

        exoPlayer = new ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .build();
        exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);

        exoPlayer.addListener(
                new Player.Listener() {
                    // READY hides the spinner, sets the slider range to the duration, syncs the
                    // position, starts the progress timer and keeps the screen on; music also
                    // starts the cover spin and reports progress, while video forces a color
                    // sample after 300 ms. ENDED goes through onPlayComplete, and BUFFERING shows
                    // the spinner only for video.
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        logStep("exo-state=" + state);
                        if (state == Player.STATE_READY) {
                            v_loading.setVisibility(View.GONE);
                            long duration = exoPlayer.getDuration();
                            // An unknown duration is reported as a negative value, so the slider
                            // falls back to a 0 to 100 range.
                            if (duration > 0) {
                                v_seekbar.setValueRange(0f, duration);
                            } else {
                                v_seekbar.setValueRange(0f, 100f);
                            }
                            long currentPosition = exoPlayer.getCurrentPosition();
                            if (currentPosition < 0) currentPosition = 0;
                            v_seekbar.setValue(currentPosition, false);
                            lastSyncedPos = (int) currentPosition;
                            v_time_end.setText(formatTime((int) duration));
                            startProgressTimer();
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            if (isMusicType && exoPlayer.isPlaying()) {
                                startCoverRotation();
                            }
                            if (isMusicType) {
                                // Seconds for the notification: for example 215,400 ms gives 215.
                                int total = duration > 0 ? (int) (duration / 1000) : 0;
                                sendMusicProgress((int) (currentPosition / 1000), total, exoPlayer.isPlaying());
                            }
                            if (!isMusicType) {
                                // Posted on viewPager so the sample is taken after the page has
                                // rendered.
                                viewPager.postDelayed(() -> sampleVideoColorIfNeeded(true), 300);
                            }
                        } else if (state == Player.STATE_ENDED) {
                            onPlayComplete();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            pauseCoverRotation();
                        } else if (state == Player.STATE_BUFFERING) {
                            if (!isMusicType) {
                                v_loading.setVisibility(View.VISIBLE);
                            } else {
                                v_loading.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        logStep("onRenderedFirstFrame");
                        if (isMusicType) {
                            full.setVisibility(View.GONE);
                            hideWatermarkWithFade();
                        } else {
                            if (exoPlayer != null && exoPlayer.getVideoFormat() != null) {
                                int width = exoPlayer.getVideoFormat().width;
                                int height = exoPlayer.getVideoFormat().height;
                                if (width < height) {
                                    full.setVisibility(View.GONE);
                                } else {
                                    full.setVisibility(View.VISIBLE);
                                    full.setImageResource(R.drawable.full);
                                }
                                if (isTablet()) full.setVisibility(View.GONE);
                            }
                            viewPager.postDelayed(() -> tryUpdateWatermark(0), 200);
                            viewPager.postDelayed(() -> sampleVideoColorIfNeeded(true), 250);
                        }
                    }
                }
        );

        v_seekbar.setValueRange(0f, 100f);
        v_seekbar.setValue(0f, false);
        // Debounces slider drags: each change updates the time label at once, cancels the pending
        // seek and schedules a new one 400 ms later, so only the last value of a drag is sought.
        // Both seeking flags stay set until one second after that seek, so the progress timer does
        // not pull the thumb back to the old position meanwhile.
        v_seekbar.setOnValueChangeListener(new LiquidSlider.OnValueChangeListener() {
            private final Handler seekHandler = new Handler(Looper.getMainLooper());
            private Runnable timeoutRunnable;
            private static final int DELAY = 400;

            @Override
            public void onValueChange(LiquidSlider slider, float value) {
                final int seekTo = Math.round(value);
                v_time_now.setText(formatTime(seekTo));
                isSeeking = true;
                isUserSeekingNow = true;
                // This handler is used only by this listener, so clearing everything drops both
                // the pending seek and any pending flag reset.
                seekHandler.removeCallbacksAndMessages(null);

                timeoutRunnable = () -> {
                    try {
                        exoPlayer.seekTo(seekTo);
                    } catch (Exception ignored) {
                    }
                    resetHideTimer();
                    seekHandler.postDelayed(() -> {
                        isSeeking = false;
                        isUserSeekingNow = false;
                    }, 1000);
                };
                seekHandler.postDelayed(timeoutRunnable, DELAY);
            }
        });

        v_play_btn.setOnClickListener(v -> {
            togglePlayPause();
            resetHideTimer();
        });

        full.setOnClickListener(this::onFullScreenClick);

        // Takes the same exit path as onBackPressed outside full screen, but exits even while full
        // screen is active.
        go_back.setOnClickListener(v -> {
            logStep("go_back-click");
            IS_PLAYER_EXITING = true;
            restoreEmptyNotificationIfNeeded();
            abandonAudioFocus();

            Intent result = new Intent();
            int realIndex = (currentIndex >= 0 && currentIndex < originalIndex.size())
                    ? originalIndex.get(currentIndex) : -1;
            result.putExtra("final_index", realIndex);
            setResult(RESULT_OK, result);

            postponeEnterTransition();
            finishAfterTransition();
        });

        // Posted to the pager's queue so it runs after onCreate returns; bindCurrent attaches the
        // player to any page already bound, and onBindViewHolder covers a page bound later.
        viewPager.post(() -> {
            logStep("viewPager-post-enter");
            handleMediaDisplay();
            if (pagerAdapter != null) {
                pagerAdapter.bindCurrent(currentIndex);
                pagerAdapter.updateTransitionNames(currentIndex);
            }
            playCurrent();
            updateSaveButtonVisibility();
            logStep("viewPager-post-end");
        });

        logStep("initExoPlayer-end");
    }

    /**
     * Below Android 13, or without the view, nothing is started and the shader stays stopped.
     */
    private void startLiquidShaderSafe() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (musicBgShader == null) return;
        startLiquidShaderSafe(0);
    }

    /**
     * Once the view has a size, the start is split over three nested posts: a relayout and redraw,
     * then colors, visibility and start, then a second relayout and redraw. Each post checks the
     * view field again before touching it.
     */
    private void startLiquidShaderSafe(int retry) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || musicBgShader == null) return;

        // A view that has not been laid out yet has zero size, so the start is posted again
        // instead. The pending flag keeps repeated callers from queuing more than one waiting
        // start and is cleared when that start runs, and LIQUID_SHADER_MAX_RETRY caps the count.
        if (musicBgShader.getWidth() <= 0 || musicBgShader.getHeight() <= 0) {
            if (retry >= LIQUID_SHADER_MAX_RETRY) {
                liquidShaderStartPending = false;
                return;
            }
            if (!liquidShaderStartPending) {
                liquidShaderStartPending = true;
                musicBgShader.post(() -> {
                    liquidShaderStartPending = false;
                    startLiquidShaderSafe(retry + 1);
                });
            }
            return;
        }

        musicBgShader.post(() -> {
            if (musicBgShader == null) return;
            musicBgShader.requestLayout();
            musicBgShader.invalidate();
            musicBgShader.post(() -> {
                if (musicBgShader == null) return;
                musicBgShader.setColors(dominantColors);
                musicBgShader.setVisibility(View.VISIBLE);
                musicBgShader.start();
                musicBgShader.post(() -> {
                    if (musicBgShader == null) return;
                    musicBgShader.requestLayout();
                    musicBgShader.invalidate();
                });
                liquidShaderStartPending = false;
            });
        });
    }

    /**
     * Clearing the pending flag lets a later startLiquidShaderSafe queue a fresh wait.
     */
    private void stopLiquidShader() {
        liquidShaderStartPending = false;
        if (musicBgShader != null) {
            musicBgShader.stop();
            musicBgShader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the current page's video frame at one eighth of its size, averages it into
     * dominantColors and pushes the colors to the shader and glass views. Unforced calls are
     * limited to one per COLOR_SAMPLE_INTERVAL, and forced calls reset that clock too. Example: a
     * 1080×608 view gives a 135×76 bitmap.
     */
    private void sampleVideoColorIfNeeded(boolean force) {
        if (isMusicType) return;
        if (musicBgShader == null || pagerAdapter == null) return;

        long now = System.currentTimeMillis();
        if (!force && now - lastColorSampleTime < COLOR_SAMPLE_INTERVAL) return;
        lastColorSampleTime = now;

        PlayerView playerView = pagerAdapter.getCurrentPlayerView();
        if (playerView == null) return;
        View videoView = playerView.getVideoSurfaceView();
        // Only a TextureView surface can be read back with getBitmap; other surface types skip
        // sampling.
        if (!(videoView instanceof TextureView)) return;

        TextureView textureView = (TextureView) videoView;
        if (!textureView.isAvailable()) return;
        if (textureView.getWidth() <= 0 || textureView.getHeight() <= 0) return;

        int sampleWidth = Math.max(1, textureView.getWidth() / 8);
        int sampleHeight = Math.max(1, textureView.getHeight() / 8);

        Bitmap bitmap = null;
        try {
            bitmap = textureView.getBitmap(sampleWidth, sampleHeight);
        } catch (Throwable e) {
            Log.e(TAG, "TextureView.getBitmap failed", e);
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) return;

        try {
            extractDominantColors(bitmap);
            applyColorsToLiquidGlass();
        } catch (Throwable e) {
            Log.e(TAG, "sampleVideoColorIfNeeded failed", e);
        } finally {
            // getBitmap returns a new bitmap owned by this method, so it is recycled here in every
            // case.
            try {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Hands the current dominantColors array to the shader and forces the album card and music
     * container to redraw.
     */
    private void applyColorsToLiquidGlass() {
        if (musicBgShader != null) {
            musicBgShader.setColors(dominantColors);
            musicBgShader.invalidate();
        }
        if (musicAlbumCard != null) {
            musicAlbumCard.invalidate();
            musicAlbumCard.requestLayout();
        }
        if (musicUiContainer != null) {
            musicUiContainer.invalidate();
        }
    }

    /**
     * Splits the bitmap into top, middle and bottom thirds by row and averages a grid of sampled
     * pixels in each, so every band fills one RGB triple of dominantColors. A band without samples
     * keeps its previous colors. Example for 135×76: steps of 8 columns and 4 rows; rows 0 to 24
     * fall in the top band, 28 to 48 in the middle, 52 to 72 in the bottom.
     */
    private void extractDominantColors(Bitmap scaledBitmap) {
        if (scaledBitmap == null || scaledBitmap.isRecycled()) return;

        try {
            int width = scaledBitmap.getWidth();
            int height = scaledBitmap.getHeight();
            if (width <= 0 || height <= 0) return;

            long[][] sums = new long[3][3];
            int[] counts = new int[3];

            int stepX = Math.max(1, width / 16);
            int stepY = Math.max(1, height / 16);

            for (int y = 0; y < height; y += stepY) {
                for (int x = 0; x < width; x += stepX) {
                    int pixel;
                    try {
                        pixel = scaledBitmap.getPixel(x, y);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    // Channels are unpacked from the ARGB int; alpha is ignored.
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;

                    int region;
                    if (y < height / 3) {
                        region = 0;
                    } else if (y < height * 2 / 3) {
                        region = 1;
                    } else {
                        region = 2;
                    }

                    sums[region][0] += r;
                    sums[region][1] += g;
                    sums[region][2] += b;
                    counts[region]++;
                }
            }

            for (int i = 0; i < 3; i++) {
                if (counts[i] <= 0) continue;
                float r = (float) sums[i][0] / counts[i] / 255f;
                float g = (float) sums[i][1] / counts[i] / 255f;
                float b = (float) sums[i][2] / counts[i] / 255f;

                // Gray is the midpoint of the largest and smallest channel, and each channel is
                // pushed 15% further from it. Example: (0.6, 0.4, 0.2) has gray 0.4 and becomes
                // (0.63, 0.4, 0.17).
                float gray = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) * 0.5f;
                float saturationBoost = 1.15f;
                r = Math.min(1f, gray + (r - gray) * saturationBoost);
                g = Math.min(1f, gray + (g - gray) * saturationBoost);
                b = Math.min(1f, gray + (b - gray) * saturationBoost);

                // clamp01 also catches the values below 0 that the boost can produce, which
                // Math.min above does not.
                dominantColors[i * 3] = clamp01(r);
                dominantColors[i * 3 + 1] = clamp01(g);
                dominantColors[i * 3 + 2] = clamp01(b);
            }
        } catch (Throwable e) {
            Log.e(TAG, "extractDominantColors failed", e);
        }
    }

    private float clamp01(float value) {
        // NaN or infinite input maps to the neutral 0.5 instead of an edge value.
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0.5f;
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Loads the URL at currentIndex into the shared player and starts it, then clears the
     * manual-pause flag, requests focus if it is not held, reattaches the player for video and
     * sends a notification update for music. Does nothing for an empty list, an index outside it
     * or an empty entry.
     */
    private void playCurrent() {
        logStep("playCurrent-enter");

        if (exoPlayer == null) return;
        if (currentIndex < 0 || currentIndex >= videoUrls.size()) return;

        String url = videoUrls.get(currentIndex);
        if (url == null || url.isEmpty()) return;

        if (isMusicType) {
            v_loading.setVisibility(View.GONE);
        } else {
            v_loading.setVisibility(View.VISIBLE);
        }

        MediaItem mediaItem;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            mediaItem = MediaItem.fromUri(url);
        } else {
            try {
                String fileUrl = "file://" + URLEncoder.encode(url, "UTF-8")
                        .replace("+", "%20")
                        .replace("%2F", "/");
                mediaItem = MediaItem.fromUri(fileUrl);
            } catch (Exception e) {
                mediaItem = MediaItem.fromUri("file://" + url);
            }
        }

        logStep("playCurrent-beforeSetMediaItem");

        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        // The play icon is set to pause right away, before the player actually reaches READY.
        exoPlayer.setPlayWhenReady(true);
        v_play_btn.setImageResource(R.drawable.pause);
        logStep("playCurrent-afterPrepare");

        userManuallyPaused = false;

        if (!hasAudioFocus) requestAudioFocus();

        if (pagerAdapter != null && !isMusicType) {
            pagerAdapter.bindCurrent(currentIndex);
        }

        if (isMusicType) {
            String title = currentIndex < titles.size() ? titles.get(currentIndex) : "";
            sendMusicNotification(title, true);
        }
    }

    /**
     * Music in single mode seeks to 0 and plays again; in the other modes it moves to the next
     * track. Video never advances: it pauses at position 0 and shows the play icon.
     */
    private void onPlayComplete() {
        if (isMusicType) {
            if (playMode == MODE_SINGLE) {
                if (exoPlayer != null) {
                    exoPlayer.seekTo(0);
                    exoPlayer.play();
                    v_play_btn.setImageResource(R.drawable.pause);
                    startProgressTimer();
                    startCoverRotation();
                    dropVinylArm();
                    sendMusicPlayState(true);
                }
                return;
            }
            playNextMusic();
            return;
        }
        exoPlayer.pause();
        exoPlayer.seekTo(0);
        v_play_btn.setImageResource(R.drawable.play);
        pauseCoverRotation();
    }

    /**
     * Seeds the random history with the launch index at position 0, so the first previous in
     * random mode has nothing to step back to and puts a new pick in front.
     */
    private void loadPlayMode() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        playMode = sp.getInt(SP_KEY_MODE, MODE_LOOP);
        randomHistory.clear();
        randomHistoryPos = -1;
        if (currentIndex >= 0) {
            randomHistory.add(currentIndex);
            randomHistoryPos = 0;
        }
    }

    private void savePlayMode() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        sp.edit().putInt(SP_KEY_MODE, playMode).apply();
    }

    /**
     * Cycles loop, single, random, loop; entering random makes sure the history entry at
     * randomHistoryPos is the current track.
     */
    private void cyclePlayMode() {
        playMode = (playMode + 1) % 3;
        updatePlayModeIcon();
        savePlayMode();
        if (playMode == MODE_RANDOM) ensureCurrentInRandomHistory();
    }

    /**
     * When the entry at randomHistoryPos is not the current track, or the position is out of
     * range, every entry after the position is dropped and the current track appended as the new
     * last entry. Example: history [3, 7, 1] at position 1 with current 5 becomes [3, 7, 5] at
     * position 2.
     */
    private void ensureCurrentInRandomHistory() {
        if (currentIndex < 0 || currentIndex >= videoUrls.size()) return;
        if (randomHistory.isEmpty()) {
            randomHistory.add(currentIndex);
            randomHistoryPos = 0;
            return;
        }
        if (randomHistoryPos < 0 || randomHistoryPos >= randomHistory.size()
                || randomHistory.get(randomHistoryPos) != currentIndex) {
            while (randomHistory.size() > randomHistoryPos + 1) {
                randomHistory.remove(randomHistory.size() - 1);
            }
            randomHistory.add(currentIndex);
            randomHistoryPos = randomHistory.size() - 1;
        }
    }

    private void updatePlayModeIcon() {
        ImageView btn = findViewById(R.id.v_play_Mode);
        if (btn == null) return;
        switch (playMode) {
            case MODE_SINGLE:
                btn.setImageResource(R.drawable.ic_repeat_one);
                break;
            case MODE_RANDOM:
                btn.setImageResource(R.drawable.ic_shuffle);
                break;
            case MODE_LOOP:
            default:
                btn.setImageResource(R.drawable.ic_repeat);
                break;
        }
    }

    private void updatePlayModeVisibility() {
        ImageView btn = findViewById(R.id.v_play_Mode);
        if (btn == null) return;
        // The mode button is shown only for music.
        btn.setVisibility(isMusicType ? View.VISIBLE : View.GONE);
    }

    /**
     * Up to 20 draws look for an index that is neither the current track nor anywhere in the
     * history; after that any index other than the current one is accepted. With one item it
     * returns 0, which switchToIndex ignores when it equals currentIndex.
     */
    private int pickRandomIndex() {
        int size = videoUrls.size();
        if (size <= 1) return 0;
        for (int attempt = 0; attempt < 20; attempt++) {
            int candidate = (int) (Math.random() * size);
            if (candidate != currentIndex && !randomHistory.contains(candidate)) {
                return candidate;
            }
        }
        int candidate;
        do {
            candidate = (int) (Math.random() * size);
        } while (candidate == currentIndex);
        return candidate;
    }

    /**
     * Ignores indices outside the list and the current one. Music changes tracks in place,
     * repeating onPageSelected's steps in the same order; video scrolls the pager with animation
     * and leaves the rest to onPageSelected.
     */
    private void switchToIndex(int index) {
        if (index < 0 || index >= videoUrls.size() || index == currentIndex) return;

        if (isMusicType) {
            currentIndex = index;
            updateCheckVisibility();
            refreshCheckUi();
            resetSaveStateForCurrentVideo();
            String title = index < titles.size() ? titles.get(index) : "";
            video_title.setText(title);
            tv_detail_title.setText("当前标题：" + title);
            handleMediaDisplay();
            refreshGlass();
            playCurrent();
            updateSaveButtonVisibility();
        } else {
            viewPager.setCurrentItem(index, true);
        }
    }

    /**
     * Random mode steps back through randomHistory; at its start it puts a fresh pick in front, so
     * the history can grow at both ends. Loop and single step to the previous index with
     * wrap-around. A history entry outside the list is replaced by a fresh pick for playback only.
     */
    private void playPrevMusic() {
        if (videoUrls == null || videoUrls.isEmpty()) return;
        int size = videoUrls.size();
        Log.d(TAG, "playPrevMusic: playMode=" + playMode
                + ", isMusicType=" + isMusicType
                + ", currentIndex=" + currentIndex
                + ", randomPos=" + randomHistoryPos
                + ", history=" + randomHistory);

        if (playMode == MODE_RANDOM) {
            if (randomHistoryPos > 0) {
                randomHistoryPos--;
                int n = randomHistory.get(randomHistoryPos);
                if (n < 0 || n >= size) {
                    n = pickRandomIndex();
                }
                Log.d(TAG, "playPrevMusic: RANDOM, go history -> pos=" + randomHistoryPos + ", prev=" + n);
                switchToIndex(n);
            } else {
                int random = pickRandomIndex();
                randomHistory.add(0, random);
                randomHistoryPos = 0;
                Log.d(TAG, "playPrevMusic: RANDOM, new random at head -> n=" + random
                        + ", newPos=" + randomHistoryPos + ", history=" + randomHistory);
                switchToIndex(random);
            }
            return;
        }

        // With 5 items, index 0 goes to (0 - 1 + 5) % 5 = 4.
        int prev = (currentIndex - 1 + size) % size;
        Log.d(TAG, "playPrevMusic: LOOP, prev=" + prev);
        switchToIndex(prev);
    }

    /**
     * Random mode first replays the entries after randomHistoryPos; at the end it appends a fresh
     * pick. Loop and single advance with wrap-around.
     */
    private void playNextMusic() {
        if (videoUrls == null || videoUrls.isEmpty()) return;
        int size = videoUrls.size();
        Log.d(TAG, "playNextMusic: playMode=" + playMode
                + ", isMusicType=" + isMusicType
                + ", currentIndex=" + currentIndex
                + ", randomPos=" + randomHistoryPos
                + ", history=" + randomHistory);

        if (playMode == MODE_RANDOM) {
            if (randomHistoryPos < randomHistory.size() - 1) {
                randomHistoryPos++;
                int n = randomHistory.get(randomHistoryPos);
                if (n < 0 || n >= size) {
                    n = pickRandomIndex();
                }
                Log.d(TAG, "playNextMusic: RANDOM, go history -> pos=" + randomHistoryPos + ", next=" + n);
                switchToIndex(n);
            } else {
                int random = pickRandomIndex();
                randomHistory.add(random);
                randomHistoryPos = randomHistory.size() - 1;
                // Stores the play mode only; the random history itself is not written to
                // preferences.
                savePlayMode();
                Log.d(TAG, "playNextMusic: RANDOM, new random -> n=" + random
                        + ", newPos=" + randomHistoryPos
                        + ", historySize=" + randomHistory.size());
                switchToIndex(random);
            }
            return;
        }

        // With 5 items, index 4 goes to (4 + 1) % 5 = 0.
        int next = (currentIndex + 1) % size;
        Log.d(TAG, "playNextMusic: LOOP, next=" + next);
        switchToIndex(next);
    }

    /**
     * Pausing also gives up audio focus and marks the pause as manual, so onResume and a later
     * focus gain do not restart playback. Playing from the ended state rewinds to 0 first.
     */
    private void togglePlayPause() {
        logStep("togglePlayPause");
        if (exoPlayer == null) return;
        boolean playing = exoPlayer.isPlaying();
        if (playing) {
            exoPlayer.pause();
            v_play_btn.setImageResource(R.drawable.play);
            pauseCoverRotation();
            liftVinylArm();
            userManuallyPaused = true;
            abandonAudioFocus();
            if (isMusicType) sendMusicPlayState(false);
        } else {
            if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                exoPlayer.seekTo(0);
            }
            userManuallyPaused = false;
            requestAudioFocus();
            exoPlayer.play();
            v_play_btn.setImageResource(R.drawable.pause);
            startCoverRotation();
            dropVinylArm();
            if (isMusicType) sendMusicPlayState(true);
        }
    }

    private void onFullScreenClick(View v) {
        logStep("onFullScreenClick");
        toggleFullScreen();
    }

    /**
     * Restarts a 500 ms main-thread loop that copies the player position into the slider and time
     * label, skipping while a seek is in progress or when the position moved less than 200 ms
     * since the last write. Music also broadcasts progress in whole seconds. Starting it clears
     * both seeking flags, which cuts short the one-second hold set by the slider listener.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        isSeeking = false;
        isUserSeekingNow = false;
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null && !isSeeking && !isUserSeekingNow) {
                    long realPos = exoPlayer.getCurrentPosition();
                    if (realPos >= 0 && Math.abs(realPos - lastSyncedPos) >= 200) {
                        lastSyncedPos = (int) realPos;
                        v_seekbar.setValue(realPos, false);
                        v_time_now.setText(formatTime((int) realPos));
                        if (isMusicType) {
                            long d = exoPlayer.getDuration();
                            int t = d > 0 ? (int) (d / 1000) : 0;
                            sendMusicProgress((int) (realPos / 1000), t, exoPlayer.isPlaying());
                        }
                    }
                }
                // The loop keeps posting itself until stopProgressTimer removes it.
                handler.postDelayed(this, 500);
            }
        };
        handler.postDelayed(progressRunnable, 500);
    }

    private void stopProgressTimer() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Devices whose smallest width is 600 dp or more are treated as tablets.
     */
    private boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private boolean needRotate() {
        return !isTablet();
    }

    /**
     * Each item needs its own reward, so changing items clears the reward and any pending URL. The
     * saving flag stays until a running download ends, so only one download runs at a time.
     */
    private void resetSaveStateForCurrentVideo() {
        isRewardAdWatched = false;
        pendingSaveUrl = null;
        if (btnSaveVideo != null) {
            btnSaveVideo.setText("保存原视频");
            btnSaveVideo.setEnabled(true);
        }
        updateSaveButtonVisibility();
    }

    /**
     * A layout that is already fully shown is left alone, so repeated calls do not restart the
     * fade from zero.
     */
    private void showWatermarkWithFade() {
        if (isMusicType || watermarkLayout == null) return;
        if (watermarkLayout.getVisibility() == View.VISIBLE && watermarkLayout.getAlpha() >= 1f) return;
        watermarkLayout.animate().cancel();
        watermarkLayout.setVisibility(View.VISIBLE);
        watermarkLayout.setAlpha(0f);
        watermarkLayout.animate()
                .alpha(1f)
                .setDuration(WATERMARK_FADE_DURATION)
                .start();
    }

    /**
     * A hidden layout is only reset. A visible one fades to 0 and becomes INVISIBLE at the end
     * only if its alpha is still 0, so a fade-in started meanwhile is not undone.
     */
    private void hideWatermarkWithFade() {
        if (watermarkLayout == null) return;
        if (watermarkLayout.getVisibility() != View.VISIBLE) {
            watermarkLayout.setVisibility(View.INVISIBLE);
            watermarkLayout.setAlpha(0f);
            return;
        }
        watermarkLayout.animate().cancel();
        watermarkLayout.animate()
                .alpha(0f)
                .setDuration(WATERMARK_FADE_DURATION)
                .withEndAction(() -> {
                    if (watermarkLayout.getAlpha() == 0f) {
                        watermarkLayout.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    /**
     * Allows up to 6 retries after the first attempt, 150 ms apart, unless music is shown.
     */
    private void tryUpdateWatermark(int retryCount) {
        if (isMusicType) {
            hideWatermarkWithFade();
            return;
        }
        tryUpdateWatermarkWithLimit(retryCount, 6);
    }

    /**
     * Stops as soon as the position is fixed or the retries run out. Example with maxRetry 6:
     * attempts run at 0, 150, 300, 450, 600, 750 and 900 ms after the first.
     */
    private void tryUpdateWatermarkWithLimit(int retryCount, int maxRetry) {
        if (isMusicType) {
            return;
        }
        if (watermarkFixedForCurrentPage) return;
        updateWatermarkPosition();
        if (!watermarkFixedForCurrentPage && retryCount < maxRetry) {
            viewPager.postDelayed(() -> tryUpdateWatermarkWithLimit(retryCount + 1, maxRetry), 150);
        }
    }

    /**
     * Unlocks and hides the watermark, then starts a fresh retry loop after delayMs.
     */
    private void scheduleWatermarkRecalc(long delayMs, int maxRetry) {
        if (isMusicType) {
            hideWatermarkWithFade();
            return;
        }
        if (watermarkLayout == null || viewPager == null) return;
        watermarkFixedForCurrentPage = false;
        hideWatermarkWithFade();
        viewPager.postDelayed(() -> tryUpdateWatermarkWithLimit(0, maxRetry), delayMs);
    }

    /**
     * Places the watermark 15 dp inside the top-right corner of the player's content frame, which
     * follows the video's aspect ratio, converting from window coordinates to the watermark's
     * parent and clamping inside that parent. A missing view or zero size returns without fixing,
     * so the retry loop tries again. Example at density 3: frame left 0, top 420, width 1080,
     * watermark 200 px wide, parent at 0 gives x 835 and y 465.
     */
    private void updateWatermarkPosition() {
        if (isMusicType) {
            hideWatermarkWithFade();
            return;
        }
        if (viewPager == null || pagerAdapter == null || watermarkLayout == null) return;
        if (watermarkFixedForCurrentPage) return;

        PlayerView playerView = pagerAdapter.getCurrentPlayerView();
        if (playerView == null) return;

        int pvWidth = playerView.getWidth();
        int pvHeight = playerView.getHeight();
        if (pvWidth == 0 || pvHeight == 0) return;

        View videoView = playerView.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        if (videoView == null) return;

        int videoWidth = videoView.getWidth();
        int videoHeight = videoView.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0) return;

        // Measured unspecified to get its natural size even while it is invisible and has never
        // been laid out.
        watermarkLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int wlWidth = watermarkLayout.getMeasuredWidth();
        int wlHeight = watermarkLayout.getMeasuredHeight();
        if (wlWidth <= 0 || wlHeight <= 0) return;

        int[] videoLoc = new int[2];
        videoView.getLocationInWindow(videoLoc);
        int videoLeft = videoLoc[0];
        int videoTop = videoLoc[1];

        View parent = (View) watermarkLayout.getParent();
        if (parent == null) return;

        int[] parentLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        int parentLeft = parentLoc[0];
        int parentTop = parentLoc[1];

        int margin = dp2px(15);
        int screenRightX = videoLeft + videoWidth - wlWidth - margin;
        int screenTopY = videoTop + margin;

        int wlX = screenRightX - parentLeft;
        int wlY = screenTopY - parentTop;

        int parentW = parent.getWidth();
        int parentH = parent.getHeight();
        if (wlX < 0) wlX = 0;
        if (wlY < 0) wlY = 0;
        // The right and bottom edges are pulled back inside the parent after the left and top
        // checks.
        if (wlX + wlWidth > parentW) wlX = parentW - wlWidth;
        if (wlY + wlHeight > parentH) wlY = parentH - wlHeight;

        watermarkLayout.setX(wlX);
        watermarkLayout.setY(wlY);

        showWatermarkWithFade();
        watermarkFixedForCurrentPage = true;
    }

    /**
     * The result is truncated: 15 dp at density 2.75 is 41.25 and gives 41 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Entering hides the status bar, title and detail bars, stretches playerArea and places the
     * watermark again after 400 ms. Leaving restores portrait on phones and the enter icon, and
     * places the watermark again after 500 ms with up to 12 retries.
     */
    private void toggleFullScreen() {
        logStep("toggleFullScreen-enter horizon=" + isFullScreen);
        if (!isFullScreen) {
            isFullScreen = true;
            hideStatusBar();
            titleBar.setVisibility(View.GONE);
            detailBar.setVisibility(View.GONE);
            // Rotation needs a known video format: before the first frame, as in onCreate, the
            // orientation stays as it is; landscape-shaped video turns the phone to sensor
            // landscape.
            if (needRotate() && exoPlayer != null && exoPlayer.getVideoFormat() != null) {
                if (exoPlayer.getVideoFormat().width > exoPlayer.getVideoFormat().height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            full.setImageResource(R.drawable.quitfull);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerArea.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            playerArea.setLayoutParams(params);
            updateSaveButtonVisibility();
            scheduleWatermarkRecalc(400, 10);
        } else {
            isFullScreen = false;
            if (needRotate()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            full.setImageResource(R.drawable.full);
            updateSaveButtonVisibility();
            scheduleWatermarkRecalc(500, 12);
        }
        logStep("toggleFullScreen-end horizon=" + isFullScreen);
    }

    // ==================== 状态栏控制 ====================
    private void hideStatusBar() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置导航栏背景为纯黑色
        getWindow().setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = getWindow().getDecorView();
            // 确保导航栏图标不强制为浅色（黑色图标）
            int flags = decor.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * Lays content out under a transparent status bar, which is why the title bar gets a top
     * margin equal to the bar's height; the light status bar flag asks for dark status icons.
     */
    private void showStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // 设置导航栏背景为纯黑色
        window.setNavigationBarColor(Color.BLACK);

        View decor = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 导航栏背景为纯黑，不设置 LIGHT_NAVIGATION_BAR，保持浅色图标
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Keeps both bars visible for the music layout and leaves out the light status flag, so the
     * status icons stay light.
     */
    private void showStatusBarForMusic() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        View decor = window.getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Sticky immersive mode: both bars are hidden and a swipe from an edge shows them only for a
     * moment.
     */
    private void hideStatusBarForVideo() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Minutes are not limited to 59: 3,725,000 ms is 3725 s and prints as 62:05.
     */
    private String formatTime(int ms) {
        int total = ms / 1000;
        int m = total / 60;
        int s = total % 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Uses the platform status_bar_height dimension and falls back to 24 dp when it cannot be
     * found.
     */
    private int getStatusBarHeight() {
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) return getResources().getDimensionPixelSize(resId);
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    }

    /**
     * Clears the seek flags and the sync marker so the next timer tick writes the position again.
     * Video pauses, saves its position and releases focus; music keeps playing in the background,
     * and only the cover spin stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logStep("onPause-enter");
        isSeeking = false;
        isUserSeekingNow = false;
        lastSyncedPos = -1;
        stopProgressTimer();
        if (exoPlayer != null && !isMusicType) {
            long pos = exoPlayer.getCurrentPosition();
            if (pos > 0) currentPosition = (int) pos;
            exoPlayer.pause();
            abandonAudioFocus();
        }
        pauseCoverRotation();
        if (!isMusicType) {
            stopLiquidShader();
        } else {
            liftVinylArm();
        }
    }

    /**
     * Resumes 250 ms later on the main handler. A manual pause is kept, and music then only
     * restarts its shader. Otherwise an ended item rewinds, or the position saved in onPause is
     * restored, focus is requested and playback continues.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logStep("onResume-enter");

        if (!isFinishing()) hideSystemUi();

        if (exoPlayer == null) return;

        handler.postDelayed(() -> {
            if (exoPlayer == null) return;
            if (userManuallyPaused) {
                v_play_btn.setImageResource(R.drawable.play);
                if (isMusicType) {
                    v_loading.setVisibility(View.GONE);
                    startLiquidShaderSafe();
                }
                logStep("onResume-userManuallyPaused");
                return;
            }
            if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                exoPlayer.seekTo(0);
            } else if (currentPosition > 0) {
                exoPlayer.seekTo(currentPosition);
            }
            requestAudioFocus();
            exoPlayer.play();
            v_play_btn.setImageResource(R.drawable.pause);
            startProgressTimer();
            if (isMusicType) {
                v_loading.setVisibility(View.GONE);
                startCoverRotation();
                startLiquidShaderSafe();
                dropVinylArm();
                sendMusicPlayState(true);
            }
            logStep("onResume-end");
        }, 250);
    }

    /**
     * Resets the static exit flag first; MusicPlaybackService is stopped and the notification
     * reset only when this destroy follows an explicit exit, so a destroy without one leaves the
     * service running. Then all posted work, timers, animations, the adapter, the player and the
     * ad are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logStep("onDestroy-enter");
        boolean wasExiting = IS_PLAYER_EXITING;
        IS_PLAYER_EXITING = false;

        unregisterMusicControlReceiver();
        abandonAudioFocus();
        savePlayMode();

        if (wasExiting) {
            restoreEmptyNotificationIfNeeded();
            try {
                stopService(new Intent(this, MusicPlaybackService.class));
            } catch (Exception ignored) {
            }
        }

        handler.removeCallbacksAndMessages(null);
        stopProgressTimer();
        stopLiquidShader();
        if (coverRotation != null) {
            coverRotation.cancel();
            coverRotation = null;
        }
        if (viewPager != null && pagerAdapter != null) {
            // The adapter is detached before the player is released.
            viewPager.setAdapter(null);
        }
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception ignored) {
            }
            exoPlayer = null;
        }
        if (rewardVideoAd != null) {
            try {
                rewardVideoAd.destroy();
            } catch (Exception ignored) {
            }
            rewardVideoAd = null;
        }

        logStep("onDestroy-end");
    }

    private Bitmap blurBitmap(Bitmap src, float radius) {
        if (src == null || src.isRecycled()) return null;
        if (radius < 1) radius = 1;
        if (radius > 25) radius = 25;
        Bitmap small = Bitmap.createScaledBitmap(src, 100, 100, false);
        Bitmap output = small.copy(small.getConfig(), true);
        int width = 100, height = 100;
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        int size = (int) radius;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = 0, g = 0, b = 0, count = 0;
                for (int i = -size; i <= size; i++) {
                    for (int j = -size; j <= size; j++) {
                        int nx = x + j, ny = y + i;
                        if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                            int idx = ny * width + nx;
                            r += (pixels[idx] >> 16) & 0xFF;
                            g += (pixels[idx] >> 8) & 0xFF;
                            b += pixels[idx] & 0xFF;
                            count++;
                        }
                    }
                }
                int idx = y * width + x;
                pixels[idx] = (0xFF << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        if (small != null && !small.isRecycled() && small != output) small.recycle();
        return output;
    }

    /**
     * Sets the item kind from its URL and switches the whole screen. Music hides and locks the
     * pager, shows the music container with visible bars, loads album art off the UI thread,
     * starts the shader, keeps the controls shown and refreshes the glass again after 200 ms.
     * Video shows and unlocks the pager, stops the shader, goes immersive and restarts the hide
     * timer.
     */
    private void handleMediaDisplay() {
        logStep("handleMediaDisplay-enter");
        if (currentIndex < 0 || currentIndex >= videoUrls.size()) return;
        String url = videoUrls.get(currentIndex);
        if (url == null) return;

        // Set before anything else here, since hideControls, resetHideTimer, onPageSelected and
        // the player callbacks all branch on it.
        isMusicType = isMusicUrl(url);
        // Resets the cover angle and card offset for the new item, whichever kind it is.
        stopCoverRotation();

        if (isMusicType) {
            if (viewPager != null) {
                viewPager.setVisibility(View.GONE);
                viewPager.setUserInputEnabled(false);
            }
            musicUiContainer.setVisibility(View.VISIBLE);
            full.setVisibility(View.GONE);
            hideWatermarkWithFade();
            v_loading.setVisibility(View.GONE);
            showStatusBarForMusic();
            if (musicBgShader != null) musicBgShader.setVisibility(View.VISIBLE);
            String title = currentIndex < titles.size() ? titles.get(currentIndex) : "";
            if (musicSongTitle != null) {
                musicSongTitle.setText(title);
                musicSongTitle.setSelected(true);
            }
            updateCheckVisibility();
            // The margin is changed only when updateCheckVisibility has just made the box visible;
            // it places the box 6 dp below the status bar.
            if (ivCheck != null && ivCheck.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams checkParams =
                        (RelativeLayout.LayoutParams) ivCheck.getLayoutParams();
                checkParams.topMargin = getStatusBarHeight() + dp2px(6);
                ivCheck.setLayoutParams(checkParams);
            }
            // True for the first music track or when the index did not go down; it is only logged.
            boolean fromRight = (lastMusicIndex < 0 || currentIndex >= lastMusicIndex);
            Log.d(TAG, "fromRight=" + fromRight + ", current=" + currentIndex + ", last=" + lastMusicIndex);
            lastMusicIndex = currentIndex;
            if (musicAlbumCard != null) {
                musicAlbumCard.animate().cancel();
                musicAlbumCard.setTranslationX(0f);
                musicAlbumCard.setAlpha(1f);
            }
            loadAlbumArt(url);
            refreshGlass();
            startLiquidShaderSafe();
            dropVinylArm();
            showControlsPermanently();
            handler.postDelayed(this::refreshGlass, 200);
            updatePlayModeVisibility();
        } else {
            if (viewPager != null) {
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setUserInputEnabled(true);
            }
            stopLiquidShader();
            musicUiContainer.setVisibility(View.GONE);
            hideStatusBarForVideo();
            resetHideTimer();
            // Cleared so the next music track counts as the first one shown.
            lastMusicIndex = -1;
            updateCheckVisibility();
            if (ivCheck != null && ivCheck.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams checkParams =
                        (RelativeLayout.LayoutParams) ivCheck.getLayoutParams();
                checkParams.topMargin = getStatusBarHeight() + dp2px(6);
                ivCheck.setLayoutParams(checkParams);
            }
            updatePlayModeVisibility();
        }
        logStep("handleMediaDisplay-end");
    }

    private void refreshGlass() {
        if (musicAlbumCard != null) {
            musicAlbumCard.invalidate();
            musicAlbumCard.requestLayout();
        }
        if (musicUiContainer != null) {
            musicUiContainer.invalidate();
        }
    }

    /**
     * Cancels the pending hide and shows the controls without scheduling another hide, which is
     * how music keeps them visible.
     */
    private void showControlsPermanently() {
        handler.removeCallbacks(hideControlRunnable);
        if (!isControlVisible) {
            isControlVisible = true;
            v_control_layout.setVisibility(View.VISIBLE);
        }
    }

    private void loadAlbumArt(String path) {
        // The retriever may read a network track, so the art is read off the UI thread. It is
        // applied on the UI thread only while the same track is still shown.
        new Thread(() -> {
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(path);
                byte[] artBytes = retriever.getEmbeddedPicture();
                if (artBytes != null && artBytes.length > 0) {
                    // The first decode reads only the bounds, so oversized art is rejected before
                    // any pixel memory is allocated.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, bounds);

                    int w = bounds.outWidth;
                    int h = bounds.outHeight;

                    // Art without readable bounds, or larger than 4096 px on either side, is
                    // skipped and the default art shown instead.
                    if (w <= 0 || h <= 0 || w > 4096 || h > 4096) {
                        bitmap = null;
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap src = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                        if (src != null && !src.isRecycled()) {
                            bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawBitmap(src, 0, 0, null);
                            if (src != bitmap && !src.isRecycled()) {
                                src.recycle();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "loadAlbumArt failed", e);
            } finally {
                try {
                    retriever.release();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                        retriever.close();
                    }
                } catch (Exception ignored) {
                }
            }

            final Bitmap art = bitmap;
            runOnUiThread(() -> {
                if (currentIndex < 0 || currentIndex >= videoUrls.size()
                        || !path.equals(videoUrls.get(currentIndex))) return;
                if (art == null || art.isRecycled()) {
                    showDefaultMusicUi();
                    return;
                }

                // The circular crop is displayed while the full square art feeds color extraction,
                // so the colors include the corners the circle cuts off.
                Bitmap circularBitmap = makeCircularAlbumBitmap(art);
                if (circularBitmap == null || circularBitmap.isRecycled()) {
                    showDefaultMusicUi();
                    return;
                }

                musicAlbumArt.setImageBitmap(circularBitmap);
                extractDominantColors(art);
                applyColorsToLiquidGlass();
                refreshGlass();
            });
        }).start();
    }

    /**
     * Uses the music drawable: decoded directly when it is a bitmap resource, otherwise drawn onto
     * a 256 px canvas, since decodeResource returns null for drawables it cannot decode, such as
     * vectors. Colors come from the square source, and topj is the last fallback.
     */
    private void showDefaultMusicUi() {
        Bitmap srcBitmap = null;
        try {
            srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music);
            if (srcBitmap == null) {
                int size = 256;
                Bitmap placeholder = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(placeholder);
                try {
                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.music);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, size, size);
                        drawable.draw(canvas);
                    }
                } catch (Exception ignored) {
                }
                srcBitmap = placeholder;
            }
            if (srcBitmap != null && !srcBitmap.isRecycled()) {
                Bitmap circular = makeCircularAlbumBitmap(srcBitmap);
                if (circular != null && !circular.isRecycled()) {
                    musicAlbumArt.setImageBitmap(circular);
                } else {
                    musicAlbumArt.setImageResource(R.drawable.topj);
                }
                extractDominantColors(srcBitmap);
            } else {
                musicAlbumArt.setImageResource(R.drawable.topj);
                Bitmap fallback = BitmapFactory.decodeResource(getResources(), R.drawable.topj);
                if (fallback != null) {
                    extractDominantColors(fallback);
                }
            }
            applyColorsToLiquidGlass();
            refreshGlass();
        } catch (Throwable e) {
            Log.e(TAG, "showDefaultMusicUi failed", e);
        }
    }

    /**
     * Crops the centered square and masks it into a circle: an anti-aliased circle is drawn first,
     * then SRC_IN keeps the image only where the circle has coverage, leaving the corners
     * transparent. Example: an 800×600 source gives a 600×600 crop starting at x = 100.
     */
    private Bitmap makeCircularAlbumBitmap(Bitmap srcBitmap) {
        if (srcBitmap == null || srcBitmap.isRecycled()) return null;

        try {
            int minSize = Math.min(srcBitmap.getWidth(), srcBitmap.getHeight());
            if (minSize <= 0) return null;

            Bitmap squareBitmap = Bitmap.createBitmap(
                    srcBitmap,
                    (srcBitmap.getWidth() - minSize) / 2,
                    (srcBitmap.getHeight() - minSize) / 2,
                    minSize,
                    minSize
            );

            Bitmap output = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            canvas.drawARGB(0, 0, 0, 0);

            float radius = minSize / 2f;
            canvas.drawCircle(radius, radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(squareBitmap, 0, 0, paint);
            paint.setXfermode(null);

            // createBitmap can return the source itself when the crop covers the whole image, so
            // the identity check keeps the caller's bitmap from being recycled.
            if (squareBitmap != srcBitmap && !squareBitmap.isRecycled()) {
                squareBitmap.recycle();
            }

            return output;
        } catch (Throwable e) {
            Log.e(TAG, "makeCircularAlbumBitmap failed", e);
            return null;
        }
    }

    /**
     * Starts from the current angle, so a spin stopped by pauseCoverRotation continues where it
     * stopped, at one turn per 12 s, repeating forever. A running animator is left alone.
     */
    private void startCoverRotation() {
        if (musicAlbumArt == null || !isMusicType) return;
        if (coverRotation == null || !coverRotation.isRunning()) {
            float startValue = musicAlbumArt.getRotation();
            coverRotation = ObjectAnimator.ofFloat(
                    musicAlbumArt, "rotation", startValue, startValue + 360f);
            coverRotation.setDuration(12000);
            coverRotation.setRepeatCount(ObjectAnimator.INFINITE);
            coverRotation.setInterpolator(new LinearInterpolator());
            coverRotation.start();
        }
    }

    private void pauseCoverRotation() {
        if (coverRotation != null && coverRotation.isRunning()) {
            coverRotation.cancel();
        }
    }

    /**
     * Unlike pauseCoverRotation, this also sets the angle back to 0 and resets the card's offset
     * and alpha.
     */
    private void stopCoverRotation() {
        if (coverRotation != null && coverRotation.isRunning()) {
            coverRotation.cancel();
        }
        if (musicAlbumArt != null) {
            musicAlbumArt.setRotation(0f);
        }
        if (musicAlbumCard != null) {
            musicAlbumCard.animate().cancel();
            musicAlbumCard.setTranslationX(0f);
            musicAlbumCard.setAlpha(1f);
        }
    }

    private void dropVinylArm() {
        if (musicVinylArm == null) return;
        musicVinylArm.animate()
                .rotation(20f)
                .setDuration(400)
                .start();
    }

    private void liftVinylArm() {
        if (musicVinylArm == null) return;
        musicVinylArm.animate()
                .rotation(40f)
                .setDuration(400)
                .start();
    }

    /**
     * Called from the download thread: 1 to 99 shows the percent label, 100 or more the saved
     * label, and 0 or less the default label.
     */
    private void updateDownloadProgress(int percent) {
        runOnUiThread(() -> {
            if (btnSaveVideo == null) return;
            if (percent < 100 && percent > 0) {
                btnSaveVideo.setText("下载中 " + percent + "%");
            } else if (percent >= 100) {
                btnSaveVideo.setText("已保存到本地");
            } else {
                btnSaveVideo.setText("保存原视频");
            }
        });
    }

    /**
     * Needs pendingSaveUrl, and isSaving lets only one download start at a time. On a worker
     * thread it sends a GET with a 60 s connect and 20 min read timeout, rejects any status other
     * than 200, and streams the body in 8 KB chunks into a new mp4 named after the current time.
     */
    private void performSaveVideoDirect() {
        logStep("performSaveVideoDirect-enter");

        if (pendingSaveUrl == null) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            restoreSaveButton();
            return;
        }
        if (isSaving) return;
        isSaving = true;
        btnSaveVideo.setEnabled(false);

        final String videoUrl = pendingSaveUrl;
        // Captured so the success callback can tell whether another item is shown by the time the
        // download ends.
        final int saveIndex = currentIndex;
        new Thread(() -> {
            HttpURLConnection conn = null;
            InputStream is = null;
            OutputStream os = null;
            File outFile = null;
            Uri insertedUri = null;
            try {
                URL url = new URL(videoUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(1200000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    runOnUiThread(() -> {
                        Toast.makeText(video.this, "下载失败，服务器返回: " + responseCode, Toast.LENGTH_SHORT).show();
                        restoreSaveButton();
                    });
                    return;
                }
                is = conn.getInputStream();
                // A length of -1 means the server sent none; progress labels are then skipped.
                int total = conn.getContentLength();
                String fileName = "video_" + System.currentTimeMillis() + ".mp4";
                // On Android 10 and above the file goes through MediaStore under a relative DCIM
                // path. Older versions write straight into the public DCIM folder and ask the
                // media scanner to index the file once it is written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/爱享投屏/在线壁纸");
                    insertedUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    if (insertedUri == null) throw new IOException("创建相册文件失败");
                    os = getContentResolver().openOutputStream(insertedUri);
                } else {
                    File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File videoDir = new File(dcim, "爱享投屏");
                    File wallpaperDir = new File(videoDir, "在线壁纸");
                    if (!wallpaperDir.exists()) wallpaperDir.mkdirs();
                    outFile = new File(wallpaperDir, fileName);
                    os = new FileOutputStream(outFile);
                }
                byte[] buffer = new byte[8192];
                int len;
                long downloaded = 0;
                long lastProgressUpdate = System.currentTimeMillis();
                int lastReportedPercent = -1;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    downloaded += len;
                    // Progress is reported at most every 500 ms and only when the percent changes;
                    // 30 MB of 120 MB gives 25%.
                    if (total > 0) {
                        long now = System.currentTimeMillis();
                        if (now - lastProgressUpdate >= 500) {
                            int percent = (int) (downloaded * 100 / total);
                            if (percent != lastReportedPercent) {
                                updateDownloadProgress(percent);
                                lastReportedPercent = percent;
                            }
                            lastProgressUpdate = now;
                        }
                    }
                }
                os.flush();
                if (outFile != null) {
                    // The legacy path writes a plain file, so the media scanner is asked to add it
                    // to the gallery.
                    MediaScannerConnection.scanFile(this, new String[]{outFile.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                }
                runOnUiThread(() -> {
                    // After a successful save the item counts as rewarded, so restoreSaveButton
                    // keeps the saved label and later clicks do not show an ad. When another item
                    // is shown by now, its button is only restored.
                    if (saveIndex != currentIndex) {
                        restoreSaveButton();
                        return;
                    }
                    isRewardAdWatched = true;
                    btnSaveVideo.setText("已保存");
                    btnSaveVideo.setEnabled(false);
                    isSaving = false;
                });
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A failed download leaves no truncated gallery entry or file behind.
                if (insertedUri != null) getContentResolver().delete(insertedUri, null, null);
                if (outFile != null) outFile.delete();
                runOnUiThread(() -> {
                    Toast.makeText(video.this, "下载超时，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    restoreSaveButton();
                    isSaving = false;
                });
            } catch (Exception e) {
                e.printStackTrace();
                if (insertedUri != null) getContentResolver().delete(insertedUri, null, null);
                if (outFile != null) outFile.delete();
                runOnUiThread(() -> {
                    Toast.makeText(video.this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    restoreSaveButton();
                    isSaving = false;
                });
            } finally {
                try {
                    if (os != null) os.close();
                    if (is != null) is.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread and always clears isSaving. A local item gets the button hidden, a
     * rewarded item keeps the saved and disabled state, and any other item gets the default
     * enabled label.
     */
    private void restoreSaveButton() {
        runOnUiThread(() -> {
            if (isLocalVideo()) {
                btnSaveVideo.setVisibility(View.GONE);
                if (btnSaveContainer != null) btnSaveContainer.setVisibility(View.GONE);
                btnSaveVideo.setEnabled(false);
                isSaving = false;
                return;
            }
            if (isRewardAdWatched) {
                btnSaveVideo.setText("已保存");
                btnSaveVideo.setEnabled(false);
            } else {
                btnSaveVideo.setText("保存原视频");
                btnSaveVideo.setEnabled(true);
            }
            updateSaveButtonVisibility();
            isSaving = false;
        });
    }

    // ==================== VideoPagerAdapter ====================
    private class VideoPagerAdapter extends RecyclerView.Adapter<VideoPagerAdapter.VH> {
        /**
         * Maps each adapter position to the PlayerView bound there; entries are added on bind and
         * removed on recycle. bindCurrent and getCurrentPlayerView find pages through it, and each
         * page is a bare PlayerView without its own controller.
         */
        private final HashMap<Integer, PlayerView> viewMap = new HashMap<>();

        /**
         * Attributes are read from the player_view XML resource and passed to the PlayerView
         * constructor; next and nextTag advance the parser to the root element first. A parse
         * failure falls back to default attributes.
         */
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            android.util.AttributeSet attrs = null;
            try {
                android.content.res.XmlResourceParser parser =
                        ctx.getResources().getXml(R.xml.player_view);
                parser.next();
                parser.nextTag();
                attrs = android.util.Xml.asAttributeSet(parser);
            } catch (Exception e) {
                Log.e(TAG, "load player_view.xml failed", e);
            }
            PlayerView pv = new PlayerView(ctx, attrs);
            pv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            pv.setUseController(false);
            pv.setShutterBackgroundColor(Color.TRANSPARENT);
            // A tap on the video shows or hides the control bar.
            pv.setOnClickListener(v -> {
                if (isControlVisible) hideControls();
                else showControls();
            });
            return new VH(pv);
        }

        /**
         * The single player goes only to the page at currentIndex. That page's transition name
         * matches the caller's shared element: wall_item_ plus the wallpaper id when one exists
         * for the position, otherwise video_viewer_ plus the position; for example id 57 gives
         * wall_item_57.
         */
        @Override
        public void onBindViewHolder(VH holder, int position) {
            logStep("onBindViewHolder-" + position);
            holder.pv.setUseController(false);
            viewMap.put(position, holder.pv);
            holder.pv.setPlayer(position == currentIndex ? exoPlayer : null);
            if (position == currentIndex) {
                if (ViewerCache.videoWallpaperIds != null && position < ViewerCache.videoWallpaperIds.size()) {
                    int wallpaperId = ViewerCache.videoWallpaperIds.get(position);
                    holder.pv.setTransitionName("wall_item_" + wallpaperId);
                } else {
                    holder.pv.setTransitionName("video_viewer_" + position);
                }
            } else {
                // 其余项使用占位 name，不参与共享元素过渡
                holder.pv.setTransitionName("_none_" + position);
            }
        }

        /**
         * Applies the same naming to every bound page after a page change, so only the newly
         * selected page carries the shared name.
         */
        public void updateTransitionNames(int currentPosition) {
            for (Map.Entry<Integer, PlayerView> entry : viewMap.entrySet()) {
                int pos = entry.getKey();
                PlayerView view = entry.getValue();
                if (pos == currentPosition) {
                    if (ViewerCache.videoWallpaperIds != null && pos < ViewerCache.videoWallpaperIds.size()) {
                        int wallpaperId = ViewerCache.videoWallpaperIds.get(pos);
                        view.setTransitionName("wall_item_" + wallpaperId);
                    } else {
                        view.setTransitionName("video_viewer_" + pos);
                    }
                } else {
                    // 其余项使用占位 name，不参与共享元素过渡
                    view.setTransitionName("_none_" + pos);
                }
            }
        }

        /**
         * Detaching the player and dropping the map entry keep bindCurrent from attaching the
         * player to a view that is no longer on screen. The entry is found by view identity
         * because its position key may be stale.
         */
        @Override
        public void onViewRecycled(VH holder) {
            super.onViewRecycled(holder);
            logStep("onViewRecycled");
            holder.pv.setPlayer(null);
            holder.pv.setTransitionName(null);
            Iterator<Map.Entry<Integer, PlayerView>> iter = viewMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, PlayerView> entry = iter.next();
                if (entry.getValue() == holder.pv) {
                    iter.remove();
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return videoUrls.size();
        }

        /**
         * Sets the player on the page at pos and null on every other bound page, so the one
         * ExoPlayer renders into a single surface. A page that is not bound yet gets the player
         * later from onBindViewHolder.
         */
        public void bindCurrent(int pos) {
            logStep("bindCurrent-" + pos);
            for (Map.Entry<Integer, PlayerView> entry : viewMap.entrySet()) {
                if (entry.getKey() == pos) {
                    entry.getValue().setPlayer(exoPlayer);
                } else {
                    entry.getValue().setPlayer(null);
                }
            }
        }

        /**
         * Returns null while the current page is not bound; every caller checks for that.
         */
        public PlayerView getCurrentPlayerView() {
            return viewMap.get(currentIndex);
        }

        class VH extends RecyclerView.ViewHolder {
            PlayerView pv;

            VH(View v) {
                super(v);
                pv = (PlayerView) v;
            }
        }
    }

    // ==================== 通用工具 ====================
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !isFinishing()) hideSystemUi();
    }

    // ==================== 控制栏 ====================
    private void hideSystemUi() {
        // Music keeps the bars visible; video uses sticky immersive mode.
        if (isMusicType) {
            showStatusBarForMusic();
            return;
        }
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Music never hides its controls automatically; video hides them 5 s after the last reset.
     */
    private void resetHideTimer() {
        handler.removeCallbacks(hideControlRunnable);
        if (isMusicType) return;
        handler.postDelayed(hideControlRunnable, 5000);
    }

    /**
     * Showing the controls also schedules the next automatic hide.
     */
    private void showControls() {
        if (isControlVisible) return;
        isControlVisible = true;
        v_control_layout.setVisibility(View.VISIBLE);
        resetHideTimer();
    }

    private void hideControls() {
        // Music keeps its controls shown whatever calls this.
        if (isMusicType) return;
        if (!isControlVisible) return;
        isControlVisible = false;
        v_control_layout.setVisibility(View.GONE);
    }

    // ==================== 音乐通知广播接收器 ====================
    private BroadcastReceiver musicControlReceiver = new BroadcastReceiver() {
        // Handles notification actions carried in the action extra of MUSIC_CONTROL_ACTION
        // broadcasts, and only while a music item is shown. Seek positions arrive in seconds, so
        // 95 seeks to 95,000 ms. Close marks an explicit exit so onDestroy stops the service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action == null || !isMusicType) return;

            switch (action) {
                case "music_control_toggle":
                    togglePlayPause();
                    break;
                case "music_control_prev":
                    playPrevMusic();
                    break;
                case "music_control_next":
                    playNextMusic();
                    break;
                case "music_control_seek":
                    int position = intent.getIntExtra("position", 0);
                    if (exoPlayer != null) {
                        exoPlayer.seekTo(position * 1000L);
                        v_seekbar.setValue(position * 1000L, false);
                        v_time_now.setText(formatTime(position * 1000));
                    }
                    break;
                case "music_control_close":
                    IS_PLAYER_EXITING = true;
                    finish();
                    break;
            }
        }
    };

    // ==================== 音频焦点管理 ====================
    private void initAudioFocus() {
        // On Android 8 and above this builds one AudioFocusRequest for media playback and reuses
        // it; older versions pass audioFocusChangeListener straight to requestAudioFocus.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(this::onAudioFocusChange)
                    .build();
        }
    }

    /**
     * Returns false when there is no audio manager; otherwise hasAudioFocus records whether the
     * request was granted.
     */
    private boolean requestAudioFocus() {
        if (audioManager == null) return false;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) initAudioFocus();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return hasAudioFocus;
    }

    /**
     * hasAudioFocus is cleared even when no request exists to abandon.
     */
    private void abandonAudioFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        hasAudioFocus = false;
    }

    /**
     * A transient loss, including one that allows ducking, pauses but keeps hasAudioFocus set; a
     * permanent loss clears it. A gain resumes only a prepared, unfinished item that the user did
     * not pause by hand.
     */
    private void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (exoPlayer != null && exoPlayer.isPlaying()) {
                    exoPlayer.pause();
                    v_play_btn.setImageResource(R.drawable.play);
                    pauseCoverRotation();
                    liftVinylArm();
                    if (isMusicType) sendMusicPlayState(false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (exoPlayer != null && exoPlayer.isPlaying()) {
                    exoPlayer.pause();
                    v_play_btn.setImageResource(R.drawable.play);
                    pauseCoverRotation();
                    liftVinylArm();
                    if (isMusicType) sendMusicPlayState(false);
                }
                hasAudioFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                if (exoPlayer != null && !userManuallyPaused && !exoPlayer.isPlaying()
                        && exoPlayer.getPlaybackState() != Player.STATE_IDLE
                        && exoPlayer.getPlaybackState() != Player.STATE_ENDED) {
                    exoPlayer.play();
                    v_play_btn.setImageResource(R.drawable.pause);
                    startProgressTimer();
                    if (isMusicType) {
                        startCoverRotation();
                        dropVinylArm();
                        sendMusicPlayState(true);
                    }
                }
                break;
        }
    }

    // ==================== 音乐通知 ====================
    private void registerMusicControlReceiver() {
        // Registered as not exported, so only broadcasts from inside this app reach it; it stays
        // registered until onDestroy.
        IntentFilter filter = new IntentFilter("MUSIC_CONTROL_ACTION");
        ContextCompat.registerReceiver(this, musicControlReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterMusicControlReceiver() {
        try {
            unregisterReceiver(musicControlReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Package-scoped broadcast with the position fixed at 0. Right after setMediaItem and prepare
     * the duration is normally not known yet, so total is then 0.
     */
    private void sendMusicNotification(String title, boolean playing) {
        String url = null;
        if (currentIndex >= 0 && currentIndex < videoUrls.size()) {
            url = videoUrls.get(currentIndex);
        }
        if (url != null && url.startsWith("file://")) {
            url = url.substring("file://".length());
        }

        long duration = exoPlayer != null ? exoPlayer.getDuration() : 0;
        int total = duration > 0 ? (int) (duration / 1000) : 0;

        Intent intent = new Intent("MUSIC_NOTIFICATION_UPDATE");
        intent.putExtra("title", title != null ? title : "未知音乐");
        intent.putExtra("isPlaying", playing);
        intent.putExtra("current", 0);
        intent.putExtra("total", total);
        if (url != null) intent.putExtra("path", url);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Same broadcast as the notification update, with real seconds; sent on READY and on each
     * timer tick that moved at least 200 ms.
     */
    private void sendMusicProgress(int currentSec, int totalSec, boolean playing) {
        String url = null;
        if (currentIndex >= 0 && currentIndex < videoUrls.size()) {
            url = videoUrls.get(currentIndex);
        }
        if (url != null && url.startsWith("file://")) {
            url = url.substring("file://".length());
        }
        String title = currentIndex < titles.size() ? titles.get(currentIndex) : "";

        Intent intent = new Intent("MUSIC_NOTIFICATION_UPDATE");
        intent.putExtra("title", title != null ? title : "未知音乐");
        intent.putExtra("isPlaying", playing);
        intent.putExtra("current", currentSec);
        intent.putExtra("total", totalSec);
        if (url != null) intent.putExtra("path", url);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Reads the position and duration from the player at the moment of the call, in whole seconds.
     */
    private void sendMusicPlayState(boolean playing) {
        String url = null;
        if (currentIndex >= 0 && currentIndex < videoUrls.size()) {
            url = videoUrls.get(currentIndex);
        }
        if (url != null && url.startsWith("file://")) {
            url = url.substring("file://".length());
        }
        String title = currentIndex < titles.size() ? titles.get(currentIndex) : "";

        long duration = exoPlayer != null ? exoPlayer.getDuration() : 0;
        int total = duration > 0 ? (int) (duration / 1000) : 0;
        int current = exoPlayer != null ? (int) (exoPlayer.getCurrentPosition() / 1000) : 0;

        Intent intent = new Intent("MUSIC_NOTIFICATION_UPDATE");
        intent.putExtra("title", title != null ? title : "未知音乐");
        intent.putExtra("isPlaying", playing);
        intent.putExtra("current", current);
        intent.putExtra("total", total);
        if (url != null) intent.putExtra("path", url);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Asks a running MusicPlaybackService to show its empty notification; any failure is ignored.
     */
    private void restoreEmptyNotificationIfNeeded() {
        if (MusicPlaybackService.getInstance() != null) {
            try {
                MusicPlaybackService.getInstance().showEmptyNotification();
            } catch (Exception ignored) {
            }
        }
    }
}
