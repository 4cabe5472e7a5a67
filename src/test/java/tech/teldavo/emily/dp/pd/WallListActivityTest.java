/*
 * Robolectric tests of WallListActivity against WallServer, which serves the files under
 * stubs/server/wall, and a second server that answers every request with a 500 HTML page. setUp
 * clears the CategoryManager singleton and points the wall.* system properties at WallServer, and
 * individual tests move some of them to the broken server. Tests wait through waitFor, which
 * advances the main looper while the background loads run, and check tabs, pages, started intents
 * and ViewerCache. Some tests reach private fields and methods by reflection to force a race or an
 * edge case. listOf and layOut build a bare RecyclerView with a WallAdapter for the adapter-only
 * tests.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.hzhj.openads.domain.HJNativeAdData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.WallServer;

@RunWith(RobolectricTestRunner.class)
public class WallListActivityTest {

    private HttpServer wall;
    private HttpServer broken;
    /**
     * Counts requests to index.php on the broken server, that is, attempts to load a list.
     */
    private final AtomicInteger listRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Nulls the static instance field so that state from an earlier test is not carried into
        // this one.
        Field instance = CategoryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system pick a free port, and getAddress() later reads the port it chose.
        wall = WallServer.start(0, Paths.get("stubs/server/wall"));
        broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("index.php")) listRequests.incrementAndGet();
            byte[] page = "<html><body>500 Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        broken.start();
        String base = "http://127.0.0.1:" + wall.getAddress().getPort() + "/";
        System.setProperty("wall.api", base + "api/index.php?act=list&token=YOUR_API_TOKEN");
        System.setProperty("wall.table", base + "api/table.json");
        System.setProperty("wall.cdn", base);
        System.setProperty("wall.media", base);
    }

    @After
    public void tearDown() {
        wall.stop(0);
        broken.stop(0);
        for (String key : new String[]{"wall.api", "wall.table", "wall.cdn", "wall.media"}) System.clearProperty(key);
    }

    @Test
    public void categoriesAsTabsAndEachTabLoadsItsWallpapers() {
        ActivityController<WallListActivity> controller = Robolectric.buildActivity(WallListActivity.class).setup();
        WallListActivity activity = controller.get();
        TabLayout first = activity.findViewById(R.id.tab_first);
        TabLayout second = activity.findViewById(R.id.tab_second);
        ViewPager2 pager = activity.findViewById(R.id.view_pager2);
        WallPagerAdapter adapter = (WallPagerAdapter) pager.getAdapter();

        // Done when there are two top-level tabs, page 0 holds 4 items and the tabs are enabled
        // again.
        waitFor(() -> first.getTabCount() == 2 && adapter.getFragmentAt(0) != null
                && adapter.getFragmentAt(0).getItemCount() == 4 && unlocked(first));
        assertEquals("风景", first.getTabAt(0).getText());
        assertEquals("动物", first.getTabAt(1).getText());
        assertEquals("山川", second.getTabAt(0).getText());
        assertEquals(2, second.getTabCount());

        // tapping the second wallpaper opens the image viewer on it, among the image cells only
        RecyclerView list = adapter.getFragmentAt(0).getView().findViewById(R.id.rv_wall);
        // Adapter position 1 opens the viewer at index 1, yet originalUrls holds 3 URLs for the 4
        // cells, because the video cell at position 3 (see the next test) is left out of the image
        // list.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("current_index", -1));
        assertEquals(System.getProperty("wall.media") + "img/2.png", ViewerCache.originalUrls.get(1));
        assertEquals(3, ViewerCache.originalUrls.size());

        second.getTabAt(1).select();
        // A sub-tab reloads the same page 0 instead of adding a page; it ends with sub-category 12
        // and 2 items.
        WallFragment landscapes = adapter.getFragmentAt(0);
        waitFor(() -> landscapes.getItemCount() == 2 && unlocked(first));
        assertEquals(12, landscapes.getCurrentSubCid());

        first.getTabAt(1).select();
        // The second top-level category fills page 1, with cid 2 and 2 items, and clears the
        // sub-tab row.
        waitFor(() -> adapter.getFragmentAt(1) != null && adapter.getFragmentAt(1).getItemCount() == 2 && unlocked(first));
        assertEquals(2, adapter.getFragmentAt(1).getCid());
        assertEquals(0, second.getTabCount());

        // recreated (rotation), the screen finds its restored pages and loads them again
        controller.recreate();
        // After recreate the adapter is a new object, so it is read again from the rebuilt
        // activity and polled until page 1 holds its 2 items.
        ViewPager2 restored = controller.get().findViewById(R.id.view_pager2);
        waitFor(() -> restored.getAdapter() != null && ((WallPagerAdapter) restored.getAdapter()).getFragmentAt(1) != null
                && ((WallPagerAdapter) restored.getAdapter()).getFragmentAt(1).getItemCount() == 2);
    }

    @Test
    public void videoCellOpensThePlayerOnTheVideo() {
        // Kept so the finally block can undo the handler that the video activity installs.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        WallListActivity activity = Robolectric.buildActivity(WallListActivity.class).setup().get();
        WallPagerAdapter adapter = (WallPagerAdapter) ((ViewPager2) activity.findViewById(R.id.view_pager2)).getAdapter();
        waitFor(() -> adapter.getFragmentAt(0) != null && adapter.getFragmentAt(0).getItemCount() == 4);
        RecyclerView list = adapter.getFragmentAt(0).getView().findViewById(R.id.rv_wall);
        // Position 3 is the video cell; the click starts the video activity with videoUrls holding
        // only that clip's URL.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(video.class.getName(), intent.getComponent().getClassName());
        assertEquals(List.of(System.getProperty("wall.media") + "video/6.mp4"), ViewerCache.videoUrls);

        // the player plays the 2 s clip from the server
        try {
            // Built from the captured intent, so the player gets the same extras the list sent.
            video player = Robolectric.buildActivity(video.class, intent).setup().get();
            assertEquals("彩条", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
            // Child 0 of a ViewPager2 is its internal RecyclerView, which holds the page views.
            RecyclerView pages = (RecyclerView) ((ViewPager2) player.findViewById(R.id.v_view_pager)).getChildAt(0);
            waitFor(() -> pages.findViewHolderForAdapterPosition(0) != null);
            Player exo = ((PlayerView) pages.findViewHolderForAdapterPosition(0).itemView).getPlayer();
            // STATE_READY and a 2000 ms duration can only come from the real clip served by
            // WallServer.
            waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
            assertEquals(2000, exo.getDuration());
        } finally {
            // video installs a process-wide crash handler that exits the JVM
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void failuresAreShownAndUnlock() {
        String table = System.getProperty("wall.table");
        String brokenBase = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
        // Only the category table points at the broken server, so the failure shows up as the
        // category-load toast.
        System.setProperty("wall.table", brokenBase + "api/table.json");
        Robolectric.buildActivity(WallListActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("分类加载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());

        // the table loads again on the next start; the list answers an HTML error page
        System.setProperty("wall.table", table);
        // The table comes from WallServer again, and the list request now gets the 500 HTML page.
        System.setProperty("wall.api", brokenBase + "api/index.php?act=list");
        WallListActivity activity = Robolectric.buildActivity(WallListActivity.class).setup().get();
        TabLayout first = activity.findViewById(R.id.tab_first);
        ViewPager2 pager = activity.findViewById(R.id.view_pager2);
        // the tabs are held from before the request until the page hears the failure
        waitFor(() -> listRequests.get() == 1 && unlocked(first));
        // Once the failure arrives, the page reports that it has no data.
        assertTrue(((WallPagerAdapter) pager.getAdapter()).getFragmentAt(0).isDataEmpty());
    }

    @Test
    public void aListenerQueuedAsTheTableArrivesIsCalled() throws Exception {
        CategoryManager manager = CategoryManager.getInstance();
        // The private queue of listeners waiting for the table, read so the log hook can wait
        // until it is empty.
        Field field = CategoryManager.class.getDeclaredField("pendingCallbacks");
        field.setAccessible(true);
        List<?> queue = (List<?>) field.get(manager);
        AtomicInteger called = new AtomicInteger();
        PrintStream log = ShadowLog.stream;
        // the second init has seen the load running; the load ends and empties the queue before it queues
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Log output goes through this stream on the thread that logs, so waiting here
                // holds that thread at the moment the message is written. waitFor keeps running
                // the main looper meanwhile, so the first load can finish and empty the queue.
                if (line.contains("挂起回调")) waitFor(() -> manager.isLoaded() && queue.isEmpty());
            }
        };
        try {
            manager.init(RuntimeEnvironment.getApplication(), ok -> called.incrementAndGet());
            manager.init(RuntimeEnvironment.getApplication(), ok -> called.incrementAndGet());
        } finally {
            // Restored in finally so other tests log normally.
            ShadowLog.stream = log;
        }
        // Both listeners must run: the one present while the table loaded and the one queued after
        // the queue was emptied.
        waitFor(() -> called.get() == 2);
    }

    @Test
    public void aResultDroppedWithThePageViewStillUnlocksAndLoadsAgain() throws Exception {
        WallListActivity activity = Robolectric.buildActivity(WallListActivity.class).setup().get();
        TabLayout first = activity.findViewById(R.id.tab_first);
        TabLayout second = activity.findViewById(R.id.tab_second);
        ViewPager2 pager = activity.findViewById(R.id.view_pager2);
        waitFor(() -> pager.getAdapter() != null && ((WallPagerAdapter) pager.getAdapter()).getFragmentAt(0) != null
                && ((WallPagerAdapter) pager.getAdapter()).getFragmentAt(0).getItemCount() == 4 && unlocked(first));
        WallFragment page = ((WallPagerAdapter) pager.getAdapter()).getFragmentAt(0);
        Field field = WallFragment.class.getDeclaredField("mainHandler");
        field.setAccessible(true);
        // The page's private main-thread handler, through which its load result is delivered.
        Handler handler = (Handler) field.get(page);
        second.getTabAt(1).select();
        // the page's view goes after the result was posted, before it runs
        long end = System.currentTimeMillis() + 10_000;
        // Polls with plain sleeps and never idles the main looper, so the result message (what 0)
        // stays queued rather than running.
        while (!handler.hasMessages(0)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        // waitFor idles the looper, so the queued result runs against a page with no view, and the
        // tabs must still unlock.
        waitFor(() -> unlocked(first));
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // Once reattached, asking again for sub-category 12 must load its 2 items.
        page.refreshBySubId(12);
        waitFor(() -> page.getItemCount() == 2);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAdWithoutAViewLeavesTheFeedAfterLayout() throws Exception {
        List<Wallpaper> walls = new ArrayList<>();
        // Sixteen wallpapers with a known 16x9 thumbnail size, so no size probe runs for them.
        for (int i = 1; i <= 16; i++) walls.add(wallpaper(i, "img/2.png", ",\"thumb_width\":16,\"thumb_height\":9"));
        RecyclerView list = listOf(walls);
        WallAdapter adapter = (WallAdapter) list.getAdapter();
        Field ads = WallAdapter.class.getDeclaredField("nativeAdDataList");
        ads.setAccessible(true);
        ((List<HJNativeAdData>) ads.get(adapter)).add(new HJNativeAdData());
        Method rebuild = WallAdapter.class.getDeclaredMethod("rebuildFeedList");
        rebuild.setAccessible(true);
        // With one ad in the private list, rebuilding the feed gives 16 + 1 = 17 items.
        rebuild.invoke(adapter);
        assertEquals(17, adapter.getItemCount());
        list.scrollToPosition(14);
        // Scrolling to 14 and laying out binds the later cells. After the looper runs, the count
        // is back to 16: the ad that has no view is dropped from the feed.
        layOut(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, adapter.getItemCount());
    }

    @Test
    public void aLateSizeProbeLeavesTheRecycledCellAlone() throws Exception {
        // Wallpaper 1 has no thumbnail size, so binding it starts a size probe whose result comes
        // back later through the main looper.
        RecyclerView list = listOf(List.of(wallpaper(1, "img/1.png", "")));
        WallAdapter adapter = (WallAdapter) list.getAdapter();
        // the cell is bound to another wallpaper before the probe of the first one's size comes back
        adapter.updateWallpapers(List.of(wallpaper(2, "img/2.png", ",\"thumb_width\":16,\"thumb_height\":9")));
        // The cell is now bound to wallpaper 2, whose 16x9 size sets its height at once; that
        // height is the value expected at the end.
        layOut(list);
        int height = list.getChildAt(0).findViewById(R.id.iv_wall).getLayoutParams().height;
        Field field = WallAdapter.class.getDeclaredField("heightCache");
        field.setAccessible(true);
        Map<?, ?> sizes = (Map<?, ?>) field.get(adapter);
        // The key 1 shows that the probe of wallpaper 1 has come back and been stored. The
        // recycled cell must keep wallpaper 2's height.
        waitFor(() -> sizes.containsKey(1));
        assertEquals(height, list.getChildAt(0).findViewById(R.id.iv_wall).getLayoutParams().height);
    }

    private static Wallpaper wallpaper(int id, String image, String size) {
        // size is a raw JSON fragment that starts with a comma, or "" for none. For example, id 2
        // with ",\"thumb_width\":16,\"thumb_height\":9" parses
        // {"id":2,"image_url":"img/2.png","thumb_width":16,"thumb_height":9}.
        return new Gson().fromJson("{\"id\":" + id + ",\"image_url\":\"" + image + "\"" + size + "}", Wallpaper.class);
    }

    /** A list laid out at once, before the main looper runs anything that its binding started. */
    private static RecyclerView listOf(List<Wallpaper> walls) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new WallAdapter(activity, walls));
        activity.setContentView(list);
        // Laid out directly, before any looper idle, so posted work from binding has not run yet.
        layOut(list);
        return list;
    }

    private static void layOut(RecyclerView list) {
        // A fixed 320x470 px measure and layout make the RecyclerView create and bind its children
        // without running the looper.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
    }

    private static boolean unlocked(TabLayout tabs) {
        // The first tab's view is disabled while a load runs, so an enabled first tab means the
        // screen is unlocked; no tabs at all counts as locked.
        return tabs.getTabCount() > 0 && tabs.getTabAt(0).view.isEnabled();
    }

    /**
     * Polls for up to 10 s. Each round advances the paused main looper by 50 ms of virtual time,
     * then sleeps 20 ms of real time so that HTTP and other background threads can move on.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
