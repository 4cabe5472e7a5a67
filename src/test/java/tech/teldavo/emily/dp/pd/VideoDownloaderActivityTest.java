/*
 * Runs the video downloader screen against a local JDK HttpServer that serves files from a
 * temporary folder. It covers a ranged MP4 download, an AES-128 HLS VOD list, FLV to MP4
 * conversion, a 404, stopping during an HLS conversion and a live HLS list whose new key fails
 * once. Saved video goes to the first video row of the media store, whose output stream is
 * registered onto saved, so saved holds the one file that each successful test expects. download()
 * types the URL and taps start. It then runs the main looper until the start button is enabled
 * again, telling ShadowMediaExtractor about each new .mp4 in the cache so the app's track check
 * finds a video track.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started before each test and stopped after it.
     */
    private HttpServer server;
    /**
     * Files placed here are what the server serves, at paths under "/".
     */
    private File site;
    /**
     * Receives the bytes written to the first video row.
     */
    private File saved;
    private ContentResolver resolver;
    /**
     * Counts requests that carry a Range header. The handler runs on pool threads, hence the
     * atomic counter.
     */
    private final AtomicInteger rangedParts = new AtomicInteger();

    /** A file server on 127.0.0.1 that answers Range requests with 206, and 404 for what it lacks. */
    @Before
    public void serve() throws Exception {
        site = tmp.newFolder("site");
        // Port 0 lets the system choose a free port, which download() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under the site folder.
            File file = new File(site, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Without a Range header the whole body is sent with 200.
            int from = 0, to = body.length - 1;
            if (range != null) {
                // "bytes=100-" splits to ["100"] because split drops trailing empty strings, so
                // the end stays at the last byte. For a 1000-byte file that sends bytes 100 to
                // 999, 900 in all.
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                if (bounds.length > 1) to = Integer.parseInt(bounds[1]);
                rangedParts.incrementAndGet();
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // Sends 206 and the range's length, to - from + 1, for ranged requests, and 200 with
            // the full length otherwise.
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            exchange.getResponseBody().write(body, from, to - from + 1);
            exchange.close();
        });
        // A cached pool lets part requests that arrive together be served in parallel.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The first video row's bytes pass through a registered stream, not a media store file.
        saved = tmp.newFile("saved.mp4");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Row id 1 is the first video row inserted.
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), new FileOutputStream(saved));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Downloads the path from the test server as a user would, and returns the status shown at the end. */
    private String download(String path) throws Exception {
        VideoDownloaderActivity activity = Robolectric.buildActivity(VideoDownloaderActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_video_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + path);
        activity.findViewById(R.id.btn_start_download).performClick();
        // The check of the converted MP4 reads its tracks, which Robolectric's MediaExtractor is told of here.
        File cache = new File(activity.getExternalCacheDir(), "DownloadCache");
        Set<String> seen = new HashSet<>();
        TestMedia.idleUntil(() -> {
            // listFiles returns null until the cache folder exists, which the next line treats as
            // empty.
            File[] files = cache.listFiles((dir, name) -> name.endsWith(".mp4"));
            for (File f : files == null ? new File[0] : files) {
                // Each file is registered only once, however many times the loop sees it.
                if (seen.add(f.getPath())) {
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[0]);
                }
            }
            // The start button being enabled again marks the end of the task.
            return activity.findViewById(R.id.btn_start_download).isEnabled();
        });
        return ((TextView) activity.findViewById(R.id.tv_download_status)).getText().toString();
    }

    private int savedRows() {
        // Counts every video row, so 0 means nothing was inserted.
        try (Cursor rows = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void downloadsMp4InRangedParts() throws Exception {
        File clip = new File(site, "clip.mp4");
        // A 2 s H.264 MP4 at 320x240.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2", "-c:v", "libx264", clip.getPath());

        assertEquals("下载成功！已保存至手机相册(DCIM)", download("/clip.mp4"));
        assertEquals(4, rangedParts.get()); // the thread setting's default
        assertEquals(1, savedRows());
        // The saved file must equal the source byte for byte, so the parts were joined in order.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath()));
    }

    /** Writes a 3 s VOD list of that name with three 1 s slices (name0.ts…) under AES-128 key.bin, which the server serves. */
    private void encryptedHls(String name) throws Exception {
        File key = new File(tmp.getRoot(), "key.bin");
        // A 16-byte key, the size AES-128 needs.
        Files.write(key.toPath(), "0123456789abcdef".getBytes());
        File keyInfo = new File(tmp.getRoot(), "key.info");
        // The key info's first line is the key URI written into the list, relative to it. The
        // second is the local path from which ffmpeg reads the key.
        Files.writeString(keyInfo.toPath(), "key.bin\n" + key.getPath() + "\n");
        // Copied into the site so the downloader can fetch it at /key.bin.
        Files.copy(key.toPath(), new File(site, "key.bin").toPath());
        // -g 25 puts a keyframe each second at 25 fps, so the 1 s slices start cleanly.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=3", "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-hls_time", "1", "-hls_playlist_type", "vod",
                "-hls_key_info_file", keyInfo.getPath(), new File(site, name + ".m3u8").getPath());
    }

    @Test
    public void downloadsHlsVodWithAes128Segments() throws Exception {
        encryptedHls("list");

        assertEquals("下载成功！已保存至手机相册", download("/list.m3u8"));
        assertEquals(1, savedRows());
        // Three 1 s slices give 3 s.
        assertEquals(3.0, Double.parseDouble(TestMedia.probe(saved, "format=duration")), 0.2);
        assertEquals("h264", TestMedia.probe(saved, "stream=codec_name"));
    }

    @Test
    public void convertsFlvToMp4() throws Exception {
        // An FLV container holding H.264 and AAC.
        File flv = new File(site, "clip.flv");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2", "-f", "lavfi", "-i", "sine=duration=2",
                "-c:v", "libx264", "-c:a", "aac", flv.getPath());

        assertEquals("下载与转码完成，已保存至 DCIM/爱享投屏/视频下载器", download("/clip.flv"));
        assertEquals(1, savedRows());
        // The converted MP4 must last as long as the FLV, within 0.2 s.
        assertEquals(Double.parseDouble(TestMedia.probe(flv, "format=duration")), Double.parseDouble(TestMedia.probe(saved, "format=duration")), 0.2);
        assertTrue(TestMedia.probe(saved, "format=format_name").contains("mp4"));
    }

    @Test
    public void reportsMissingFileAndSavesNothing() throws Exception {
        // The server's 404 is shown with its code.
        assertEquals("下载失败：服务器响应异常，代码：404", download("/missing.mp4"));
        assertEquals(0, savedRows());
    }

    @Test
    public void stopDuringHlsConversionEndsTaskBeforeNextStarts() throws Exception {
        // 40 s of MPEG-2 video: the conversion re-encodes it to H.264, which takes long enough to stop it midway.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=25:duration=40", "-c:v", "mpeg2video",
                "-hls_time", "10", "-hls_playlist_type", "vod", new File(site, "long.m3u8").getPath());
        VideoDownloaderActivity activity = Robolectric.buildActivity(VideoDownloaderActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_video_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/long.m3u8");
        activity.findViewById(R.id.btn_start_download).performClick();
        File cache = new File(activity.getExternalCacheDir(), "DownloadCache");
        // A .mp4 in the cache means conversion has begun. isDirectory is checked first, so list()
        // does not return null here.
        TestMedia.idleUntil(() -> cache.isDirectory() && cache.list((dir, name) -> name.endsWith(".mp4")).length > 0);
        activity.findViewById(R.id.btn_stop_download).performClick();
        // A new start is refused until the stopped task has ended: its conversion is cancelled, and nothing is saved.
        activity.findViewById(R.id.btn_start_download).performClick();
        assertEquals("任务正在进行中", ShadowToast.getTextOfLatestToast());
        TextView status = activity.findViewById(R.id.tv_download_status);
        // The stopped task ends with the cancelled conversion message.
        TestMedia.idleUntil(() -> status.getText().toString().equals("下载失败：M3U8 转换失败：转码已取消"));
        // Nothing is saved after the stop.
        assertEquals(0, savedRows());
    }

    @Test
    public void liveHlsRecordingOutlastsFailedKeyFetch() throws Exception {
        // A live list names two slices, then all three under a new key URI whose first fetch fails, then ends.
        encryptedHls("seg");
        String head = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-KEY:METHOD=AES-128,URI=";
        String slices = "\n#EXTINF:1,\nseg0.ts\n#EXTINF:1,\nseg1.ts\n";
        AtomicInteger lists = new AtomicInteger(), keys = new AtomicInteger();
        server.createContext("/live.m3u8", exchange -> {
            // The first two fetches list seg0 and seg1 under key.bin. Every later fetch lists all
            // three slices under new.bin, and ENDLIST marks the end.
            byte[] list = (lists.incrementAndGet() <= 2 ? head + "\"key.bin\"" + slices
                    : head + "\"new.bin\"" + slices + "#EXTINF:1,\nseg2.ts\n#EXT-X-ENDLIST\n").getBytes();
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.createContext("/new.bin", exchange -> {
            // The first fetch of new.bin fails with 503, and later fetches return the same 16
            // bytes as key.bin, so the slices still decrypt.
            if (keys.incrementAndGet() == 1) {
                exchange.sendResponseHeaders(503, -1);
            } else {
                exchange.sendResponseHeaders(200, 16);
                exchange.getResponseBody().write("0123456789abcdef".getBytes());
            }
            exchange.close();
        });

        assertEquals("录制完成，文件已保存至相册", download("/live.m3u8"));
        assertEquals(1, savedRows());
        // All three 1 s slices must be in the recording, despite the failed key fetch.
        assertEquals(3.0, Double.parseDouble(TestMedia.probe(saved, "format=duration")), 0.2);
    }
}
