/*
 * Shows a splash ad on a portrait, full-screen launch screen, then finishes itself. onCreate
 * starts the ad SDK and posts two tasks on one main-thread Handler: the ad request after a short
 * delay, and a deadline that gives up after six seconds. A successful load clears every pending
 * Handler task, so the deadline no longer applies once the ad is showing. Every exit path
 * (deadline, load failure, close, exception) goes through goHome, which the isJump flag lets run
 * only once and which releases the ad before finishing.
 */
package tech.teldavo.emily.dp.pd;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.hzhj.openads.HJAdsSdk;
import com.hzhj.openads.HJAdsSdkSplash;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkSplashListener;
import com.hzhj.openads.req.HJSplashAdRequest;

public class AdsActivity extends AppCompatActivity {

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String USER_ID = "";

    public static final String SPLASH_PLACEMENT_ID = "YOUR_SPLASH_PLACEMENT_ID";
    public static final String BANNER_PLACEMENT_ID = "YOUR_BANNER_PLACEMENT_ID";

    private static final String TAG = "AdsActivity";
    private static final int MAX_SPLASH_RETRY = 1;
    /**
     * Measured from onCreate, not from the request. With the 600ms delay, the ad has about 5.4s to
     * load before goHome runs.
     */
    private static final long TOTAL_TIMEOUT_MS = 6000;
    private static final long SPLASH_REQUEST_DELAY_MS = 600;


    private static final int ERROR_SDK_NOT_READY = 800010;

    private HJAdsSdkSplash mSplashAd;
    private FrameLayout fl_container;

    /**
     * Set only by goHome; callbacks check it so that late SDK callbacks after leaving do nothing.
     */
    private boolean isJump = false;

    /**
     * Carries both delayed tasks; removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int splashRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        initStatusBar();

        fl_container = findViewById(R.id.fl_container);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 1. 初始化 SDK
        initAdsSdk();

        // 2. 延迟 600ms 再请求广告
        mHandler.postDelayed(this::loadSplashAd, SPLASH_REQUEST_DELAY_MS);

        // 3. 超时兜底
        mHandler.postDelayed(this::goHome, TOTAL_TIMEOUT_MS);
    }

    /**
     * Configures the shared SDK instance and starts it with the application. Exceptions are only
     * logged, so the load still runs, and its own failure path leads to goHome.
     */
    private void initAdsSdk() {
        try {
            HJAdsSdk sdk = HJAdsSdk.sharedAds();
            sdk.setDebugEnable(false);
            sdk.setAdult(true);
            sdk.setPersonalizedAdvertisingOn(true);
            sdk.startWithAppId(getApplication(), APP_ID);
        } catch (Exception e) {
            Log.e(TAG, "initAdsSdk failed", e);
        }
    }

    private void loadSplashAd() {
        // Skips the request if the deadline already fired during the delay.
        if (isJump) return;

        try {
            HJSplashAdRequest request =
                    new HJSplashAdRequest(SPLASH_PLACEMENT_ID, null, null);

            mSplashAd = new HJAdsSdkSplash(this, request, new HJOnAdsSdkSplashListener() {

                @Override
                public void onSplashAdSuccessLoad(String placementId) {
                    // Ignores a load that completes after goHome or while the activity is
                    // finishing.
                    if (isJump || isFinishing()) return;

                    //  关闭超时兜底
                    mHandler.removeCallbacksAndMessages(null);

                    // mSplashAd is null if goHome already destroyed it, so leaving is the
                    // fallback.
                    if (mSplashAd != null) {
                        mSplashAd.showAd(fl_container);
                    } else {
                        goHome();
                    }
                }

                @Override
                public void onSplashAdSuccessPresent() {
                    // 展示成功 → 关闭所有 handler 逻辑
                    mHandler.removeCallbacksAndMessages(null);
                }


                @Override
                public void onSplashAdFailToLoad(HJAdError e, String placementId) {
                    Log.e(TAG, "onSplashAdFailToLoad error=" + e
                            + ", pid=" + placementId
                            + ", retry=" + splashRetryCount
                    );

                    // A failure leaves at once rather than waiting for the deadline;
                    // splashRetryCount is only logged above.
                    if (isJump) return;

                    // 加载失败 → 直接进入首页
                    goHome();
                }



                @Override
                public void onSplashClosed() {
                    // Closing the ad is the normal exit after a splash has been shown.
                    goHome();
                }

                @Override
                public void onSplashAdClicked() {
                    // 点击后也不 jump，等关闭回调
                }

            });

            // Loads without showing; onSplashAdSuccessLoad fills the container only once an ad is
            // ready.
            mSplashAd.loadAdOnly();

        } catch (Exception e) {
            Log.e(TAG, "loadSplashAd failed", e);
            goHome();
        }
    }

    private void initStatusBar() {


        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // ===== 适配刘海屏 =====
        window.setStatusBarColor(Color.TRANSPARENT);
        // On API 28+, lets content extend into the display cutout along the short edges, then
        // writes the changed attributes back.
        WindowManager.LayoutParams params = window.getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        window.setAttributes(params);

        // 深色图标
        int flag;

        // The light nav-bar flag and white nav bar are applied only on API 26+, where
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

            window.setNavigationBarColor(Color.WHITE);
        } else {
            flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        window.getDecorView().setSystemUiVisibility(flag);

    }


    private void goHome() {
        // The deadline, failure, close and exception paths may each call this, but only the first
        // call proceeds.
        if (isJump) return;
        isJump = true;

        // Cancels any pending load and deadline tasks so neither runs after finishing.
        mHandler.removeCallbacksAndMessages(null);

        // 主动销毁广告资源，避免回调晚到
        if (mSplashAd != null) {
            try { mSplashAd.destroy(); } catch (Exception ignore) {}
            mSplashAd = null;
        }

        // Finishes without starting another activity and with no exit animation.
        finish();
        overridePendingTransition(0, 0);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the splash is up, so it cannot bypass goHome.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats goHome's cleanup for when the activity is destroyed without goHome running; the
        // null check prevents a second destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (mSplashAd != null) {
            try { mSplashAd.destroy(); } catch (Exception ignore) {}
            mSplashAd = null;
        }
    }
}
