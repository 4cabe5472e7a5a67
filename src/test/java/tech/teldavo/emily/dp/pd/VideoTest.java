/*
 * Robolectric tests of the video activity: each test starts with a two-track local playlist, a.mp3
 * and b.mp3, placed in ViewerCache, and start() opens the activity on index 0. Each test drives
 * the activity through its views (a swipe on the gesture layer, the play-mode button, the save
 * button) or through the notification posted by MusicPlaybackService, then checks the visible
 * title, the stored play mode or the traffic seen by a local HTTP server. The saving test replaces
 * the playlist with network items served by an in-process HttpServer whose save responses wait on
 * a latch, so a page change can happen while a save is still open.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Handler in force before the test, put back in restoreHandler.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void keepHandler() throws Exception {
        // video installs a process-wide crash handler that exits the JVM
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Empty files are created in the app cache directory so each Media path points at a real
        // file. createNewFile leaves a file that already exists, so a second run reuses it.
        List<LocalMediaActivity.Media> list = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            LocalMediaActivity.Media m = new LocalMediaActivity.Media();
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            f.createNewFile();
            m.path = f.getAbsolutePath();
            m.name = name;
            list.add(m);
        }
        ViewerCache.setLocalVideos(list, 0);
    }

    @After
    public void restoreHandler() {
        // Runs even when a test fails, so the handler installed by the activity does not stay in
        // place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private ActivityController<video> start() {
        ActivityController<video> c = Robolectric.buildActivity(video.class,
                new Intent().putExtra("current_index", 0)).setup();
        // setup() only takes the activity through create, start and resume; work it posted to the
        // main looper runs here, before the test reads any view.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String title(video v) {
        return ((TextView) v.findViewById(R.id.music_song_title)).getText().toString();
    }

    @Test
    public void playsFirstSwipesToSecondAndModeCyclesAndPersists() {
        video v = start().get();
        assertEquals("a.mp3", title(v));

        View layer = v.findViewById(R.id.music_gesture_layer);
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState). Down at (300,
        // 100) and up 50 ms later at (50, 110) is a 250 px move to the left with 10 px of drift,
        // which the layer takes as a swipe to the next track, so the title goes from a.mp3 to
        // b.mp3.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 110, 0));
        assertEquals("b.mp3", title(v));

        ImageView mode = v.findViewById(R.id.v_play_Mode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        // One click moves the mode on to single-track repeat. The new mode shows as the
        // ic_repeat_one icon and is written as play_mode; the default -1 makes a missing key fail
        // the check.
        mode.performClick();
        assertEquals(R.drawable.ic_repeat_one, shadowOf(mode.getDrawable()).getCreatedFromResId());
        assertEquals(video.MODE_SINGLE, v.getSharedPreferences("player_mode_pref", Context.MODE_PRIVATE)
                .getInt("play_mode", -1));

        // A second activity shows the same icon only if it reads the stored mode at startup.
        ImageView again = start().get().findViewById(R.id.v_play_Mode);
        assertEquals(R.drawable.ic_repeat_one, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationButtonsReachThePlayer() throws Exception {
        ActivityController<video> c = start();
        // create() is enough for the service to post its foreground notification. The actions are
        // then picked by position, so a change to the order of the notification buttons breaks
        // this test.
        MusicPlaybackService service = Robolectric.buildService(MusicPlaybackService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();

        // send() fires the button's PendingIntent, and idling the looper lets the activity handle
        // it before the title is checked.
        n.actions[2].actionIntent.send();   // next
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.mp3", title(c.get()));

        n.actions[3].actionIntent.send();   // close
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        c.destroy();
        // Robolectric records the stop request for the service when the activity is destroyed, and
        // that request is read back here.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MusicPlaybackService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void aSaveEndingAfterASwipeLeavesTheNewItemUnsavedAndRunsAlone() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger saves = new AtomicInteger(), served = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests for /save paths are counted in saves on arrival, then held until release opens,
        // and counted in served only after close(), so served == 1 means the whole 4-byte reply
        // has gone out. Any other path gets a 404 with -1, which means no body.
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/save")) {
                saves.incrementAndGet();
                try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                ex.sendResponseHeaders(200, 4);
                ex.getResponseBody().write(new byte[4]);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
            if (ex.getRequestURI().getPath().startsWith("/save")) served.incrementAndGet();
        });
        // Without an executor, HttpServer runs every exchange on its single dispatcher thread, so
        // the handler blocked on the latch would also stall the 404 replies for the playback URLs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Only the second list's URLs begin with /save, so only save requests block; the
            // playback URLs get 404.
            ViewerCache.setNetworkVideos(new ArrayList<>(List.of(base + "/a.mp4", base + "/b.mp4")),
                    new ArrayList<>(List.of(base + "/save_a.mp4", base + "/save_b.mp4")),
                    new ArrayList<>(List.of("a", "b")), new ArrayList<>(List.of(0, 1)), 0);
            video v = start().get();
            View save = v.findViewById(R.id.btn_save_video);
            save.performClick();
            // Waits until the first save has reached the server; its reply is still held back.
            TestMedia.idleUntil(() -> saves.get() == 1);

            ((ViewPager2) v.findViewById(R.id.v_view_pager)).setCurrentItem(1, false);
            // The pager moves to item 1 with no animation, and the save button is clicked again
            // while the save of item 0 is still open.
            shadowOf(Looper.getMainLooper()).idle();
            save.performClick();
            // Letting the first reply through ends that save only after the page change.
            release.countDown();
            TestMedia.idleUntil(() -> served.get() == 1);
            // About 500 ms of real time, with the main looper idled in between, gives a late
            // completion callback or a second request time to arrive.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The button must be enabled again for item 1, and the server must have seen only one
            // save: the second click started no second request.
            assertTrue(save.isEnabled());
            assertEquals(1, saves.get());
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
