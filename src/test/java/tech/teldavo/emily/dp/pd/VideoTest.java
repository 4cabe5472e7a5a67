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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void keepHandler() throws Exception {
        // video installs a process-wide crash handler that exits the JVM
        handler = Thread.getDefaultUncaughtExceptionHandler();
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
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private ActivityController<video> start() {
        ActivityController<video> c = Robolectric.buildActivity(video.class,
                new Intent().putExtra("current_index", 0)).setup();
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
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 110, 0));
        assertEquals("b.mp3", title(v));

        ImageView mode = v.findViewById(R.id.v_play_Mode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        mode.performClick();
        assertEquals(R.drawable.ic_repeat_one, shadowOf(mode.getDrawable()).getCreatedFromResId());
        assertEquals(video.MODE_SINGLE, v.getSharedPreferences("player_mode_pref", Context.MODE_PRIVATE)
                .getInt("play_mode", -1));

        ImageView again = start().get().findViewById(R.id.v_play_Mode);
        assertEquals(R.drawable.ic_repeat_one, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationButtonsReachThePlayer() throws Exception {
        ActivityController<video> c = start();
        MusicPlaybackService service = Robolectric.buildService(MusicPlaybackService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();

        n.actions[2].actionIntent.send();   // next
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.mp3", title(c.get()));

        n.actions[3].actionIntent.send();   // close
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        c.destroy();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MusicPlaybackService.class.getName(), stopped.getComponent().getClassName());
    }
}
