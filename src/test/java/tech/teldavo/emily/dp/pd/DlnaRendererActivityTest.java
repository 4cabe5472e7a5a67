/*
 * Checks that the renderer screen shows what a loopback control point pushes: title, URL, sender
 * and play state. It also checks that a malformed SOAP request raises a toast. The preview button
 * should open the image viewer on the last pushed image. Destroying the screen should leave the
 * renderer service stopped. The test never starts the service itself; it relies on the screen's
 * setup having it running.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlnaRendererActivityTest {

    static String text(DlnaRendererActivity a, int id) {
        // Reads a TextView's current text by id.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachPushAndStateAndPreviewsThePushedImage() throws Exception {
        // Runs before the screen is built, so the service it runs binds the loopback ports set
        // here.
        int port = DlnaRendererServiceTest.useLoopback();
        ActivityController<DlnaRendererActivity> screen = Robolectric.buildActivity(DlnaRendererActivity.class).setup();
        DlnaRendererActivity a = screen.get();
        // Advances the main looper by 300 ms of simulated time so the screen's ready status is
        // posted before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("已就绪，等待投屏", text(a, R.id.tv_device_status));

        List<String> heard = new ArrayList<>();
        DlnaController controller = new DlnaController(DlnaControllerTest.recorder(heard));
        controller.setDevice(DlnaController.describe("http://127.0.0.1:" + port + "/description.xml"));
        controller.push("http://127.0.0.1:1/a.mp4", "Clip");
        // Waits for the controller's report, then reads the four views together.
        DlnaControllerTest.await(heard, 1);
        assertEquals("Clip http://127.0.0.1:1/a.mp4 推送来源：127.0.0.1 正在播放", text(a, R.id.tv_media_title) + " "
                + text(a, R.id.tv_media_url) + " " + text(a, R.id.tv_media_from) + " " + text(a, R.id.tv_play_state));
        // After the pause, the play state view changes while the title and URL stay.
        controller.pause();
        DlnaControllerTest.await(heard, 2);
        assertEquals("已暂停", text(a, R.id.tv_play_state));
        // A second push replaces both the title and the URL shown.
        controller.push("http://127.0.0.1:1/b.jpg", "Photo");
        DlnaControllerTest.await(heard, 3);
        assertEquals("Photo http://127.0.0.1:1/b.jpg", text(a, R.id.tv_media_title) + " " + text(a, R.id.tv_media_url));

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/AVTransport/control").openConnection();
        c.setDoOutput(true);
        // A truncated envelope with no closing tags. The renderer answers 500 with fault code 401,
        // and the toast appears only after the main looper runs.
        c.getOutputStream().write("<s:Envelope><s:Body><u:Play".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, c.getResponseCode());
        assertTrue(DlnaRendererServiceTest.read(c.getErrorStream()).contains("<errorCode>401</errorCode>"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无效的投屏请求"));

        // Preview acts on the last push, the .jpg. ViewerCache then holds just that one URL.
        a.findViewById(R.id.btn_preview).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of("http://127.0.0.1:1/b.jpg"), ViewerCache.originalUrls);
        // Releases the controller first, so its own resources are freed before the screen's
        // teardown stops the service.
        controller.release();
        screen.destroy();
        assertFalse(DlnaRendererService.getInstance(a).isRunning());
    }
}
