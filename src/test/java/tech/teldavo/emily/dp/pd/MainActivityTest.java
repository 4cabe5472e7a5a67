package tech.teldavo.emily.dp.pd;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The launcher: consent, pages, tool grid, drawer, screen mirroring, the cast queue and casting. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty("update.url", "http://127.0.0.1:9/version/app.json");
        // The remote dial's light wanders forever: frames at 60 Hz let the looper go idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        DlnaRendererService.getInstance(app).stop();
    }

    void start() {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the tool grid item whose name is shown, as a user does. */
    void tapTool(String name) {
        RecyclerView grid = main.tools.rvFunc;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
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
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) return next.getComponent().getClassName();
        }
        return null;
    }

    @Test
    public void startsWithConsentThenSplashAndTwoPages() {
        start();
        assertEquals(main, MainActivity.instance);
        assertEquals(main, AppContext.instance.getMain());
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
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
        app.getSharedPreferences("app_settings", Activity.MODE_PRIVATE).edit().putBoolean("close_ad", true).commit();
        start();
        assertNull(nextScreen());
    }

    @Test
    public void gridAndDrawerOpenTheirScreens() {
        PrivacyPolicyHelper.setAgreed(app);
        start();
        shadowOf(main).clearNextStartedActivities();
        main.binding.mainPager.setCurrentItem(1, false);
        idle();
        String[][] tools = {{"图片压缩", ImageCompressActivity.class.getName()}, {"接收投屏", DlnaRendererActivity.class.getName()},
                {"精选壁纸", WallListActivity.class.getName()}, {"本地投屏", LocalMediaActivity.class.getName()}};
        for (String[] tool : tools) {
            tapTool(tool[0]);
            assertEquals(tool[0], tool[1], nextScreen());
        }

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
        ShadowActivity.IntentForResult refused = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(refused);
        shadowOf(main).receiveResult(refused.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        tapTool("屏幕镜像");
        ShadowActivity.IntentForResult granted = shadowOf(main).getNextStartedActivityForResult();
        Intent data = new Intent("projection");
        shadowOf(main).receiveResult(granted.intent, Activity.RESULT_OK, data);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCastService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0));
        assertEquals("projection", ((Intent) service.getParcelableExtra("data")).getAction());
    }

    @Test
    public void removingFromThePlaylistKeepsTheCurrentIndex() {
        PrivacyPolicyHelper.setAgreed(app);
        start();
        List<String> list = main.getVideoPlaylist();
        list.addAll(Arrays.asList("http://h/a.mp4", "http://h/b.mp4", "http://h/c.mp4", "http://h/d.mp4"));
        main.playFromPlaylist(2);
        assertEquals("c.mp4", main.getCurrentPlayingFileName());

        list.remove(3);
        main.onPlaylistItemRemoved(3);
        assertEquals(2, main.getCurrentPlayingIndex());
        list.remove(0);
        main.onPlaylistItemRemoved(0);
        assertEquals(1, main.getCurrentPlayingIndex());
        assertEquals("http://h/c.mp4", list.get(main.getCurrentPlayingIndex()));
        list.remove(1);
        main.onPlaylistItemRemoved(1);
        assertEquals(-1, main.getCurrentPlayingIndex());
        assertEquals(Collections.singletonList("http://h/b.mp4"), list);
    }

    @Test
    public void scansPushesAndControlsTheRenderer() throws Exception {
        DlnaRendererServiceTest.useLoopback();
        System.setProperty("dlna.search.ms", "1500");
        List<String> renderer = Collections.synchronizedList(new ArrayList<>());
        DlnaRendererService service = DlnaRendererService.getInstance(app);
        service.setCallback(DlnaRendererServiceTest.recorder(renderer));
        service.start();
        PrivacyPolicyHelper.setAgreed(app);
        start();

        main.home.btnPush.performClick();
        assertEquals("请输入要投屏的链接", main.home.tvLog.getText().toString());
        main.home.editUrl.setText("http://127.0.0.1/a.mp4");
        main.home.btnPush.performClick();
        assertEquals("请先搜索并选择投屏设备", main.home.tvLog.getText().toString());
        assertTrue(main.getVideoPlaylist().isEmpty());

        main.home.btnScan.performClick();
        await(() -> main.home.deviceSpinner.getCount() == 1);
        assertTrue(main.home.tvLog.getText().toString().startsWith("找到 1 个"));

        main.home.btnPush.performClick();
        await(() -> renderer.contains("state 1"));
        main.home.editUrl.setText("http://127.0.0.1/b.jpg");
        main.home.btnPush.performClick();
        await(() -> renderer.contains("http://127.0.0.1/b.jpg|b.jpg|127.0.0.1|image/jpeg"));
        assertTrue(renderer.contains("http://127.0.0.1/a.mp4|a.mp4|127.0.0.1|video/mp4"));
        assertEquals(Arrays.asList("http://127.0.0.1/a.mp4", "http://127.0.0.1/b.jpg"), main.getVideoPlaylist());
        JSONArray history = new JSONArray(app.getSharedPreferences("dlna_config", Activity.MODE_PRIVATE).getString("history_list", "[]"));
        assertEquals("b.jpg", history.getJSONObject(0).getString("name"));
        assertEquals("http://127.0.0.1/a.mp4", history.getJSONObject(1).getString("url"));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(CastControlService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        renderer.clear();
        main.home.btnPlay.performClick();
        await(() -> renderer.contains("state 2"));
        main.home.btnVolDown.performClick();
        await(() -> renderer.contains("volume 45"));
        app.sendBroadcast(new Intent("CAST_CONTROL_ACTION").setPackage(app.getPackageName()).putExtra("action", "cast_control_toggle"));
        await(() -> renderer.contains("state 1"));
    }

    /** Lets the main looper and the controller's worker run until the condition holds. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(MainActivity.instance == null ? "" : MainActivity.instance.home.tvLog.getText().toString(), done.getAsBoolean());
    }
}
