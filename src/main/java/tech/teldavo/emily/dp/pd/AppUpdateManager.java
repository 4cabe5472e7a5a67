/*
 * Checks a remote JSON manifest for a different app version, offers the update in a dialog,
 * downloads the APK through the system DownloadManager and opens the package installer when that
 * download finishes. checkUpdate runs the network work on its own thread and posts UI work through
 * mainHandler, which leads to showUpdateDialog, then startDownload on a button tap, then
 * installApk from the completion receiver. The mDownloadId and mReceiver fields tie startDownload
 * to that receiver, so only the most recently enqueued download triggers an install.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppUpdateManager {

    private final Activity mActivity;
    /**
     * Default manifest address, used unless the system property "update.url" is set.
     */
    private static final String JSON_URL = "https://updates.example/version/app.json";
    /**
     * Bound to the main looper so the worker thread can hand dialog and toast work back to the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Id of the latest enqueue, or -1 before any. The receiver compares against it so completions
     * of other downloads are ignored.
     */
    private long mDownloadId = -1;
    /**
     * Registered completion receiver, or null when none. It is kept so it can be unregistered on a
     * repeat tap or after install.
     */
    private BroadcastReceiver mReceiver;

    public AppUpdateManager(Activity activity) {
        this.mActivity = activity;
    }

    public void checkUpdate() {
        // Each call starts its own thread, because network access may not run on the main thread.
        new Thread(() -> {
            try {
                URL url = new URL(System.getProperty("update.url", JSON_URL));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");

                // Buffers the whole body in 1 KB reads, then decodes it as UTF-8 below.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream is = conn.getInputStream()) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        body.write(buf, 0, len);
                    }
                } finally {
                    conn.disconnect();
                }

                // A missing key or wrong type throws JSONException, which lands in the catch and
                // shows the failure toast.
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                String versionName = json.getString("versionName");
                String updateMsg = json.getString("updateMsg");
                String apkUrl = json.getString("apkUrl");
                boolean isForce = json.getBoolean("isForce");

                String currentVersion = mActivity.getPackageManager()
                        .getPackageInfo(mActivity.getPackageName(), 0).versionName;

                // Plain text inequality, not a version ordering. Remote "1.10" against installed
                // "1.9" shows the dialog, and so would the reverse.
                if (!versionName.equals(currentVersion)) {
                    mainHandler.post(() -> showUpdateDialog(updateMsg, apkUrl, isForce, currentVersion, versionName));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, whether network, parsing or package lookup, ends in one toast
                // posted to the UI thread.
                mainHandler.post(() -> Toast.makeText(mActivity, "版本检测失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void showUpdateDialog(String msg, String apkUrl, boolean isForce, String oldVer, String newVer) {
        // The activity may have finished while the network request ran, so the dialog is skipped
        // then.
        if (mActivity.isFinishing()) return;

        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_update, null);

        AlertDialog dialog = new AlertDialog.Builder(mActivity, androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                .create();

        // A forced update cannot be closed with back or an outside touch.
        dialog.setCancelable(!isForce);
        dialog.show();
        // Set after show(), so the inflated view replaces the AlertDialog's own layout.
        dialog.setContentView(view);

        // Full width, pinned to the bottom, and transparent so the layout's own background shows.
        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.BOTTOM);
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        Button btnNeg = view.findViewById(R.id.btn_neg);
        Button btnPos = view.findViewById(R.id.btn_pos);

        tvTitle.setText("发现新版本（" + oldVer + " → " + newVer + "）");
        tvMsg.setText(msg);

        // The tap does not dismiss the dialog, and each further tap enqueues a fresh download.
        btnPos.setOnClickListener(v -> startDownload(apkUrl));

        if (isForce) {
            // With the negative button gone and cancel disabled, the dialog cannot be closed.
            btnNeg.setVisibility(View.GONE);
        } else {
            btnNeg.setOnClickListener(v -> dialog.dismiss());
        }
    }

    private void startDownload(String apkUrl) {
        try {
            DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            // mDownloadId is read when the broadcast arrives, so a receiver left from an earlier
            // tap would only match the newest id.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (downloadId == mDownloadId) {
                        installApk(downloadId);
                        // Unregisters itself after a match so a later completion cannot install
                        // again.
                        mActivity.unregisterReceiver(this);
                        mReceiver = null;
                    }
                }
            };
            // A repeated tap starts a new download; the receiver waiting for the earlier one goes.
            if (mReceiver != null) {
                mActivity.unregisterReceiver(mReceiver);
            }
            mReceiver = receiver;

           // On API 33 and later a runtime receiver must declare an export flag. It is exported so
           // the system's completion broadcast reaches it.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               mActivity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
           } else {
               mActivity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
           }

            // A malformed URL or a non-http(s) scheme throws here and ends in the failure toast.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            // 下载路径在 Android/data/... 缓存目录，不需要存储权限
            request.setDestinationInExternalFilesDir(mActivity, Environment.DIRECTORY_DOWNLOADS, "爱享投屏.apk");
            request.setTitle("爱享投屏");
            request.setDescription("正在下载...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The receiver is registered before enqueueing, so the completion broadcast cannot
            // arrive unheard.
            mDownloadId = dm.enqueue(request);
            Toast.makeText(mActivity, "已开始后台下载", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(mActivity, "下载启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void installApk(long downloadId) {
        DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns null when the download did not succeed, and then nothing is shown.
        Uri uri = dm.getUriForDownloadedFile(downloadId);

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                Toast.makeText(mActivity, "正在跳转安装", Toast.LENGTH_LONG).show();
                mActivity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mActivity, "无法打开安装界面，请手动安装", Toast.LENGTH_LONG).show();
            }
        }
    }
}
