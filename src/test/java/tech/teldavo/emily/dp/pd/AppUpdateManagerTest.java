package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {

    /**
     * Serves the given version and note from an UpdateServer on a free port. The update.url
     * property points the manager at path there. It then runs checkUpdate on a fresh activity and
     * returns any dialog shown.
     */
    private static Dialog check(String version, String note, String path) throws Exception {
        HttpServer server = UpdateServer.start(0, version, note, new File("missing.apk"));
        System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            new AppUpdateManager(activity).checkUpdate();
            // Polls for at most 30 × 50 ms = 1.5 s, stopping as soon as a dialog or a toast
            // exists, since the reply does not arrive within a single idle.
            for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return ShadowDialog.getLatestDialog();
        } finally {
            // The server is stopped and the property cleared even when the check throws, so later
            // tests start clean.
            server.stop(0);
            System.clearProperty("update.url");
        }
    }

    @Test
    public void newerVersionShowsDialogWithNote() throws Exception {
        // A note of 481 characters checks that the message shows the whole text.
        String note = "v" + "修复了若干问题。".repeat(60);
        Dialog dialog = check("1.1", note, "/version/app.json");
        assertEquals("发现新版本（1.0 → 1.1）", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(note, ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());

        // The positive button must enqueue a DownloadManager request whose URI ends in /app.apk.
        dialog.findViewById(R.id.btn_pos).performClick();
        DownloadManager dm = (DownloadManager) dialog.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/app.apk"));
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // A served version equal to the app's shows no dialog.
        assertNull(check("1.0", "同一版本", "/version/app.json"));
    }

    @Test
    public void serverErrorShowsNoDialog() throws Exception {
        // A path the server does not have must produce the failure toast instead of a dialog.
        assertNull(check("1.1", "", "/version/missing.json"));
        assertEquals("版本检测失败", ShadowToast.getTextOfLatestToast());
    }
}
