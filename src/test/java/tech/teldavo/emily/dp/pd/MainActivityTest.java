/*
 * Drives the launcher activity under Robolectric: privacy consent and splash, the two-page pager,
 * the tool grid and drawer, the screen-capture consent that starts ScreenCastService, and casting.
 * Casting tests start the app's own DlnaRendererService on loopback with a recording callback,
 * launch the activity, scan until that renderer is the only device, then push URLs or picked files
 * and check what the renderer recorded. await() sleeps in real time so service threads progress
 * and idles the main looper so their posted results land. tearDown stops the activity and the
 * renderer singleton so neither carries into the next test.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The launcher: consent, pages, tool grid, drawer, screen mirroring, the cast queue and casting. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    /**
     * Set by start(); stays null in tests that never launch the activity, which tearDown checks.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sets update.url to a loopback address before any activity starts.
        System.setProperty("update.url", "http://127.0.0.1:9/version/app.json");
        // The remote dial's light wanders forever: frames at 60 Hz let the looper go idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // The renderer is a per-application singleton, so it is stopped after every test, even
        // ones that never started it.
        DlnaRendererService.getInstance(app).stop();
    }

    void start() {
        // MAIN plus LAUNCHER, limited to this package, must resolve to MainActivity in the
        // manifest before the activity is launched with that intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean declared = false;
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            declared |= r.activityInfo.name.equals(MainActivity.class.getName());
        }
        assertTrue("MainActivity is the manifest's launcher", declared);
        launcher.setClassName(app, MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        main = controller.get();
        idle();
    }

    static void idle() {
        // Runs everything due in the next 100 ms of main-looper time; frames come every 16 ms as
        // set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the tool grid item whose name is shown, as a user does. */
    void tapTool(String name) {
        RecyclerView grid = main.tools.rvFunc;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // RecyclerView binds holders only for laid-out rows, so each position is scrolled to
            // and idled before its label is read; a null holder is skipped.
            grid.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            TextView label = holder == null ? null : holder.itemView.findViewById(R.id.tv_name);
            if (label != null && name.contentEquals(label.getText())) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no tool " + name);
    }

    /** The class of the next screen started, passing over the permission request. */
    String nextScreen() {
        // Started activities without an explicit component are passed over; null once the queue is
        // empty.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) return next.getComponent().getClassName();
        }
        return null;
    }

    @Test
    public void startsWithConsentThenSplashAndTwoPages() {
        start();
        // While running, the activity is published in the static instance and in AppContext.
        assertEquals(main, MainActivity.instance);
        assertEquals(main, AppContext.instance.getMain());
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // Until consent is given, nothing may start; agreeing must start AdsActivity.
        assertNull(shadowOf(main).getNextStartedActivity());

        consent.findViewById(R.id.btn_agree).performClick();
        idle();
        assertEquals(AdsActivity.class.getName(), nextScreen());
        assertEquals(2, main.binding.mainPager.getAdapter().getItemCount());

        main.binding.liquidTabBar.setSelectedIndex(1, true);
        idle();
        assertEquals(1, main.binding.mainPager.getCurrentItem());
    }

    @Test
    public void adsSwitchedOffStartsNoSplash() {
        PrivacyPolicyHelper.setAgreed(app);
        // commit() writes synchronously, so close_ad is stored before start(); with it set, no
        // screen starts.
        app.getSharedPreferences("app_settings", Activity.MODE_PRIVATE).edit().putBoolean("close_ad", true).commit();
        start();
        assertNull(nextScreen());
    }

    @Test
    public void gridAndDrawerOpenTheirScreens() {
        PrivacyPolicyHelper.setAgreed(app);
        start();
        // Drops what start() launched, so nextScreen() sees only the taps below; page 1 holds the
        // tool grid.
        shadowOf(main).clearNextStartedActivities();
        main.binding.mainPager.setCurrentItem(1, false);
        idle();
        // Each pair is a grid label and the activity its tap must start; the label doubles as the
        // assertion message.
        String[][] tools = {{"图片压缩", ImageCompressActivity.class.getName()}, {"接收投屏", DlnaRendererActivity.class.getName()},
                {"精选壁纸", WallListActivity.class.getName()}, {"本地投屏", LocalMediaActivity.class.getName()}};
        for (String[] tool : tools) {
            tapTool(tool[0]);
            assertEquals(tool[0], tool[1], nextScreen());
        }

        // Opens the drawer; item 1 must open HistoryActivity and item 0 AboutActivity.
        main.binding.btnMenu.performClick();
        main.binding.list.performItemClick(null, 1, 1);
        assertEquals(HistoryActivity.class.getName(), nextScreen());
        main.binding.list.performItemClick(null, 0, 0);
        assertEquals(AboutActivity.class.getName(), nextScreen());
    }

    @Test
    public void screenMirroringStartsOnlyAfterConsent() {
        PrivacyPolicyHelper.setAgreed(app);
        start();
        main.binding.mainPager.setCurrentItem(1, false);
        idle();

        tapTool("屏幕镜像");
        // The first tap asks for capture consent for a result; a cancelled answer must start no
        // service.
        ShadowActivity.IntentForResult refused = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(refused);
        shadowOf(main).receiveResult(refused.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        tapTool("屏幕镜像");
        ShadowActivity.IntentForResult granted = shadowOf(main).getNextStartedActivityForResult();
        Intent data = new Intent("projection");
        // A granted answer must start ScreenCastService with the result code and the returned
        // Intent, checked by its action.
        shadowOf(main).receiveResult(granted.intent, Activity.RESULT_OK, data);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCastService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0));
        assertEquals("projection", ((Intent) service.getParcelableExtra("data")).getAction());
    }

    /** Starts the app's own renderer on loopback and the launcher; returns what the renderer receives. */
    List<String> startWithRenderer() throws Exception {
        DlnaRendererServiceTest.useLoopback();
        System.setProperty("dlna.search.ms", "1500");
        // Synchronized because the recorder may add entries from the renderer's threads while the
        // test reads them.
        List<String> renderer = Collections.synchronizedList(new ArrayList<>());
        DlnaRendererService service = DlnaRendererService.getInstance(app);
        service.setCallback(DlnaRendererServiceTest.recorder(renderer));
        service.start();
        PrivacyPolicyHelper.setAgreed(app);
        start();
        return renderer;
    }

    void scan() throws InterruptedException {
        main.home.btnScan.performClick();
        // On loopback the app's own renderer is the only device, so one spinner entry means the
        // scan found it.
        await(() -> main.home.deviceSpinner.getCount() == 1);
    }

    void notification(String action) {
        // Broadcasts CAST_CONTROL_ACTION within this package with the given command in the action
        // extra.
        app.sendBroadcast(new Intent("CAST_CONTROL_ACTION").setPackage(app.getPackageName()).putExtra("action", action));
    }

    @Test
    public void scansPushesAndControlsTheRenderer() throws Exception {
        List<String> renderer = startWithRenderer();

        main.home.btnPush.performClick();
        // Push needs a URL, then a selected device; neither failure may add to the playlist.
        assertEquals("请输入要投屏的链接", main.home.tvLog.getText().toString());
        main.home.editUrl.setText("http://127.0.0.1/a.mp4");
        main.home.btnPush.performClick();
        assertEquals("请先搜索并选择投屏设备", main.home.tvLog.getText().toString());
        assertTrue(main.getVideoPlaylist().isEmpty());

        scan();
        assertTrue(main.home.tvLog.getText().toString().startsWith("找到 1 个"));

        main.home.btnPush.performClick();
        await(() -> renderer.contains("state 1"));
        main.home.editUrl.setText("http://127.0.0.1/b.jpg");
        main.home.btnPush.performClick();
        // Media entries are recorded as url|title|host|mime; the title is the URL's file name.
        await(() -> renderer.contains("http://127.0.0.1/b.jpg|b.jpg|127.0.0.1|image/jpeg"));
        assertTrue(renderer.contains("http://127.0.0.1/a.mp4|a.mp4|127.0.0.1|video/mp4"));
        // The playlist keeps push order, while the saved history puts the newest entry first.
        assertEquals(Arrays.asList("http://127.0.0.1/a.mp4", "http://127.0.0.1/b.jpg"), main.getVideoPlaylist());
        JSONArray history = new JSONArray(app.getSharedPreferences("dlna_config", Activity.MODE_PRIVATE).getString("history_list", "[]"));
        assertEquals("b.jpg", history.getJSONObject(0).getString("name"));
        assertEquals("http://127.0.0.1/a.mp4", history.getJSONObject(1).getString("url"));
        // peek leaves CastControlService in the queue.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(CastControlService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        renderer.clear();
        main.home.btnPlay.performClick();
        // Play must record "state 2" and switch the button to the okplay drawable; the toggle
        // command must bring back "state 1".
        await(() -> renderer.contains("state 2") && shadowOf(main.home.btnPlay.getDrawable()).getCreatedFromResId() == R.drawable.okplay);
        notification("cast_control_toggle");
        await(() -> renderer.contains("state 1"));
    }

    @Test
    public void castsPickedLocalFilesAndTheNotificationPlaysTheNext() throws Exception {
        File one = new File(app.getCacheDir(), "one.mp4"), two = new File(app.getCacheDir(), "two.mp3");
        Files.write(one.toPath(), new byte[]{1, 2, 3, 4, 5});
        Files.write(two.toPath(), new byte[]{6, 7});
        List<String> renderer = startWithRenderer();
        scan();

        main.home.btnChooseLocal.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LocalMediaActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("is_play", true)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))));
        await(() -> renderer.contains("state 1"));
        // The first entry's URL is served by the app; reading it must return exactly one.mp4's
        // five bytes.
        String[] first = renderer.get(0).split("\\|");
        assertEquals("one.mp4|127.0.0.1|video/mp4", first[1] + "|" + first[2] + "|" + first[3]);
        try (InputStream in = new URL(first[0]).openStream()) {
            assertArrayEquals(Files.readAllBytes(one.toPath()), in.readAllBytes());
        }

        notification("cast_control_next");
        // The test expects four entries, the second file's media entry at index 2.
        await(() -> renderer.size() == 4);
        assertTrue(renderer.get(2), renderer.get(2).endsWith("|two.mp3|127.0.0.1|audio/mpeg"));
    }

    @Test
    public void remoteSeeksFromTheReportedPositionAndStepsFromTheRendererVolume() throws Exception {
        List<String> renderer = startWithRenderer();
        // Sets the renderer to 30 over SOAP before the scan, so the app must read 30 from it; one
        // volume-up must then send 35.
        DlnaRendererServiceTest.soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>30</DesiredVolume>");
        scan();
        await(() -> main.volume == 30);
        main.home.btnVolUp.performClick();
        await(() -> renderer.contains("volume 35"));

        main.home.editUrl.setText("http://127.0.0.1/a.mp4");
        main.home.btnPush.performClick();
        await(() -> main.home.tvLog.getText().toString().startsWith("投屏成功"));
        main.home.btnPlay.performClick();
        await(() -> renderer.contains("state 2"));
        app.sendBroadcast(new Intent("CAST_CONTROL_ACTION").setPackage(app.getPackageName())
                .putExtra("action", "cast_control_seek").putExtra("position", 30));
        await(() -> "00:30".contentEquals(main.binding.tvCurrentTime.getText()));
        main.home.btnForward.performClick();
        await(() -> "00:40".contentEquals(main.binding.tvCurrentTime.getText()));
        main.home.btnRewind.performClick();
        await(() -> "00:30".contentEquals(main.binding.tvCurrentTime.getText()));
    }

    /** Lets the main looper and the controller's worker run until the condition holds. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 10 ms real sleep and 10 ms looper time, about 15 s; the failure
        // message is the activity's log text, or empty when none is running.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(MainActivity.instance == null ? "" : MainActivity.instance.home.tvLog.getText().toString(), done.getAsBoolean());
    }

    /** Notification buttons at mdpi, the remote dial before layout and while hidden, the mirroring offer's RTX. */
    @Test
    public void castNotificationButtonsHaveIconsAtLowDensity() {
        // Every action on the foreground notification must carry an icon; its title is the failure
        // message.
        org.robolectric.android.controller.ServiceController<CastControlService> cast = Robolectric.buildService(CastControlService.class).create();
        for (android.app.Notification.Action a : shadowOf(cast.get()).getLastForegroundNotification().actions) {
            assertNotNull(a.title.toString(), a.getIcon());
        }
        cast.destroy();
    }

    @Test
    public void remoteDialDrawsBeforeLayoutAndRestsWhileHidden() throws Exception {
        RemoteDialDrawable dial = new RemoteDialDrawable(app);
        // A 1x1 bitmap with no bounds set; drawing must not throw.
        dial.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field wander = RemoteDialDrawable.class.getDeclaredField("wanderAnimator");
        wander.setAccessible(true);
        dial.setVisible(false, false); // what a view does when it is hidden, its window stops or it is detached
        // Three seconds of looper time while hidden must leave the private wanderAnimator stopped;
        // showing again must restart it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(!((android.animation.ValueAnimator) wander.get(dial)).isStarted());
        dial.setVisible(true, false);
        assertTrue(((android.animation.ValueAnimator) wander.get(dial)).isStarted());
    }

    @Test
    public void screenMirroringOfferKeepsTheRtxOfH264() throws Exception {
        java.lang.reflect.Method filter = ScreenCastService.class.getDeclaredMethod("filterSdpToH264", String.class);
        filter.setAccessible(true);
        String h264 = "a=rtpmap:98 H264/90000\r\na=fmtp:98 packetization-mode=1;profile-level-id=640c1f\r\n";
        String rtx = "a=rtpmap:99 rtx/90000\r\na=fmtp:99 apt=98\r\n";
        // VP8 is 96 with rtx 97; H264 is 98 with rtx 99 bound to it by apt=98.
        String offer = "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=96\r\n" + h264 + rtx;
        // Expected: the m= line keeps only 98 and 99, the VP8 lines and their rtx go, H264's
        // profile-level-id becomes 42e01f, and the rtx lines for 98 stay.
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 98 99\r\n" + h264.replace("640c1f", "42e01f") + rtx, filter.invoke(new ScreenCastService(), offer));
    }
}
