/*
 * Shows a web page in a WebView under a title bar with a back button, taking the URL and title
 * from the launching intent's extras. Before any content loads, the status bar is made
 * transparent, bar colors and icon shades follow the night-mode setting, and the root is padded by
 * the status bar height. Downloads the page starts are handed to the system DownloadManager and
 * saved in the public Downloads folder under a name taken from the Content-Disposition header.
 */
package tech.teldavo.emily.dp.pd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {
    /**
     * Intent extra keys read in onCreate; callers put the page URL and the bar title under them.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // initStatusBar looks up web_root, so it must run after setContentView.
        initStatusBar();

        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        ((TextView) findViewById(R.id.web_title)).setText(title);
        findViewById(R.id.web_back).setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // Clears the cache, disk files included, on every open, so earlier visits leave no cached
        // resources behind.
        webView.clearCache(true);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Strips the attachment prefix and quotes, e.g. attachment; filename="dl/app.zip"
                // becomes dl/app.zip; a header in any other form keeps all but its quotes.
                String filename = (contentDisposition == null ? "" : contentDisposition)
                        .replace("attachment; filename=", "")
                        .replace("\"", "");
                // Keeps the text after the last slash or backslash; with neither, both lastIndexOf
                // calls give -1 and the whole name stays.
                filename = filename.substring(
                        Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);

                // An absent or empty header ends up here, so the fallback name is used and then
                // gains .apk below.
                if (filename.isEmpty()) {
                    filename = "示例应用";
                }
                // Only a name without an extension of its own is taken for a package.
                if (filename.lastIndexOf('.') < 0) {
                    filename += ".apk";
                }

                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        filename
                );

                // enqueue returns at once; the system service runs the download and notifies while
                // it runs and when it completes.
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);

                Toast.makeText(getApplicationContext(), "开始下载：" + filename, Toast.LENGTH_SHORT).show();
            }
        });

        // Loaded last so the client and download listener are in place before the first request.
        webView.loadUrl(url);
    }

    /**
     * Lets content draw behind a transparent status bar, picks the navigation bar color and icon
     * shade from night mode, then pads the root so the title sits below the status bar.
     */
    private void initStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // From Android 11 on; older versions lay out under the bars through the flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // Keeps only the night bits of uiMode; an undefined night setting is treated as day.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNight = mode == Configuration.UI_MODE_NIGHT_YES;

        if (isNight) {
            window.setNavigationBarColor(Color.BLACK);
        } else {
            window.setNavigationBarColor(Color.WHITE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The second argument is the mask, so night mode passes 0 to clear light icons and
                // day mode passes the flag to set them.
                controller.setSystemBarsAppearance(
                        isNight ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
                controller.setSystemBarsAppearance(
                        isNight ? 0 : WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            // Before Android 11 these flags lay content out under the bars; the light-icon flags
            // are added only in day mode.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!isNight) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // Light navigation bar icons exist only from Android 8.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }

        // Looks up the platform's status bar height by name; 0 means not found and leaves the root
        // unpadded.
        int res = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (res > 0) {
            int h = getResources().getDimensionPixelSize(res);
            findViewById(R.id.web_root).setPadding(0, h, 0, 0);
        }
    }
}
