/*
 * Runs the screen for a DLNA renderer. It gets the shared DlnaRendererService, registers itself as
 * the service's callback, starts it, and shows the callbacks as device status, play state and the
 * last pushed media. Each callback is reposted to a main-thread Handler, and the posted work is
 * dropped once the activity is finishing or destroyed. The last media's URL, title and MIME type
 * sit in fields that the preview button and the URL copy actions read. Resuming re-registers the
 * activity and restarts the service if it is not running, and destroying the activity detaches it
 * and stops the service.
 */
package tech.teldavo.emily.dp.pd;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public class DlnaRendererActivity extends AppCompatActivity implements DlnaRendererService.Callback {

    private View dotStatus;
    private TextView tvDeviceStatus, tvDeviceName, tvDeviceIp;
    private TextView tvPlayState, tvMediaTitle, tvMediaUrl, tvMediaFrom;
    private MaterialButton btnPreview;

    private DlnaRendererService service;

    /**
     * The last pushed media is kept as empty strings rather than null, so the isEmpty checks and
     * setText calls below never see null.
     */
    private String currentUrl = "";
    private String currentTitle = "";
    private String currentMime = "";

    /**
     * All view updates, including the delayed device refresh, run through this main-looper
     * Handler; onDestroy removes everything still queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initStatusBar, because that method looks up R.id.dlna_root
        // to choose icon colours and apply padding.
        setContentView(R.layout.activity_dlna_renderer);

        initStatusBar();

        dotStatus        = findViewById(R.id.dot_status);
        tvDeviceStatus   = findViewById(R.id.tv_device_status);
        tvDeviceName     = findViewById(R.id.tv_device_name);
        tvDeviceIp       = findViewById(R.id.tv_device_ip);
        tvPlayState      = findViewById(R.id.tv_play_state);
        tvMediaTitle     = findViewById(R.id.tv_media_title);
        tvMediaUrl       = findViewById(R.id.tv_media_url);
        tvMediaFrom      = findViewById(R.id.tv_media_from);
        btnPreview       = findViewById(R.id.btn_preview);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        btnPreview.setOnClickListener(v -> openPreview());

        tvMediaUrl.setOnClickListener(v -> copyCurrentUrl());
        // Returning true marks the long press as consumed, so the click listener does not also
        // copy a second time.
        tvMediaUrl.setOnLongClickListener(v -> {
            copyCurrentUrl();
            return true;
        });

        tvDeviceName.setText("设备名称：爱享投屏");

        // The callback is registered before start(), so the activity is already the receiver when
        // the service starts.
        service = DlnaRendererService.getInstance(this);
        service.setCallback(this);

        // onCreate 还没绘制完，ip 可能未就绪，延迟再读一次
        service.start();
        // Status and IP are not read here; refreshDeviceInfo schedules the read 300 ms later.
        refreshDeviceInfo();
    }

    private int getStatusBarHeight() {
        int height = 0;
        // Looks up the framework dimen by name; an identifier of 0 means it was not found, and the
        // height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }
    private boolean isLightColor(int color) {
        // 计算颜色的亮度
        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);
        // Each channel is 0..255, and the weights sum to 1, so luminance is 0..1. White gives 1.0
        // (light) and black gives 0 (dark). Grey 128 gives about 0.502 (light), while grey 127
        // gives about 0.498 (dark).
        float luminance = (red * 0.299F + green * 0.587F + blue * 0.114F) / 255.0F;
        return luminance >= 0.5F; // 亮度大于等于 0.5 为浅色
    }
    /**
     * Makes both system bars transparent and lays content under them. It picks dark or light bar
     * icons from the root background and then pads the root down by the status bar height.
     */
    private void initStatusBar() {


        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // 获取根布局的背景颜色
        View rootView = findViewById(R.id.dlna_root);
        // Black is the default when the root is missing or its background is not a plain
        // ColorDrawable (for example a gradient or shape), which selects light icons.
        int backgroundColor = Color.BLACK;
        if (rootView != null && rootView.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) rootView.getBackground()).getColor();
        }

        boolean isLightBackground = isLightColor(backgroundColor);

        // 设置状态栏内容颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                if (isLightBackground) {
                    // 背景为浅色，使用深色内容
                    insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                    // The navigation bar gets the same dark-icon treatment as the status bar on a
                    // light background. The else branch passes 0 with both bits in the mask, which
                    // clears both.
                    insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    );
                } else {
                    // 背景为深色，使用浅色内容
                    insetsController.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    );
                }
            }
        } else {
            // Before API 30 the legacy visibility flags are used. LAYOUT_FULLSCREEN with
            // LAYOUT_STABLE draws content under the status bar, and the light navigation flag
            // exists only from API 26.
            int uiOptions = 0;
            if (isLightBackground) {
                // 背景为浅色，使用深色内容
                uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                //深色背景，使用浅色内容
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            window.getDecorView().setSystemUiVisibility(uiOptions);
        }
        // 获取状态栏的高度，并设置给根布局，作为其顶部的 padding
        if (rootView != null) {
            // This overwrites any padding the layout gave the root and keeps only the top inset;
            // left, right and bottom become 0.
            rootView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    // ===== 设备信息刷新 =====

    private void refreshDeviceInfo() {
        // 设备就绪会有一点延迟，稍微延迟一下再读 IP
        ui.postDelayed(() -> {
            // The runnable fires 300 ms later, so the activity may already be closing by then.
            if (isFinishing() || isDestroyed()) return;
            tvDeviceIp.setText("IP 地址：" + getLocalIp());

            // The status reflects isRunning only at the moment of this delayed read. It is
            // refreshed again only on the next onResume.
            boolean running = service != null && service.isRunning();
            tvDeviceStatus.setText(running ? "已就绪，等待投屏" : "启动失败");
            int color = ContextCompat.getColor(this, running
                    ? R.color.primary_cream
                    : R.color.hintcolor);
            tvDeviceStatus.setTextColor(color);
            dotStatus.setBackgroundTintList(
                    ContextCompat.getColorStateList(this, running
                            ? R.color.primary_cream
                            : R.color.hintcolor));
        }, 300);
    }

    // ===== 回调 → UI 更新 =====

    @Override
    public void onMediaReceived(String url, String title, String from, String mime) {
        ui.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            currentUrl = url != null ? url : "";
            currentTitle = TextUtils.isEmpty(title) ? guessTitle(url) : title;
            currentMime = mime != null ? mime : "";

            tvMediaTitle.setText(currentTitle);
            tvMediaUrl.setText(currentUrl);
            tvMediaFrom.setText("推送来源：" + (TextUtils.isEmpty(from) ? "未知" : from));

            // 只要有 URL 就让预览按钮可用，图片是否走内置查看器交给 openPreview 判断
            btnPreview.setEnabled(!TextUtils.isEmpty(currentUrl));
        });
    }

    @Override
    public void onPlayStateChanged(int state) {
        ui.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            // States 1, 2 and 3 map to playing, paused and stopped; any other value, 0 included,
            // shows idle.
            switch (state) {
                case 1:
                    tvPlayState.setText("正在播放");
                    break;
                case 2:
                    tvPlayState.setText("已暂停");
                    break;
                case 3:
                    tvPlayState.setText("已停止");
                    break;
                default:
                    tvPlayState.setText("空闲");
                    break;
            }
        });
    }

    @Override
    public void onVolumeChanged(int volume) {
        // 本页不显示音量
    }

    @Override
    public void onError(String message) {
        ui.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onLog(String level, String message) {
    }

    // ===== 点"预览"：图片走内置查看器，其他格式走 video =====

    private void openPreview() {
        // Kept even though the button is disabled while the URL is empty, since currentUrl is the
        // only source the preview reads.
        if (TextUtils.isEmpty(currentUrl)) {
            Toast.makeText(this, "暂无可预览的媒体", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isImage(currentUrl, currentMime)) {
            openImageViewer();
        } else {
            openVideoPlayer();
        }
    }

    private boolean isImage(String url, String mime) {
        // A MIME type starting with image/ (case-insensitive) decides the result first; only
        // without one is the URL's extension checked.
        if (!TextUtils.isEmpty(mime) && mime.toLowerCase().startsWith("image/")) {
            return true;
        }
        if (TextUtils.isEmpty(url)) return false;
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        return u.endsWith(".jpg") || u.endsWith(".jpeg") || u.endsWith(".png") ||
                u.endsWith(".gif") || u.endsWith(".webp") || u.endsWith(".bmp") ||
                u.endsWith(".heic") || u.endsWith(".avif");
    }

    private void openImageViewer() {
        try {
            // ImageViewerActivity shows what ViewerCache holds, so the pushed image goes there.
            ViewerCache.setNetworkImages(new ArrayList<>(Collections.singletonList(currentUrl)), new ArrayList<>(Collections.singletonList(currentUrl)),
                    new ArrayList<>(Collections.singletonList(currentTitle)), new ArrayList<>(Collections.singletonList(0)), 0);
            Intent it = new Intent(this, ImageViewerActivity.class);
            it.putExtra("image_url", currentUrl);
            it.putExtra("image_title", currentTitle);
            startActivity(it);
        } catch (Exception e) {
            // 内置查看器打不开时，走系统兜底
            try {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(Uri.parse(currentUrl), "image/*");
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (Exception e2) {
                Toast.makeText(this, "无法打开该图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openVideoPlayer() {
        // Replaces the static ViewerCache lists with fresh single-entry lists before
        // startActivity, so current_index 0 refers to exactly this URL and title.
        ViewerCache.videoUrls = new ArrayList<>();
        ViewerCache.videoTitles = new ArrayList<>();
        ViewerCache.videoOriginalIndex = new ArrayList<>();

        ViewerCache.videoUrls.add(currentUrl);
        ViewerCache.videoTitles.add(currentTitle);
        ViewerCache.videoOriginalIndex.add(0);

        Intent it = new Intent(this, video.class);
        it.putExtra("current_index", 0);
        startActivity(it);
    }

    // ===== 复制链接 =====

    private void copyCurrentUrl() {
        if (TextUtils.isEmpty(currentUrl)) {
            Toast.makeText(this, "暂无媒体链接", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ClipboardManager cm =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // A null ClipboardManager is reported as a failed copy rather than ignored.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("media_url", currentUrl));
                Toast.makeText(this, "已复制链接", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "复制失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 工具 =====

    private String guessTitle(String url) {
        if (TextUtils.isEmpty(url)) return "未知媒体";
        try {
            String seg = Uri.parse(url).getLastPathSegment();
            return TextUtils.isEmpty(seg) ? "未知媒体" : seg;
        } catch (Exception e) {
            return "未知媒体";
        }
    }

    private String getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String s = addr.getHostAddress();
                    // 只取 IPv4 地址
                    if (s.indexOf(':') < 0) return s;
                }
            }
        } catch (Exception ignored) {
        }
        return "0.0.0.0";
    }

    // ===== 生命周期 =====

    @Override
    protected void onResume() {
        super.onResume();
        // The shared instance is fetched again if the field is null.
        if (service == null) {
            service = DlnaRendererService.getInstance(this);
        }
        // The activity registers itself as the callback again on every resume.
        service.setCallback(this);
        // 从后台切回来时，确保服务还在
        if (!service.isRunning()) {
            service.start();
        }
        refreshDeviceInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check keeps cleanup from running twice. Setting the field to null afterwards
        // makes any later status read treat the service as not running.
        if (service != null) {
            service.clearCallback(this);
            // 退出投屏页就停止整套 DLNA 服务
            service.stop();
            service = null;
        }
        // Drops the pending delayed refresh and any queued callback posts, so none of them runs
        // against the destroyed views.
        ui.removeCallbacksAndMessages(null);
    }
}
