/*
 * Lets the user pick one or more gallery images, then re-encodes each one as a JPEG at a quality
 * chosen with a slider, and saves the results in a folder under the public DCIM directory. Picking
 * goes through a permission check, a runtime request if needed, and then a picker whose result
 * refills selectedImageUris. startCompress copies that list and hands it to batchCompressImages on
 * a new thread, which calls compressSingleImage once per image. The main thread and the worker
 * share two atomic flags: isCompressing keeps batches from overlapping, and needCancel asks the
 * loop to stop between images. initStatusBar makes the system bars transparent and picks light or
 * dark bar icons from the root background.
 */
package tech.teldavo.emily.dp.pd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageCompressActivity extends AppCompatActivity {
    // ====================== 成员变量 ======================
    private final List<Uri> selectedImageUris = new ArrayList<>();
    /**
     * Kept in the range 1 to 100 by the slider listener; the worker reads it again for each image,
     * so moving the slider during a batch changes the images that follow.
     */
    private int compressQuality = 75;
    private static final String TAG = "ImageCompress";
    /**
     * Set by stopCompress and onDestroy, cleared when a batch starts, and polled by the worker
     * once before each image.
     */
    private final AtomicBoolean needCancel = new AtomicBoolean(false);
    /**
     * Lower bound applied in the slider listener, because the SeekBar can report 0.
     */
    private static final int MIN_QUALITY = 1;
    private static final int MAX_QUALITY = 100;

    private TextView tvStatus;
    private ProgressBar progressBar;
    private SeekBar seekBarQuality;
    private TextView tvQualityValue;

    private Button btnStartCompress;
    private Button btnStopCompress;
    private TextView tvTip;

    // 状态标记
    private final AtomicBoolean isCompressing = new AtomicBoolean(false);

    /**
     * Bound to the main looper, so posts from the worker thread touch views safely; onDestroy
     * clears its pending posts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final int REQUEST_PERMISSION = 9001;

    /**
     * Builds the list by API level: on Android 13 and later only READ_MEDIA_IMAGES, on 10 to 12
     * only READ_EXTERNAL_STORAGE, and on 9 and below READ_EXTERNAL_STORAGE plus
     * WRITE_EXTERNAL_STORAGE.
     */
    private List<String> getNeedPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Up to Android 9 the output files in the public DCIM folder also need write access.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions;
    }

    /**
     * Stops at the first permission that is not granted; it checks the same list that selectImage
     * requests, so the check and the request always match.
     */
    private boolean checkMediaPermission() {
        for (String perm : getNeedPermissions()) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this package's system details page so the user can grant the permissions by hand.
     */
    private void jumpToAppSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // A single denial counts as failure; an empty result map leaves allGranted
                        // true and opens the picker.
                        boolean allGranted = true;
                        for (boolean grant : result.values()) {
                            if (!grant) {
                                allGranted = false;
                                break;
                            }
                        }
                        if (allGranted) {
                            openGalleryPicker();
                        } else {
                            Toast.makeText(ImageCompressActivity.this, "需要相册权限才能选择图片", Toast.LENGTH_LONG).show();
                            jumpToAppSetting();
                        }
                    });

    private void openGalleryPicker() {
        // Asks the media store for images with multiple selection allowed; the chosen URIs arrive
        // in galleryLauncher's callback.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            galleryLauncher.launch(intent);
            Log.i(TAG, "相册选择器已发起调用");
        } catch (Exception e) {
            Log.e(TAG, "拉起相册失败，回退系统文件选择器", e);
            Intent docIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            docIntent.setType("image/*");
            docIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            docIntent.addCategory(Intent.CATEGORY_OPENABLE);
            docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            galleryLauncher.launch(docIntent);
        }
    }

    /**
     * openGalleryPicker uses this field before it is declared in the source, which works because
     * that method only runs after the activity has been constructed.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled pick or one with no data leaves the earlier selection and
                        // the UI unchanged.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            selectedImageUris.clear();
                            Intent data = result.getData();
                            // Several choices come back in ClipData, and a single choice may come
                            // only in getData; when ClipData is present, getData is not read.
                            if (data.getClipData() != null) {
                                int count = data.getClipData().getItemCount();
                                for (int i = 0; i < count; i++) {
                                    Uri uri = data.getClipData().getItemAt(i).getUri();
                                    selectedImageUris.add(uri);
                                }
                            } else if (data.getData() != null) {
                                selectedImageUris.add(data.getData());
                            }

                            // The count and status are refreshed and the progress bar is set back
                            // to 0 for the new set.
                            int num = selectedImageUris.size();
                            tvTip.setText("已选中图片：" + num + "张");
                            tvStatus.setText("等待执行批量压缩");
                            progressBar.setProgress(0);
                        }
                    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_compress);

        tvStatus = findViewById(R.id.tv_status);
        progressBar = findViewById(R.id.progress_bar);
        ImageView aboutback =findViewById(R.id.about_back);
        tvTip = findViewById(R.id.tv_tip);
        tvQualityValue = findViewById(R.id.tv_quality_value);
        seekBarQuality = findViewById(R.id.seekbar_quality);
        btnStartCompress = findViewById(R.id.btn_start_compress);
        btnStopCompress = findViewById(R.id.btn_stop_compress);
        // The back view is optional in the layout, so it is null-checked.
        if (aboutback != null) {
            aboutback.setOnClickListener(v -> finish());
        }

        // Must run after setContentView, because it looks up the root view and pads it.
        initStatusBar();

        // The initial progress is set before the listener is attached, so the label is filled in
        // by hand here.
        seekBarQuality.setMax(MAX_QUALITY);
        seekBarQuality.setProgress(compressQuality);
        tvQualityValue.setText(String.format("当前压缩质量：%d", compressQuality));

        seekBarQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 0 gives quality 1 and progress 40 gives quality 40.
                compressQuality = Math.max(MIN_QUALITY, progress);
                tvQualityValue.setText(String.format("当前压缩质量：%d", compressQuality));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    public void selectImage(View view) {
        // With every permission granted the picker opens at once; otherwise the same list is
        // requested, and permissionLauncher opens the picker only if all are granted.
        if (checkMediaPermission()) {
            openGalleryPicker();
        } else {
            permissionLauncher.launch(getNeedPermissions().toArray(new String[0]));
        }
    }

    public void stopCompress(View view) {
        if (!isCompressing.get()) {
            Toast.makeText(this, "暂无正在执行的压缩任务", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is only checked between images, so the image being encoded still finishes and
        // is saved; the worker then resets the buttons and the busy flag, and a new batch can start.
        needCancel.set(true);
        // The worker later replaces this text with the interrupted summary and its counts.
        mainHandler.post(() -> tvStatus.setText("已手动终止压缩任务"));
        Toast.makeText(this, "批量压缩已停止", Toast.LENGTH_SHORT).show();
    }

    public void startCompress(View view) {
        if (selectedImageUris.isEmpty()) {
            Toast.makeText(this, "请先选择至少一张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // The busy flag is taken here on the main thread, so a second quick tap is refused.
        if (!isCompressing.compareAndSet(false, true)) {
            Toast.makeText(this, "正在批量压缩中，请勿重复点击", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared only after the busy flag is taken, so a stop left over from an earlier batch
        // cannot abort the new one.
        needCancel.set(false);
        // The batch works on a copy, so a new pick during it does not change its images.
        List<Uri> uris = new ArrayList<>(selectedImageUris);
        // A plain thread, not tied to the activity lifecycle; onDestroy stops it through
        // needCancel before its next image.
        new Thread(() -> batchCompressImages(uris)).start();
    }

    // 重置压缩相关的UI状态
    private void resetCompressUI() {
        // Called from the worker on both the finished and the interrupted paths; the flag clears
        // at once, while the view changes are posted.
        isCompressing.set(false);
        mainHandler.post(() -> {
            btnStartCompress.setVisibility(View.VISIBLE);
            btnStopCompress.setVisibility(View.GONE);
            progressBar.setProgress(0);
        });
    }

    /**
     * Sets the progress to idx before image idx is compressed, so with 3 images the bar shows 1, 2
     * and 3 as each image starts; success and failure counts feed the final summary.
     */
    private void batchCompressImages(List<Uri> uris) {
        int total = uris.size();
        // Button visibility and progress max are set on the main thread, because views may only be
        // touched there.
        runOnUiThread(() -> {
            btnStartCompress.setVisibility(View.GONE);
            btnStopCompress.setVisibility(View.VISIBLE);
            tvStatus.setText("开始批量处理，共" + total + "张图片");
            progressBar.setMax(total);
            progressBar.setProgress(0);
        });

        File dcimRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File appDir = new File(dcimRoot, "爱享投屏" + File.separator + "图片压缩");
        // The two nested folders are created on first use.
        if (!appDir.exists()) appDir.mkdirs();

        int success = 0;
        int fail = 0;
        for (int i = 0; i < total; i++) {
            // Checked before each image, so a stop during image 2 of 5 ends with success plus fail
            // equal to 2.
            if (needCancel.get()) {
                int finalSuc = success;
                int finalFail = fail;
                runOnUiThread(() -> tvStatus.setText("任务已中断，成功：" + finalSuc + " 失败：" + finalFail));
                resetCompressUI();
                return;
            }
            Uri uri = uris.get(i);
            final int idx = i + 1;
            runOnUiThread(() -> {
                progressBar.setProgress(idx);
                tvStatus.setText("正在处理第" + idx + "/" + total + "张");
            });
            // Passes the current slider value, read anew for each image.
            boolean ok = compressSingleImage(uri, appDir, compressQuality);
            if (ok) success++;
            else fail++;
        }

        // Copied into effectively final locals so the lambda can capture them.
        int finalSuc = success;
        int finalFail = fail;
        runOnUiThread(() -> {
            progressBar.setProgress(total);
            tvStatus.setText(String.format("批量压缩完成！成功：%d 张，失败：%d 张\n保存路径：DCIM/爱享投屏/图片压缩", finalSuc, finalFail));
            Toast.makeText(this, "批量压缩结束", Toast.LENGTH_LONG).show();
        });
        // The summary post and the reset post run in order on the main thread.
        resetCompressUI();
    }

    // 解码单张图片并按指定质量保存为JPEG
    private boolean compressSingleImage(Uri uri, File saveDir, int quality) {
        InputStream in = null;
        FileOutputStream out = null;
        Bitmap bitmap = null;
        try {
            in = getContentResolver().openInputStream(uri);

            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(in, null, op);

            if (bitmap == null) {
                Log.e(TAG, "图片解码失败：" + uri);
                return false;
            }

            // The file name is the current time down to milliseconds, a 17-digit stamp from the
            // yyyyMMddHHmmssSSS pattern.
            String ts = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(System.currentTimeMillis());
            String outName = "IMG_Compress_" + ts + ".jpg";
            File outFile = new File(saveDir, outName);

            out = new FileOutputStream(outFile);
            // A failed encode can leave a partial file, which is deleted here.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                outFile.delete();
                return false;
            }
            out.flush();

            // Asks the media scanner to index the new file so gallery apps show it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "单张图片压缩异常", e);
            return false;
        } finally {
            // Runs on every path, including the early returns, so the streams are closed and the
            // bitmap memory is released.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (bitmap != null) bitmap.recycle();
            } catch (Exception ignored) {
            }
        }
    }

    // ===================== 状态栏适配 =====================
    private int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension and falls back to 0 when it is absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) return getResources().getDimensionPixelSize(resourceId);
        return 0;
    }

    /**
     * The weights add up to 1, so luminance is between 0 and 1: white gives 1.0 (light), and pure
     * red gives 0.299 (dark).
     */
    private boolean isLightColor(int color) {
        float luminance = (0.299F * Color.red(color)
                + 0.587F * Color.green(color)
                + 0.114F * Color.blue(color)) / 255.0F;
        return luminance >= 0.5F;
    }

    private void initStatusBar() {
        Window window = getWindow();

        // Lets the window draw behind the bars and makes both bars transparent.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 the content extends under the bars through this call; older versions
            // use the layout flags further down.
            window.setDecorFitsSystemWindows(false);
        }

        View root = findViewById(R.id.about_root);
        // Defaults to black when the root background is not a plain color, which gives light bar
        // icons.
        int bgColor = android.graphics.Color.BLACK;
        if (root != null && root.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
            bgColor = ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor();
        }
        boolean isLightBg = isLightColor(bgColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The mask argument limits each call to its own appearance bit, leaving the other
                // bits unchanged.
                controller.setSystemBarsAppearance(
                        isLightBg ? android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                controller.setSystemBarsAppearance(
                        isLightBg ? android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            int flag = isLightBg
                    ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                    : (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // The light navigation bar flag exists only from Android 8.0, so it is added
            // conditionally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isLightBg) {
                flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flag);
        }

        if (root != null) {
            // The layout extends under the status bar, so the top padding equal to the bar's
            // height keeps the content below it.
            root.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes a running worker stop before its next image, and drops any pending posts on the
        // handler.
        needCancel.set(true);
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super; pick and permission results arrive through the registered
        // launchers.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
