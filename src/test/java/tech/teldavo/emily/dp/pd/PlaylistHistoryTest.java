/*
 * Drives the playlist and history screens under Robolectric, with a live MainActivity whose
 * playlist starts as [A, B, C], and checks what taps, left swipes and the clear dialog do. Each
 * test then reads MainActivity's playlist and current index to see what the other screen did.
 * History tests also read the stored history JSON, and every test that shows a title checks its
 * count. Swipes skip the touch gesture: they call the list's ItemTouchHelper callback, taken by
 * reflection from the list's first item decoration, on a row fetched after the main looper has
 * run. The last test checks that the playlist screen's decode pool is shut down when the screen is
 * destroyed.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class PlaylistHistoryTest {
    /**
     * Loopback URLs that are 17 characters up to the file name, so substring(17) in the history
     * test turns A into the name "a.mp4".
     */
    private static final String A = "http://127.0.0.1/a.mp4", B = "http://127.0.0.1/b.mp4", C = "http://127.0.0.1/c.mp4";
    /**
     * Kept so each test can inspect the playlist and playing index after acting on a different
     * screen.
     */
    private MainActivity main;

    @Before
    public void startMain() {
        // RemoteDialDrawable's light wanders forever, so frames come only when the clock is moved.
        ShadowChoreographer.setPaused(true);
        main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Every test starts from this three-entry playlist, which the playlist screen shows as its
        // count of 3.
        main.getVideoPlaylist().addAll(Arrays.asList(A, B, C));
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int pos) {
        // With frames paused, the list lays out and binds rows only when the clock moves, so 100
        // ms is run first. Without this, a list that was just built or just changed may not have a
        // holder at that position yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(pos);
    }

    /** Swipes a row left through the screen's own ItemTouchHelper callback. */
    private static void swipe(RecyclerView list, int pos) throws Exception {
        // The swipe callback is reached through the helper's private field, and the helper is
        // taken to be the list's decoration at index 0. onSwiped then runs with LEFT exactly as a
        // finished gesture would.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ((ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(0))).onSwiped(row(list, pos), ItemTouchHelper.LEFT);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistTapPlaysAndSwipeRemoves() throws Exception {
        // setup() takes the screen through create, start, resume and visible, so its list can lay
        // out.
        PlaylistActivity p = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        RecyclerView list = p.findViewById(R.id.recycler_playlist);
        assertEquals("播放列表 (3)", text(p, R.id.tv_playlist_title));

        // Tapping row 1 makes B the playing entry.
        row(list, 1).itemView.performClick();
        assertEquals(1, main.getCurrentPlayingIndex());

        // Removing A, which sits before the playing row, shifts the index from 1 to 0 so B stays
        // current.
        swipe(list, 0);
        assertEquals(Arrays.asList(B, C), main.getVideoPlaylist());
        assertEquals(0, main.getCurrentPlayingIndex());
        assertEquals("播放列表 (2)", text(p, R.id.tv_playlist_title));

        // Removing B, the playing entry itself, leaves index -1 rather than moving on to C.
        swipe(list, 0);
        assertEquals(Arrays.asList(C), main.getVideoPlaylist());
        assertEquals(-1, main.getCurrentPlayingIndex());
    }

    @Test
    public void historyDeleteTapAndClear() throws Exception {
        // History is a JSON array string under "history_list" in the private "dlna_config"
        // preferences.
        SharedPreferences prefs = main.getSharedPreferences("dlna_config", 0);
        JSONArray h = new JSONArray();
        for (String u : new String[]{A, B, C}) h.put(new JSONObject().put("name", u.substring(17)).put("url", u).put("time", "t"));
        // commit() writes synchronously, so the screen built next reads all three entries.
        prefs.edit().putString("history_list", h.toString()).commit();
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_history);

        // Dropping entry A leaves two in storage, and the title follows.
        swipe(list, 0);
        assertEquals(2, new JSONArray(prefs.getString("history_list", "")).length());
        assertEquals("历史投屏 (2)", text(a, R.id.tv_history_title));

        // After the swipe the rows are B and C, so row 1 is C. Tapping it plays C through
        // MainActivity's playlist, moves C to the front of the stored history, and keeps this
        // screen open.
        row(list, 1).itemView.performClick();
        List<String> playlist = main.getVideoPlaylist();
        assertEquals(C, playlist.get(main.getCurrentPlayingIndex()));
        assertEquals(C, new JSONArray(prefs.getString("history_list", "")).getJSONObject(0).getString("url"));
        assertFalse(a.isFinishing());

        // The clear button asks first, and only the confirming button clears. The looper run lets
        // that work finish, after which the key is removed outright rather than left empty.
        a.findViewById(R.id.btn_history_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(prefs.contains("history_list"));
        assertEquals("历史投屏 (0)", text(a, R.id.tv_history_title));
    }

    @Test
    public void historySwipeOfOneOfTwoEqualEntriesRemovesOnlyThatOne() throws Exception {
        SharedPreferences prefs = main.getSharedPreferences("dlna_config", 0);
        JSONArray h = new JSONArray();
        // Two entries identical in name, URL and time, then B.
        for (String u : new String[]{A, A, B}) h.put(new JSONObject().put("name", "a").put("url", u).put("time", "t"));
        prefs.edit().putString("history_list", h.toString()).commit();
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_history);

        // A removal that matched entries by value would drop both copies of A and leave 1.
        // Storage, adapter and title must all show 2.
        swipe(list, 0);
        assertEquals(2, new JSONArray(prefs.getString("history_list", "")).length());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("历史投屏 (2)", text(a, R.id.tv_history_title));
    }

    @Test
    public void playlistDecodePoolEndsWithTheScreen() throws Exception {
        ActivityController<PlaylistActivity> c = Robolectric.buildActivity(PlaylistActivity.class).setup();
        // decodeExecutor is private, so it is read by reflection, and only after the screen is
        // destroyed.
        Field f = PlaylistActivity.class.getDeclaredField("decodeExecutor");
        f.setAccessible(true);
        // Walking the lifecycle down to destroy is what should shut the pool.
        c.pause().stop().destroy();
        assertTrue(((ExecutorService) f.get(c.get())).isShutdown());
    }
}
