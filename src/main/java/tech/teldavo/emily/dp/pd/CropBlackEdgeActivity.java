/*
 * Lets the user pick gallery images, then trims each image's border of pixels near the average
 * color of its four corners. Each result is saved as a JPEG under the public DCIM directory.
 * selectImage opens the picker, onActivityResult resolves the picked URIs to file paths in
 * imgPathList, and startCropBlackEdge hands a copy of that list to batchCropTask on a new thread.
 * That task runs cropImage and saveImage for each path and posts progress back through
 * mainHandler. onCreate also asks for media or storage permission and makes the system bars
 * transparent with icon colors matched to the root background.
 */
package tech.teldavo.emily.dp.pd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CropBlackEdgeActivity extends AppCompatActivity {

    /**
     * Request codes that onRequestPermissionsResult and onActivityResult match against.
     */
    private static final int PERM_CODE = 101;
    private static final int SELECT_IMG_CODE = 102;

    // 边界确定后再向内裁剪的像素数
    private static final int CROP_IN_PX = 3;
    /**
     * Each channel must differ by strictly less than this to count as background: against black,
     * (44,44,44) matches but (45,0,0) does not.
     */
    private static final int COLOR_TOLERANCE = 45;

    /**
     * Lets the background batch thread touch views by posting work to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView tvStatus;
    private ProgressBar progressBar;
    /**
     * Filled on the main thread in onActivityResult. A batch works on its own copy, so a new pick
     * during a batch changes only the next one.
     */
    private final List<String> imgPathList = new ArrayList<>();
    /** Set on the main thread while a batch runs; a second start is refused until it ends. */
    private boolean cropRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_black_edge);
        initView();
        // Denial only shows a toast in onRequestPermissionsResult; picking and cropping are not
        // blocked here.
        checkPermission();
        initStatusBar();
    }

    private void initView() {
        ImageView ivBack = findViewById(R.id.about_back);
        tvStatus = findViewById(R.id.tv_status);
        progressBar = findViewById(R.id.progress_bar);
        ivBack.setOnClickListener(v -> finish());
    }

    // 动态权限申请
    private void checkPermission() {
        List<String> permList = new ArrayList<>();

        // Android 13 and later use the media-images permission; older versions ask for read and
        // write external storage, and saveImage writes into public DCIM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (!permList.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    permList.toArray(new String[0]),
                    PERM_CODE
            );
        }
    }

    // 多选相册选图
    public void selectImage(View view) {
        // With EXTRA_ALLOW_MULTIPLE, a multi-image pick comes back as ClipData, a single one as
        // getData; onActivityResult handles both.
        Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        it.setType("image/*");
        startActivityForResult(it, SELECT_IMG_CODE);
    }

    // 开始批量裁剪
    public void startCropBlackEdge(View view) {
        if (imgPathList.isEmpty()) {
            Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show();
            return;
        }
        if (cropRunning) {
            Toast.makeText(this, "正在处理中，请勿重复操作", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the thread starts and cleared only by the final post in batchCropTask, so the
        // guard covers the whole batch.
        cropRunning = true;
        progressBar.setProgress(0);
        tvStatus.setText("开始批量处理...");
        // Decoding and per-pixel scanning run off the main thread on a copy of the list taken here,
        // and results come back through mainHandler.
        List<String> batch = new ArrayList<>(imgPathList);
        new Thread(() -> batchCropTask(batch)).start();
    }

    // 批量裁剪任务（后台线程执行，主线程更新进度）
    private void batchCropTask(List<String> paths) {
        // total is at least 1 because startCropBlackEdge refuses an empty list, so the percentage
        // below never divides by zero.
        int total = paths.size();
        int success = 0;
        for (int i = 0; i < total; i++) {
            if (cropImage(paths.get(i))) {
                success++;
            }
            // Percentage after each image, truncated: with total 3 this gives 33, 66, then 100.
            int progress = (int) ((i + 1) * 100.0f / total);
            final int curr = i + 1;
            mainHandler.post(() -> {
                progressBar.setProgress(progress);
                tvStatus.setText("正在处理：" + curr + "/" + total);
            });
        }
        final int successCount = success;
        mainHandler.post(() -> {
            cropRunning = false;
            tvStatus.setText("处理完成！成功：" + successCount + "/" + total);
        });
    }

    // 取四角平均色作为背景色
    private int getAvgBgColor(Bitmap bitmap) {
        // Averages each channel of the four corner pixels with integer division and drops alpha:
        // three black corners and one (20,20,20) give (5,5,5).
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int c1 = bitmap.getPixel(0, 0);
        int c2 = bitmap.getPixel(w - 1, 0);
        int c3 = bitmap.getPixel(0, h - 1);
        int c4 = bitmap.getPixel(w - 1, h - 1);

        int r = (Color.red(c1) + Color.red(c2) + Color.red(c3) + Color.red(c4)) / 4;
        int g = (Color.green(c1) + Color.green(c2) + Color.green(c3) + Color.green(c4)) / 4;
        int b = (Color.blue(c1) + Color.blue(c2) + Color.blue(c3) + Color.blue(c4)) / 4;
        return Color.rgb(r, g, b);
    }

    // 颜色容差匹配
    private boolean colorEquals(int bgColor, int color) {
        // Alpha is not compared, only red, green and blue.
        int r1 = Color.red(bgColor), g1 = Color.green(bgColor), b1 = Color.blue(bgColor);
        int r2 = Color.red(color), g2 = Color.green(color), b2 = Color.blue(color);
        return Math.abs(r1 - r2) < COLOR_TOLERANCE &&
                Math.abs(g1 - g2) < COLOR_TOLERANCE &&
                Math.abs(b1 - b2) < COLOR_TOLERANCE;
    }

    // 裁剪图片四周与背景色相近的边缘
    private boolean cropImage(String imgPath) {
        // 读取原图
        Bitmap src = BitmapFactory.decodeFile(imgPath);
        // 空校验
        if (src == null) return false;

        // decodeFile loads the image at full size; an unreadable file makes it return null, which
        // counts as a failure.
        int w = src.getWidth();
        int h = src.getHeight();
        int bgColor = getAvgBgColor(src);

        // These defaults hold when no pixel differs from the background, so a uniform image keeps
        // its full bounds before the inset.
        int left = 0, right = w - 1, top = 0, bottom = h - 1;

        // 左边界
        int found = 0;
        // Scans column by column. The first column holding any non-background pixel becomes the
        // edge, and found carries the inner break out of both loops.
        for (int x = 0; x < w; x++, found = 0) {
            for (int y = 0; y < h; y++) {
                if (!colorEquals(bgColor, src.getPixel(x, y))) {
                    left = x;
                    found = 1;
                    break;
                }
            }
            if (found == 1) break;
        }

        // 右边界
        found = 0;
        // Mirror of the left scan, moving inward from the last column.
        for (int x = w - 1; x >= 0; x--, found = 0) {
            for (int y = 0; y < h; y++) {
                if (!colorEquals(bgColor, src.getPixel(x, y))) {
                    right = x;
                    found = 1;
                    break;
                }
            }
            if (found == 1) break;
        }

        // 上边界
        found = 0;
        // Same scan by rows from the top.
        for (int y = 0; y < h; y++, found = 0) {
            for (int x = 0; x < w; x++) {
                if (!colorEquals(bgColor, src.getPixel(x, y))) {
                    top = y;
                    found = 1;
                    break;
                }
            }
            if (found == 1) break;
        }

        // 下边界
        found = 0;
        // Same scan by rows from the bottom.
        for (int y = h - 1; y >= 0; y--, found = 0) {
            for (int x = 0; x < w; x++) {
                if (!colorEquals(bgColor, src.getPixel(x, y))) {
                    bottom = y;
                    found = 1;
                    break;
                }
            }
            if (found == 1) break;
        }

        // Shrinks each side by CROP_IN_PX: with content in columns 10 to 89, left becomes 13 and
        // right 86.
        left += CROP_IN_PX;
        top += CROP_IN_PX;
        right -= CROP_IN_PX;
        bottom -= CROP_IN_PX;

        // When the inset leaves no area, nothing is written and true is returned, so the image
        // counts toward the success total.
        if (left >= right || top >= bottom) {
            src.recycle();
            return true;
        }

        // Width is right minus left, so with left 13 and right 86 the crop covers 73 columns, 13
        // through 85.
        Bitmap cropBmp = Bitmap.createBitmap(src, left, top, right - left, bottom - top);
        // The source is recycled once the crop exists, before saving, to release its pixels during
        // a batch.
        src.recycle();
        boolean saveRes = saveImage(cropBmp);
        cropBmp.recycle();
        return saveRes;
    }

    // 保存到相册
    private boolean saveImage(Bitmap bitmap) {
        // Subfolder of the public DCIM directory, created on first save.
        File dir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "爱享投屏/裁剪图片黑边"
        );
        if (!dir.exists()) dir.mkdirs();

        // The name comes from the current time in milliseconds.
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // JPEG at quality 96; any transparency in the crop is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 96, fos);
            fos.flush();
            // Asks the media scanner to index the new file so gallery apps list it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_IMG_CODE && resultCode == RESULT_OK && data != null) {
            // A new pick replaces the earlier selection rather than adding to it.
            imgPathList.clear();
            if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                int count = data.getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    String path = getRealPathFromUri(data.getClipData().getItemAt(i).getUri());
                    // Picks whose path can't be resolved are dropped, so the count shown covers
                    // only resolved paths.
                    if (!TextUtils.isEmpty(path)) imgPathList.add(path);
                }
            } else if (data.getData() != null) {
                String path = getRealPathFromUri(data.getData());
                if (!TextUtils.isEmpty(path)) imgPathList.add(path);
            }
            tvStatus.setText("已选中图片：" + imgPathList.size() + " 张");
        }
    }

    /**
     * Reads the DATA column of the first row. Returns null when the query gives no cursor, no such
     * column or no row.
     */
    private String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) return null;
        int colIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = colIdx >= 0 && cursor.moveToFirst() ? cursor.getString(colIdx) : null;
        cursor.close();
        return path;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_CODE) {
            boolean granted = true;
            // A single denied permission is enough to show the toast.
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) granted = false;
            if (!granted) Toast.makeText(this, "请授予存储权限", Toast.LENGTH_SHORT).show();
        }
    }

    private int getStatusBarHeight() {
        // Looks up the platform's status bar height resource; returns 0 when it is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private boolean isLightColor(int color) {
        // Weighted luminance of the color: white gives 1.0 and counts as light, pure red gives
        // about 0.3 and counts as dark.
        return ((0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255) >= 0.5f;
    }

    private void initStatusBar() {
        Window window = getWindow();
        // Lets the layout draw behind transparent status and navigation bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // Reads the root background to choose light or dark bar icons; falls back to black when
        // the background isn't a plain color.
        View contentView = findViewById(R.id.about_root);
        int rootBgColor = Color.BLACK;
        if (contentView != null) {
            Drawable background = contentView.getBackground();
            if (background instanceof ColorDrawable) {
                rootBgColor = ((ColorDrawable) background).getColor();
            }
        }
        boolean isLightBg = isLightColor(rootBgColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The mask argument limits each call to its one flag, so other appearance bits
                // stay unchanged.
                controller.setSystemBarsAppearance(isLightBg ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                controller.setSystemBarsAppearance(isLightBg ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            View decorView = window.getDecorView();
            int uiOptions;
            if (isLightBg) {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // The light navigation bar flag exists only from Android O on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (contentView != null) {
            // Top padding equal to the status bar height keeps content below the transparent bar.
            contentView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

}
