/*
 * Exercises the control point against the renderer service running in the same process on loopback
 * ports. setUp sets the loopback properties, starts the renderer with a recording callback, and
 * gives the controller a recording listener. Each test drives the controller and waits on the
 * listener's reports. It then compares two lists: heard, filled by the controller's listener, and
 * renderer, filled by the renderer's callback. This checks every action from both ends. tearDown
 * releases the controller before stopping the service.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The control point against the app's own renderer over loopback. */
@RunWith(RobolectricTestRunner.class)
public class DlnaControllerTest {

    /**
     * Synchronized because the renderer's callback may add to it from a thread other than the
     * test's. The test reads it only after await returns.
     */
    final List<String> renderer = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by the controller's listener through recorder. await polls its size between main
     * looper idles.
     */
    final List<String> heard = new ArrayList<>();
    DlnaRendererService service;
    DlnaController controller;
    int port;

    @Before
    public void setUp() throws Exception {
        port = DlnaRendererServiceTest.useLoopback();
        service = DlnaRendererService.getInstance(RuntimeEnvironment.getApplication());
        service.setCallback(DlnaRendererServiceTest.recorder(renderer));
        service.start();
        controller = new DlnaController(recorder(heard));
    }

    /** A listener that writes each report into heard. */
    static DlnaController.Listener recorder(List<String> heard) {
        return new DlnaController.Listener() {
            // Only the word is recorded, not the devices found.
            public void onDevices(List<DlnaController.Device> found) { heard.add("devices"); }
            public void onDone(String action) { heard.add(action); }
            // Only the position is recorded. The duration is dropped, so assertions cannot see it.
            public void onPosition(long positionMs, long durationMs) { heard.add("position " + positionMs); }
            public void onVolume(int volume) { heard.add("volume " + volume); }
            public void onError(String action, String message) { heard.add("error " + action + " " + message); }
        };
    }

    @After
    public void tearDown() {
        controller.release();
        service.stop();
    }

    void await(int n) throws InterruptedException {
        // Waits on this test's heard list. The static form lets the activity test wait on its own
        // list.
        await(heard, n);
    }

    /** Lets the main looper run until the listener has heard n reports. */
    static void await(List<String> heard, int n) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, ending early once n reports arrive. The
        // exact-size assertion after the loop also fails if more than n arrived.
        for (int i = 0; i < 1000 && heard.size() < n; i++) {
            Thread.sleep(10);
            // Runs whatever was posted to the main looper, so listener reports delivered there
            // reach heard.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, heard.size());
    }

    void useRenderer() throws Exception {
        // describe fetches and parses the renderer's description from its HTTP port. setDevice
        // makes that device the target of later actions.
        controller.setDevice(DlnaController.describe("http://127.0.0.1:" + port + "/description.xml"));
    }

    @Test
    public void pauseSeekAndVolumeChangeTheRendererState() throws Exception {
        useRenderer();
        controller.push("http://127.0.0.1:1/a.mp3", "Song");
        controller.pause();
        controller.seek(61_000);
        controller.getPosition();
        // 130 is asked for, but both the controller's report and the renderer's callback record
        // 100. Each getVolume after this also reads back 100.
        controller.setVolume(130);
        controller.getVolume();
        await(6);
        // Six reports for six calls: push is reported under its own name, while Pause and Seek use
        // the action names. The seek to 61000 ms comes back through getPosition.
        assertEquals(List.of("push", "Pause", "Seek", "position 61000", "volume 100", "volume 100"), heard);
        // The push reaches the renderer as url|title|sender|mime, with audio/mpeg taken from the
        // .mp3 name. The push gives state 1 and the pause gives state 2. Seek and the position
        // query add no renderer report.
        assertEquals(List.of("http://127.0.0.1:1/a.mp3|Song|127.0.0.1|audio/mpeg", "state 1", "state 2", "volume 100"), renderer);
    }

    @Test
    public void noDeviceAndSoapFaultsAreReportedAsErrors() throws Exception {
        // No device has been set yet, so push fails without contacting the renderer. The renderer
        // list gets nothing for it.
        controller.push("http://127.0.0.1:1/a.mp4", null);
        await(1);
        DlnaController.Device d = DlnaController.describe("http://127.0.0.1:" + port + "/description.xml");
        // Both control URLs point at RenderingControl, so the push's transport action goes to a
        // service that does not have it. The renderer answers with fault 401 and reports one
        // error.
        controller.setDevice(new DlnaController.Device(d.name, d.renderingControlUrl, d.renderingControlUrl));
        controller.push("http://127.0.0.1:1/a.mp4", null);
        await(2);
        assertEquals(List.of("error push 未选择投屏设备", "error push 投屏设备返回错误 401 Invalid Action"), heard);
        assertEquals(List.of("error"), renderer);
    }

    @Test
    public void localFileIsServedWithRangesAndItsMime() throws Exception {
        // The name contains a space. The renderer receives it as the title, because no title is
        // passed.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip one.mp4");
        Files.write(file.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7});
        useRenderer();
        // A local path, not a URL. The controller serves the file over HTTP itself and gives the
        // renderer that URL, which is got[0].
        controller.push(file.getPath(), null);
        await(1);
        String[] got = renderer.get(0).split("\\|");
        // The title falls back to the file name, and video/mp4 comes from the .mp4 extension.
        assertEquals("clip one.mp4|127.0.0.1|video/mp4", got[1] + "|" + got[2] + "|" + got[3]);
        HttpURLConnection c = (HttpURLConnection) new URL(got[0]).openConnection();
        // An inclusive byte range: offsets 2, 3 and 4 of the 8-byte file, answered as partial
        // content.
        c.setRequestProperty("Range", "bytes=2-4");
        assertEquals(206, c.getResponseCode());
        assertEquals("video/mp4", c.getContentType());
        assertEquals("bytes 2-4/8", c.getHeaderField("Content-Range"));
        assertArrayEquals(new byte[]{2, 3, 4}, c.getInputStream().readAllBytes());
    }
}
