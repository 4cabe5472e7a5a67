/*
 * Runs the image tool screens end to end under Robolectric with native graphics: compress, long
 * join, video to frames, and black-edge crop. Each test builds real bitmaps and hands them to a
 * screen through a faked picker result. It starts the work, polls the status text while idling the
 * main looper, then decodes the saved files from a public DCIM subfolder or from gallery rows.
 * Several tests hold a content stream with latches so they can act mid-batch. They check that
 * stop, a second tap, a new pick or a cleared list leaves the running batch with the images it
 * started with.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static Bitmap solid(int w, int h, int color) {
        // ARGB_8888, so every pixel holds full alpha and eight bits per channel.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Writes into the cache dir. A name ending in .png is saved as lossless PNG, and anything else
     * as JPEG at quality 100.
     */
    private File save(Bitmap b, String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** A photo-like picture: every pixel differs from its neighbours. */
    private File photo(String name) throws IOException {
        Bitmap b = solid(64, 48, 0);
        // Red is x*4 (up to 252), green is y*5 (up to 235), and blue is (x*y*7)&255, which wraps.
        // For example, pixel (10,3) is rgb(40,15,210). Such varied pixels keep a quality-100 JPEG
        // large, so a lower quality clearly shrinks it.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) b.setPixel(x, y, Color.rgb(x * 4, y * 5, (x * y * 7) & 255));
        return save(b, name);
    }

    private static Intent picked(Uri... uris) {
        // Needs at least one Uri. The first becomes the clip with an empty label, and the rest are
        // added as items, the shape a multi-select picker returns.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** Taps the picker control and answers the picker it starts with data. */
    private static void pick(Activity a, int picker, Intent data) {
        a.findViewById(picker).performClick();
        ShadowActivity s = shadowOf(a);
        // Answers the exact intent the screen started, so the screen's result handling sees its
        // own request.
        s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Idles before each check, at most 1000 rounds of 10 ms, about 10 s. The final assertion
        // fails if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File[] outputs(String folder) {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "爱享投屏/" + folder).listFiles();
        // listFiles gives null while the folder does not exist yet. An empty array makes a length
        // assertion report 0 instead of throwing.
        return files == null ? new File[0] : files;
    }

    private static Bitmap decode(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        // Decodes from the file's bytes. The result is null if they are not an image.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static void assertNear(int expected, int actual) {
        // Each of red, green and blue must be within 29 of the expected value, which tolerates
        // JPEG loss. Alpha is not compared. On failure the message shows the actual pixel in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 30
                && Math.abs(Color.green(expected) - Color.green(actual)) < 30
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 30);
    }

    @Test
    public void compressKeepsSizeAndShrinksFile() throws Exception {
        File original = photo("a.jpg");
        ImageCompressActivity a = Robolectric.buildActivity(ImageCompressActivity.class).setup().get();
        pick(a, R.id.tv_tip, picked(Uri.fromFile(original)));
        ((SeekBar) a.findViewById(R.id.seekbar_quality)).setProgress(20);
        a.findViewById(R.id.btn_start_compress).performClick();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("批量压缩完成！成功：1 张"));

        File[] out = outputs("图片压缩");
        assertEquals(1, out.length);
        Bitmap b = decode(out[0]);
        // Width and height stay 64 by 48. Only the byte size must drop.
        assertEquals(64, b.getWidth());
        assertEquals(48, b.getHeight());
        assertTrue(out[0].length() < original.length());
    }

    /** A content Uri whose stream counts opened down, then waits for go before it gives file. */
    private Uri held(String name, File file, CountDownLatch opened, CountDownLatch go) {
        Uri uri = Uri.parse("content://test/" + name);
        // The supplier runs on every open of the Uri, so opened counts each open, not just the
        // first.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            opened.countDown();
            try {
                // Blocks the thread that opened the stream, the screen's worker, until the test
                // counts go down.
                go.await();
                return new FileInputStream(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return uri;
    }

    @Test
    public void stopEndsCompressBatchAfterCurrentImage() throws Exception {
        File original = photo("a.jpg");
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        Uri slow = held("slow.jpg", original, opened, go);
        ImageCompressActivity a = Robolectric.buildActivity(ImageCompressActivity.class).setup().get();
        // Two images: the held content Uri first, then a plain file.
        pick(a, R.id.tv_tip, picked(slow, Uri.fromFile(original)));
        a.findViewById(R.id.btn_start_compress).performClick();
        // Once the first stream is opened, the batch is known to be busy on its first image when
        // stop is tapped.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // Runs the UI updates the batch posted on starting before stop is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_stop_compress).performClick();
        go.countDown();
        // One success and no failure. The held image finishes, and the second image is never
        // compressed.
        waitUntil(() -> text(a, R.id.tv_status).equals("任务已中断，成功：1 失败：0"));

        assertEquals(1, outputs("图片压缩").length);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_start_compress).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_stop_compress).getVisibility());
    }

    @Test
    public void compressSecondQuickTapStartsNoSecondBatch() throws Exception {
        // A count of two that drops by one per open. Ending at 1 means the stream was opened once,
        // so the second tap started no batch. go is already open (count 0), so nothing waits.
        CountDownLatch opened = new CountDownLatch(2);
        ImageCompressActivity a = Robolectric.buildActivity(ImageCompressActivity.class).setup().get();
        pick(a, R.id.tv_tip, picked(held("a.jpg", photo("a.jpg"), opened, new CountDownLatch(0))));
        a.findViewById(R.id.btn_start_compress).performClick();
        a.findViewById(R.id.btn_start_compress).performClick();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("批量压缩完成！成功：1 张"));

        assertEquals(1, opened.getCount());
    }

    @Test
    public void compressStartAfterStopWaitsForStoppedBatch() throws Exception {
        File original = photo("a.jpg");
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        ImageCompressActivity a = Robolectric.buildActivity(ImageCompressActivity.class).setup().get();
        pick(a, R.id.tv_tip, picked(held("slow.jpg", original, opened, go), Uri.fromFile(original)));
        a.findViewById(R.id.btn_start_compress).performClick();
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_stop_compress).performClick();
        // Start is tapped while the stopped batch is still blocked on its first image. The batch
        // has not ended, so this tap must not begin another.
        a.findViewById(R.id.btn_start_compress).performClick();
        go.countDown();
        waitUntil(() -> text(a, R.id.tv_status).equals("任务已中断，成功：1 失败：0"));

        // The stopped batch ended after its first image and no second batch began.
        assertEquals(1, outputs("图片压缩").length);
    }

    @Test
    public void compressBatchKeepsItsImagesAfterNewPick() throws Exception {
        File original = photo("a.jpg");
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        ImageCompressActivity a = Robolectric.buildActivity(ImageCompressActivity.class).setup().get();
        pick(a, R.id.tv_tip, picked(held("slow.jpg", original, opened, go), Uri.fromFile(original)));
        a.findViewById(R.id.btn_start_compress).performClick();
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // A new pick arrives while the batch is blocked on its first image. The status below still
        // counts two successes, so the batch kept its own two images.
        pick(a, R.id.tv_tip, picked(Uri.fromFile(original)));
        go.countDown();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("批量压缩完成！成功：2 张"));
    }

    @Test
    public void longJoinAddsGapsBetweenScaledImages() throws Exception {
        // Red 40 by 30 and blue 20 by 25, saved as PNG so the colours stay exact.
        Uri red = Uri.fromFile(save(solid(40, 30, Color.RED), "r.png"));
        Uri blue = Uri.fromFile(save(solid(20, 25, Color.BLUE), "b.png"));
        ImageLongJoinActivity a = Robolectric.buildActivity(ImageLongJoinActivity.class).setup().get();
        pick(a, R.id.tv_tip, picked(red, blue));
        assertEquals("已选择：2 张图片", text(a, R.id.tv_selected_count));
        ((SeekBar) a.findViewById(R.id.seekbar_gap)).setProgress(10);
        a.findViewById(R.id.btn_start_join).performClick();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("竖向拼接完成"));

        // Vertical: both 40 wide (blue doubled to 40×50), 30 + 10 + 50 high, white gap.
        Bitmap v = decode(outputs("长图拼接")[0]);
        assertEquals(40, v.getWidth());
        assertEquals(90, v.getHeight());
        // Samples the middle of red (rows 0..29), the gap (rows 30..39), and blue (rows 40..89).
        assertNear(Color.RED, v.getPixel(20, 15));
        assertNear(Color.WHITE, v.getPixel(20, 35));
        assertNear(Color.BLUE, v.getPixel(20, 65));

        // Switches to horizontal with a black gap for the second join into the same folder.
        a.findViewById(R.id.rb_horizontal).performClick();
        a.findViewById(R.id.rb_black).performClick();
        a.findViewById(R.id.btn_start_join).performClick();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("横向拼接完成"));

        // Horizontal: both 30 high (blue 24×30), 40 + 10 + 24 wide, black gap.
        File[] out = outputs("长图拼接");
        assertEquals(2, out.length);
        // listFiles order is not specified, so the horizontal file is chosen by its LongJoin_H_
        // name prefix.
        Bitmap h = decode(out[0].getName().startsWith("LongJoin_H_") ? out[0] : out[1]);
        assertEquals(74, h.getWidth());
        assertEquals(30, h.getHeight());
        // x 45 is inside the gap (columns 40..49), and x 62 is inside blue (columns 50..73).
        assertNear(Color.BLACK, h.getPixel(45, 15));
        assertNear(Color.BLUE, h.getPixel(62, 15));
    }

    @Test
    public void longJoinTakesSecondPickDuringPreload() throws Exception {
        File red = save(solid(40, 30, Color.RED), "r.png");
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // The first pick holds this content Uri of the red picture, so its preload blocks.
        Uri slow = held("slow.png", red, opened, go);
        ImageLongJoinActivity a = Robolectric.buildActivity(ImageLongJoinActivity.class).setup().get();
        pick(a, R.id.tv_tip, picked(slow, Uri.fromFile(red)));
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // The second pick arrives while the first pick's preload is blocked. It adds a 40 by 20
        // blue picture to the two already chosen.
        pick(a, R.id.tv_tip, picked(Uri.fromFile(save(solid(40, 20, Color.BLUE), "b.png"))));
        go.countDown();
        // Picks append, so the count is 3 once the preload is released.
        assertEquals("已选择：3 张图片", text(a, R.id.tv_selected_count));
        a.findViewById(R.id.btn_start_join).performClick();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("竖向拼接完成"));

        // The preload of the first pick ends without a crash; the join has all three: 30 + 30 + 20 high.
        assertEquals(80, decode(outputs("长图拼接")[0]).getHeight());
    }

    /** Picks red and a content image that is empty for the preload, then starts a join that waits for go on the second. */
    private ImageLongJoinActivity joinWaitingOnSecond(File red, File second, CountDownLatch opened, CountDownLatch go) throws Exception {
        Uri late = Uri.parse("content://test/late.png");
        // An empty stream, so the preload gets no picture for this Uri but still finishes.
        shadowOf(app.getContentResolver()).registerInputStream(late, new ByteArrayInputStream(new byte[0]));
        ImageLongJoinActivity a = Robolectric.buildActivity(ImageLongJoinActivity.class).setup().get();
        pick(a, R.id.tv_tip, picked(Uri.fromFile(red), late));
        // Waits until the preload has ended before the Uri is given a real, held stream.
        waitUntil(() -> text(a, R.id.tv_tip).equals("图片加载完成"));
        // Replaces the empty stream for the join's own read. That read counts opened down and then
        // blocks on go.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(late, () -> {
            opened.countDown();
            Uninterruptibles.awaitUninterruptibly(go); // as a file read, an interrupt does not end it
            try {
                return new FileInputStream(second);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        a.findViewById(R.id.btn_start_join).performClick();
        // Returns only once the join is blocked reading the second image.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        return a;
    }

    @Test
    public void longJoinKeepsItsImagesWhenListIsCleared() throws Exception {
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        ImageLongJoinActivity a = joinWaitingOnSecond(save(solid(40, 30, Color.RED), "r.png"), save(solid(40, 20, Color.BLUE), "b.png"), opened, go);
        // The list is cleared mid-join. The join still uses red 30 and blue 20, so the saved
        // picture is 50 high.
        a.findViewById(R.id.btn_clear_list).performClick();
        go.countDown();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("竖向拼接完成"));

        assertEquals(50, decode(outputs("长图拼接")[0]).getHeight());
    }

    @Test
    public void longJoinStartAfterStopSavesOnlyNewJoin() throws Exception {
        File blue = save(solid(40, 20, Color.BLUE), "b.png");
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        ImageLongJoinActivity a = joinWaitingOnSecond(save(solid(40, 30, Color.RED), "r.png"), blue, opened, go);
        // Stops the join blocked on the late Uri. When go releases it later, the stopped join must
        // not save a file.
        a.findViewById(R.id.btn_stop_join).performClick();
        // Adds blue to the list, which still holds red and the late Uri. The new join reads late
        // again and also waits on go.
        pick(a, R.id.tv_tip, picked(Uri.fromFile(blue)));
        a.findViewById(R.id.btn_start_join).performClick();
        go.countDown();
        waitUntil(() -> text(a, R.id.tv_status).startsWith("竖向拼接完成"));

        // Only the second join is saved, with all three images: 30 + 20 + 20 high.
        File[] out = outputs("长图拼接");
        assertEquals(1, out.length);
        assertEquals(70, decode(out[0]).getHeight());
    }

    @Test
    public void videoFramesAreSavedAtChosenRate() throws Exception {
        Uri video = Uri.parse("content://test/clip.mp4");
        // Duration 1000 ms.
        ShadowMediaMetadataRetriever.addMetadata(video.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // Frame times are in microseconds: red at 0 s, green at 0.5 s and blue at 1 s.
        for (int i = 0; i < 3; i++) ShadowMediaMetadataRetriever.addFrame(app, video, i * 500_000L, solid(16, 16, colors[i]));
        VideoToImageActivity a = Robolectric.buildActivity(VideoToImageActivity.class).setup().get();
        pick(a, R.id.tv_tip, new Intent().setData(video));
        ((SeekBar) a.findViewById(R.id.seek_bar_frame_rate)).setProgress(1); // 2 frames a second
        a.findViewById(R.id.btn_start).performClick();
        // At 2 frames a second over 1000 ms, frames fall at 0, 0.5 and 1 s, three in all.
        waitUntil(() -> text(a, R.id.tv_status).startsWith("导出完成"));
        // The status can change before the gallery rows stop pending, so this waits for three
        // published rows.
        waitUntil(() -> published().size() == 3);

        // Frame n is the picture at (n - 1) / 2 s.
        Map<String, Uri> rows = published();
        for (int n = 1; n <= 3; n++) {
            // Rows are keyed by the number after the last underscore, for example 2.jpg.
            try (InputStream in = app.getContentResolver().openInputStream(rows.get(n + ".jpg"))) {
                assertNear(colors[n - 1], BitmapFactory.decodeStream(in).getPixel(8, 8));
            }
        }
    }

    /** The frames' gallery rows that are no longer pending, by number. */
    private Map<String, Uri> published() {
        Map<String, Uri> rows = new TreeMap<>();
        // Counts only rows whose pending flag is cleared, in the frames' relative path.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                "is_pending = 0 AND relative_path = ?", new String[] {"DCIM/爱享投屏/视频转图片/"}, null)) {
            while (c.moveToNext()) {
                // The greedy pattern removes everything up to the last underscore, so X_12.jpg
                // becomes 12.jpg. The TreeMap sorts the keys as text.
                rows.put(c.getString(1).replaceAll(".*_", ""), ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
            }
        }
        return rows;
    }

    /** Adds a picture to the gallery, as a camera would. */
    private Uri galleryImage(Bitmap b) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "border.png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The insert returns the new row's content Uri, and the PNG is written through it.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    @Test
    public void cropRemovesUniformBorder() throws Exception {
        Bitmap src = solid(60, 50, Color.BLACK);
        // A 60 by 50 black picture with a red block at x 10..49 and y 8..41.
        for (int x = 10; x < 50; x++) for (int y = 8; y < 42; y++) src.setPixel(x, y, Color.RED);
        Uri uri = galleryImage(src);
        CropBlackEdgeActivity a = Robolectric.buildActivity(CropBlackEdgeActivity.class).setup().get();
        pick(a, R.id.layout_upload, picked(uri));
        a.findViewById(R.id.btn_start_crop).performClick();
        waitUntil(() -> text(a, R.id.tv_status).equals("处理完成！成功：1/1"));

        // Content spans x 10..49, y 8..41; 3 px more come off each side.
        Bitmap b = decode(outputs("裁剪图片黑边")[0]);
        assertEquals(33, b.getWidth());
        assertEquals(27, b.getHeight());
        // Both the first and the last corner pixel are red, so no black edge remains on any side.
        assertNear(Color.RED, b.getPixel(0, 0));
        assertNear(Color.RED, b.getPixel(32, 26));
    }

    @Test
    public void cropDropsPicksWithoutPath() throws Exception {
        // A document provider's Uri may have no path column, or its query no row.
        RoboCursor noColumn = new RoboCursor(), noRow = new RoboCursor();
        noColumn.setColumnNames(List.of(MediaStore.Images.Media.DISPLAY_NAME));
        noColumn.setResults(new Object[][] {{"a.png"}});
        noRow.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        noRow.setResults(new Object[0][]);
        Uri doc = Uri.parse("content://documents/image/1"), gone = Uri.parse("content://documents/image/2");
        shadowOf(app.getContentResolver()).setCursor(doc, noColumn);
        shadowOf(app.getContentResolver()).setCursor(gone, noRow);
        CropBlackEdgeActivity a = Robolectric.buildActivity(CropBlackEdgeActivity.class).setup().get();
        // Three picks: the document with no path column, a gallery image, and the Uri whose query
        // has no row. Only the gallery image is kept.
        pick(a, R.id.layout_upload, picked(doc, galleryImage(solid(8, 8, Color.RED)), gone));
        assertEquals("已选中图片：1 张", text(a, R.id.tv_status));
        // Both cursors are closed, even though their picks are dropped.
        assertTrue(noColumn.getCloseWasCalled() && noRow.getCloseWasCalled());
    }

    @Test
    public void cropBatchKeepsItsImagesWhenNewOnesArePicked() throws Exception {
        Bitmap src = solid(600, 600, Color.BLACK);
        // A 20 by 20 red square at the centre of a 600 by 600 black picture.
        for (int x = 290; x < 310; x++) for (int y = 290; y < 310; y++) src.setPixel(x, y, Color.RED);
        Uri first = galleryImage(src), second = galleryImage(src);
        CropBlackEdgeActivity a = Robolectric.buildActivity(CropBlackEdgeActivity.class).setup().get();
        pick(a, R.id.layout_upload, picked(first, second));
        a.findViewById(R.id.btn_start_crop).performClick();
        // A new pick arrives after start. The running batch still crops both of its images, as the
        // 2/2 status shows.
        pick(a, R.id.layout_upload, picked(first));
        waitUntil(() -> text(a, R.id.tv_status).equals("处理完成！成功：2/2"));
        assertEquals(2, outputs("裁剪图片黑边").length);
    }

    @Test
    public void videoWithoutDurationReportsFailure() throws Exception {
        Uri video = Uri.parse("content://test/noduration.mp4");
        // A frame is added but no duration metadata.
        ShadowMediaMetadataRetriever.addFrame(app, video, 0, solid(16, 16, Color.RED));
        VideoToImageActivity a = Robolectric.buildActivity(VideoToImageActivity.class).setup().get();
        pick(a, R.id.tv_tip, new Intent().setData(video));
        a.findViewById(R.id.btn_start).performClick();
        // The start button becomes enabled again once the run has ended, which is the sign this
        // test waits for.
        waitUntil(() -> a.findViewById(R.id.btn_start).isEnabled());
        assertEquals("导出失败", text(a, R.id.tv_status));
        // Progress stays at 0%, because no frame was exported.
        assertEquals("0%", text(a, R.id.tv_progress));
    }
}
