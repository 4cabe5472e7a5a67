/*
 * Runs the app's main screen and acts as the DLNA control point for casting. Casts can start from
 * a typed URL, from files picked in LocalMediaActivity, from the playlist, from history or from
 * the notification. Each one is queued in one playlist, sent through a single DlnaController, and
 * reported back through the Listener callbacks. A one-second poll keeps the playback position and
 * duration current. Those values feed the time labels, the slider and the CastControlService
 * notification, which in turn sends its buttons back through castReceiver.
 */
package tech.teldavo.emily.dp.pd;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixleza.java.kernel.LiquidBottomTab;
import com.ixleza.java.kernel.LiquidBottomTabs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tech.teldavo.emily.dp.pd.databinding.ActivityMainBinding;
import tech.teldavo.emily.dp.pd.databinding.LayoutVolumePopupBinding;
import tech.teldavo.emily.dp.pd.databinding.PageHomeBinding;
import tech.teldavo.emily.dp.pd.databinding.PageSecondBinding;
import tech.teldavo.emily.dp.pd.databinding.ToastVolumeBinding;

/**
 * The launcher: a home page with the cast remote and a tools page under the glass tab bar, and a
 * drawer with About, history, the playlist and the update check. It is the DLNA control point:
 * the cast queue, the history, the remote and the cast notification go through it.
 */
public class MainActivity extends AppCompatActivity implements DlnaController.Listener {

    /**
     * Set in onCreate. onDestroy clears it only if it still points to this activity.
     */
    public static MainActivity instance;

    private static final String SETTINGS = "app_settings";
    private static final String KEY_CLOSE_AD = "close_ad";

    /**
     * The step for rewind and forward, in milliseconds, applied to the last polled position.
     */
    private static final long SEEK_STEP_MS = 10_000;
    /**
     * The step for the volume buttons, on the 0 to 100 scale that changeVolume clamps to.
     */
    private static final int VOLUME_STEP = 5;

    ActivityMainBinding binding;
    PageHomeBinding home;
    PageSecondBinding tools;

    DlnaController dlna;
    private final List<String> playlist = new ArrayList<>();
    /**
     * Display names keyed by URL, filled from local picks and history entries. A typed URL has no
     * entry, so getCurrentPlayingFileName falls back to the URL's last path segment.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * An index into playlist, or -1. onPlaylistItemRemoved keeps it pointing at the same entry
     * after removals.
     */
    private int currentIndex = -1;
    /**
     * Changed only in onDone, so it follows the renderer's confirmed state rather than the last
     * button pressed.
     */
    private boolean playing;
    /**
     * Volume as 0 to 100. It is overwritten by the renderer's reported value in onVolume and by
     * every changeVolume call.
     */
    int volume = 50;
    /**
     * Both are in milliseconds, as last reported by onPosition.
     */
    private long position, duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls the renderer once a second, but only while a device is chosen and an entry is current.
     * It reposts itself in every case, so it keeps running until onDestroy removes the handler's
     * callbacks.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (dlna.getDevice() != null && currentIndex >= 0) dlna.getPosition();
            handler.postDelayed(this, 1000);
        }
    };

    private final ActivityResultLauncher<Intent> localMedia = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                if (result.getResultCode() != Activity.RESULT_OK || data == null) return;
                // The picker returns absolute paths under the "paths" extra. Each file's name
                // becomes its display name.
                ArrayList<String> paths = data.getStringArrayListExtra("paths");
                if (paths == null || paths.isEmpty()) return;
                int first = -1;
                for (String path : paths) {
                    names.put(path, new File(path).getName());
                    // enqueue returns the existing index for a path already queued, so re-picking
                    // a file does not duplicate it.
                    int index = enqueue(path);
                    // first keeps the queue index of the first picked path, which is the one cast
                    // when is_play is set.
                    if (first < 0) first = index;
                }
                if (data.getBooleanExtra("is_play", false)) {
                    cast(first, true);
                } else {
                    log("已加入待播列表：" + paths.size() + " 个文件");
                }
            });

    /** The notification's buttons (CastControlReceiver, CastControlService) and the phone's volume keys. */
    private final BroadcastReceiver castReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Phone volume-key changes arrive on the stream's own scale and are converted to
            // percent. For example, with a max of 15, a volume of 9 gives 9 * 100 / 15 = 60.
            if ("CAST_VOLUME_CHANGE".equals(intent.getAction())) {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Math.max(1, …) keeps the division defined if the stream reports a maximum of 0.
                int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                changeVolume(intent.getIntExtra("volume", 0) * 100 / max);
                return;
            }
            String action = intent.getStringExtra("action");
            if (action == null) return;
            switch (action) {
                case "cast_control_toggle": togglePlay(); break;
                // Previous and next do nothing at either end of the queue, and they go through
                // playFromPlaylist, so history is written.
                case "cast_control_prev": if (currentIndex > 0) playFromPlaylist(currentIndex - 1); break;
                case "cast_control_next": if (currentIndex + 1 < playlist.size()) playFromPlaylist(currentIndex + 1); break;
                // The notification sends seconds; the controller takes milliseconds.
                case "cast_control_seek": dlna.seek(intent.getIntExtra("position", 0) * 1000L); break;
                case "cast_control_close":
                    stopCast();
                    stopService(new Intent(MainActivity.this, CastControlService.class));
                    break;
            }
        }
    };

    private final ActivityResultLauncher<Intent> screenCapture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    // The screen-capture grant is passed on unchanged to ScreenCastService, which
                    // runs as a foreground service.
                    Intent service = new Intent(this, ScreenCastService.class)
                            .putExtra("resultCode", result.getResultCode())
                            .putExtra("data", result.getData());
                    ContextCompat.startForegroundService(this, service);
                } else {
                    Toast.makeText(this, "已取消屏幕镜像", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set before anything else, so code reached from the init calls below can
        // already find this activity.
        instance = this;
        AppContext.instance.setMain(this);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The pages are inflated without attaching; the pager adapter in initPages adds their root
        // views itself.
        home = PageHomeBinding.inflate(getLayoutInflater(), binding.mainPager, false);
        tools = PageSecondBinding.inflate(getLayoutInflater(), binding.mainPager, false);

        initPages();
        initDrawer();
        initTools();
        // initRemote creates dlna, which the poll and every remote button use, so it must run
        // before any of those can fire.
        initRemote();
        home.remoteDialBg.setBackground(new RemoteDialDrawable(this));
        binding.remoteDialBg2.setBackground(new RemoteDialDrawable(this));
        binding.btnOpenPlaylist.setOnClickListener(v -> startActivity(new Intent(this, PlaylistActivity.class)));

        // The ad, the update check, the category load and the notification permission all wait for
        // the user to agree to the privacy policy.
        PrivacyPolicyHelper.showPrivacyDialog(this, this::onAgreed);
    }

    /** Runs once the privacy policy is agreed: the splash ad, the update check and the kill tip. */
    private void onAgreed() {
        // The same key is written by the drawer switch in initDrawer.
        if (!getSharedPreferences(SETTINGS, MODE_PRIVATE).getBoolean(KEY_CLOSE_AD, false)) {
            startActivity(new Intent(this, AdsActivity.class));
        }
        new AppUpdateManager(this).checkUpdate();
        CategoryManager.getInstance().init(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, which is why the request is
        // gated.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        AppContext app = AppContext.instance;
        if (app.needShowMemoryKillTip) {
            // The flag and the stored record are cleared before the dialog is shown, so the tip
            // appears once per cleared run.
            app.needShowMemoryKillTip = false;
            getSharedPreferences("app_runtime_record", MODE_PRIVATE).edit()
                    .putBoolean("last_kill_by_itgsa_memory", false).apply();
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("上次运行时应用被系统清理，投屏已中断。")
                    .setPositiveButton("知道了", null)
                    .show();
        }
    }

    private void initPages() {
        // Two fixed pages. The view type equals the position (0 for home, 1 for tools), so each
        // type gets its own holder around one pre-inflated root. Binding is empty because the
        // pages hold no per-position data.
        binding.mainPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View page = viewType == 0 ? home.getRoot() : tools.getRoot();
                // ViewPager2 needs its pages to fill the pager, so MATCH_PARENT is set on both
                // dimensions.
                page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(page) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });

        LiquidBottomTabs tabs = binding.liquidTabBar;
        tabs.useCapsulePanel();
        tabs.setAccentColor(ContextCompat.getColor(this, R.color.primary_cream));
        String[] titles = {"首页", "工具"};
        int[] icons = {R.drawable.home, R.drawable.dashboard};
        for (int i = 0; i < titles.length; i++) {
            LiquidBottomTab tab = new LiquidBottomTab(this);
            tab.setText(titles[i]);
            tab.setIconResource(icons[i]);
            tabs.addTab(tab);
        }
        // Tab index and pager position are kept in step in both directions.
        tabs.setSelectedIndex(0, false);
        tabs.setOnTabSelectedListener((t, index) -> binding.mainPager.setCurrentItem(index, true));
        binding.mainPager.registerOnPageChangeCallback(new androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The check skips re-selecting a tab that a tab tap already selected before moving
                // the pager.
                if (tabs.getSelectedIndex() != position) tabs.setSelectedIndex(position, true);
            }
        });
    }

    private void initDrawer() {
        binding.btnMenu.setOnClickListener(v -> binding.ch.openDrawer(GravityCompat.START));
        String[] titles = {"关于", "投屏历史", "播放列表", "检查更新"};
        // icons must stay in the same order and length as titles, because getView looks up the
        // icon by row position.
        int[] icons = {R.drawable.info_circle, R.drawable.history, R.drawable.playlist_edit, R.drawable.up};
        binding.list.setAdapter(new ArrayAdapter<String>(this, R.layout.item_menu, R.id.menu_title, titles) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((android.widget.ImageView) row.findViewById(R.id.menu_icon)).setImageResource(icons[position]);
                return row;
            }
        });
        binding.list.setOnItemClickListener((parent, view, position, id) -> {
            binding.ch.closeDrawer(GravityCompat.START);
            // Row 3, the update check, is handled by the default branch.
            switch (position) {
                case 0: startActivity(new Intent(this, AboutActivity.class)); break;
                case 1: startActivity(new Intent(this, HistoryActivity.class)); break;
                case 2: startActivity(new Intent(this, PlaylistActivity.class)); break;
                default: new AppUpdateManager(this).checkUpdate(); break;
            }
        });
        SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        binding.switchCloseAd.setChecked(settings.getBoolean(KEY_CLOSE_AD, false));
        // The switch only stores the choice. It takes effect the next time onAgreed runs.
        binding.switchCloseAd.setOnCheckedChangeListener((b, checked) ->
                settings.edit().putBoolean(KEY_CLOSE_AD, checked).apply());
    }

    private void initTools() {
        List<GridBean> items = new ArrayList<>();
        items.add(new GridBean("投屏"));
        items.add(new GridBean(R.drawable.file, "本地投屏", 0xFF4C7BD9));
        items.add(new GridBean(R.drawable.wifi, "接收投屏", 0xFF3FA66B));
        items.add(new GridBean(R.drawable.computer, "屏幕镜像", 0xFF8A5AD0));
        items.add(new GridBean(R.drawable.history, "投屏历史", 0xFFD08A2C));
        items.add(new GridBean("图片工具"));
        items.add(new GridBean(R.drawable.gauge, "图片压缩", 0xFFD9534F));
        items.add(new GridBean(R.drawable.topjj, "长图拼接", 0xFF2C9FA8));
        items.add(new GridBean(R.drawable.cjphoto, "裁剪黑边", 0xFF5B6470));
        items.add(new GridBean(R.drawable.toimage, "视频转图片", 0xFFB5651D));
        items.add(new GridBean("音视频工具"));
        items.add(new GridBean(R.drawable.tovideo, "视频压缩", 0xFF3B5BA5));
        items.add(new GridBean(R.drawable.cjmusic, "铃声剪辑", 0xFFC2185B));
        items.add(new GridBean(R.drawable.todown, "视频下载", 0xFF388E3C));
        items.add(new GridBean("壁纸"));
        items.add(new GridBean(R.drawable.imagedownload, "精选壁纸", 0xFF7B1FA2));

        MyFuncAdapter adapter = new MyFuncAdapter(items, this::openTool);
        // A grid of four columns. Rows whose view type is not TYPE_ITEM span all four columns, and
        // each tool takes one.
        GridLayoutManager grid = new GridLayoutManager(this, 4);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == GridBean.TYPE_ITEM ? 1 : 4;
            }
        });
        tools.rvFunc.setLayoutManager(grid);
        tools.rvFunc.setAdapter(adapter);
    }

    private void openTool(GridBean item) {
        Class<?> screen;
        // Tools are matched by their label, so these strings must equal the names given in
        // initTools. Any other label, such as a section title, falls to the default branch and
        // does nothing.
        switch (item.name) {
            case "本地投屏": chooseLocal(); return;
            case "接收投屏": screen = DlnaRendererActivity.class; break;
            case "投屏历史": screen = HistoryActivity.class; break;
            case "图片压缩": screen = ImageCompressActivity.class; break;
            case "长图拼接": screen = ImageLongJoinActivity.class; break;
            case "裁剪黑边": screen = CropBlackEdgeActivity.class; break;
            case "视频转图片": screen = VideoToImageActivity.class; break;
            case "视频压缩": screen = VideoCompressActivity.class; break;
            case "铃声剪辑": screen = RingEditActivity.class; break;
            case "视频下载": screen = VideoDownloaderActivity.class; break;
            case "精选壁纸": screen = WallListActivity.class; break;
            case "屏幕镜像":
                MediaProjectionManager projection = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // Screen mirroring first asks the system for capture consent; screenCapture
                // handles the answer.
                screenCapture.launch(projection.createScreenCaptureIntent());
                return;
            default:
                return;
        }
        startActivity(new Intent(this, screen));
    }

    private void initRemote() {
        // This activity is the controller's listener, so scan, push, position and volume results
        // come back through the Listener methods below.
        dlna = new DlnaController(this);
        home.btnScan.setOnClickListener(v -> scan());
        binding.btnCast.setOnClickListener(v -> scan());
        home.deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                pickDevice((DlnaController.Device) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                pickDevice(null);
            }
        });
        home.btnPush.setOnClickListener(v -> {
            String url = home.editUrl.getText().toString().trim();
            if (url.isEmpty()) {
                log("请输入要投屏的链接");
                return;
            }
            if (dlna.getDevice() == null) {
                log("请先搜索并选择投屏设备");
                return;
            }
            cast(enqueue(url), true);
        });
        home.btnChooseLocal.setOnClickListener(v -> chooseLocal());
        binding.fileCast.setOnClickListener(v -> chooseLocal());
        home.btnPlay.setOnClickListener(v -> togglePlay());
        binding.btnStop.setOnClickListener(v -> stopCast());
        // For example, with a polled position of 65000, rewind seeks to 55000 and forward seeks to
        // 75000.
        home.btnRewind.setOnClickListener(v -> dlna.seek(position - SEEK_STEP_MS));
        home.btnForward.setOnClickListener(v -> dlna.seek(position + SEEK_STEP_MS));
        home.btnVolUp.setOnClickListener(v -> changeVolume(volume + VOLUME_STEP));
        home.btnVolDown.setOnClickListener(v -> changeVolume(volume - VOLUME_STEP));
        home.btnVolUp.setOnLongClickListener(this::showVolumePopup);
        home.btnVolDown.setOnLongClickListener(this::showVolumePopup);
        // The slider's range is set to 0 to duration in onPosition, so its value is already in
        // milliseconds.
        binding.seekProgress.setOnValueChangeListener((slider, value) -> dlna.seek((long) value));

        IntentFilter filter = new IntentFilter("CAST_CONTROL_ACTION");
        filter.addAction("CAST_VOLUME_CHANGE");
        // Not exported, so the receiver handles the app's own broadcasts from the notification and
        // volume keys. Registering here pairs with the unregister in onDestroy.
        ContextCompat.registerReceiver(this, castReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The first poll runs one second after setup.
        handler.postDelayed(poll, 1000);
    }

    private void scan() {
        log("正在搜索投屏设备…");
        dlna.scan();
    }

    /** The renderer to control; its volume is read so that the volume buttons step from it. */
    private void pickDevice(DlnaController.Device device) {
        // onDevices picks the first device and the spinner then reports the same selection. This
        // check stops the second call from resetting the device and re-reading its volume.
        if (device == dlna.getDevice()) return;
        dlna.setDevice(device);
        if (device != null) dlna.getVolume();
    }

    void chooseLocal() {
        localMedia.launch(new Intent(this, LocalMediaActivity.class));
    }

    /** The queue index of url, added at the end when it is not queued yet. */
    private int enqueue(String url) {
        // For example, with [a, b] queued, enqueue(b) returns 1 and enqueue(c) appends and returns
        // 2.
        int index = playlist.indexOf(url);
        if (index >= 0) return index;
        playlist.add(url);
        return playlist.size() - 1;
    }

    /** Makes the entry at index current at once, then sends it to the chosen renderer. */
    private void cast(int index, boolean remember) {
        currentIndex = index;
        String url = playlist.get(index);
        // The name is read after currentIndex is set, so it is this entry's name.
        String name = getCurrentPlayingFileName();
        if (dlna.getDevice() == null) {
            log("请先搜索并选择投屏设备");
            return;
        }
        // remember is false for history casts and true for every other path.
        if (remember) addHistory(name, url);
        log("正在投屏：" + name);
        dlna.push(url, name);
    }

    private void addHistory(String name, String url) {
        SharedPreferences prefs = getSharedPreferences("dlna_config", MODE_PRIVATE);
        try {
            JSONArray old = new JSONArray(prefs.getString("history_list", "[]"));
            JSONArray list = new JSONArray();
            // The new entry goes first, and older entries with the same URL and name are dropped.
            // Re-casting an item moves it to the top instead of duplicating it.
            list.put(new JSONObject().put("name", name).put("url", url)
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date())));
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                if (!(url.equals(item.optString("url")) && name.equals(item.optString("name")))) list.put(item);
            }
            // If the stored JSON cannot be parsed or written, the catch leaves the history as it
            // was.
            prefs.edit().putString("history_list", list.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private void togglePlay() {
        // playing reflects the last confirmed state, so a press before the renderer answers
        // repeats the same command.
        if (playing) dlna.pause(); else dlna.play();
    }

    private void stopCast() {
        dlna.stop();
    }

    /** The next step starts from the value sent, before the renderer confirms it. */
    private void changeVolume(int value) {
        // For example, from 98 the up button sends min(100, 103) = 100, and from 2 the down button
        // sends max(0, -3) = 0.
        volume = Math.max(0, Math.min(100, value));
        dlna.setVolume(volume);
    }

    private boolean showVolumePopup(View anchor) {
        LayoutVolumePopupBinding popup = LayoutVolumePopupBinding.inflate(getLayoutInflater());
        popup.seekVolume.setProgress(volume);
        popup.tvVolume.setText(String.valueOf(volume));
        popup.seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                popup.tvVolume.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is sent only when the finger lifts. While dragging, only the label
                // changes.
                changeVolume(seekBar.getProgress());
            }
        });
        new PopupWindow(popup.getRoot(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                .showAsDropDown(anchor);
        // Returning true consumes the long press, so the normal click step does not also fire.
        return true;
    }

    private void log(String message) {
        home.tvLog.setText(message);
    }

    /**
     * For example, 3725000 ms is 3725 s and gives "1:02:05", while 65000 ms gives "01:05".
     */
    private static String clock(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** 0 music, 1 video, 2 image, 9 anything else (a live or web link), as CastControlService reads it. */
    private static int mediaType(String url) {
        // The query and fragment are cut off first, so "song.mp3?t=1" is judged by "song.mp3". The
        // MIME type is guessed from the file name's extension.
        String mime = URLConnection.guessContentTypeFromName(url.replaceAll("[?#].*", ""));
        if (mime == null) return 9;
        return mime.startsWith("audio/") ? 0 : mime.startsWith("video/") ? 1 : mime.startsWith("image/") ? 2 : 9;
    }

    /** Sends the state to the cast notification, registering the service's receiver first. */
    private void updateNotification() {
        CastControlService service = CastControlService.getInstance();
        // Nothing is sent until the service is running and an entry is current.
        if (service == null || currentIndex < 0) return;
        service.startAfterCastConnected();
        String url = playlist.get(currentIndex);
        DlnaController.Device device = dlna.getDevice();
        sendBroadcast(new Intent(CastControlService.UPDATE_ACTION).setPackage(getPackageName())
                .putExtra("title", getCurrentPlayingFileName())
                .putExtra("subtitle", device == null ? "" : device.name)
                .putExtra("current", (int) (position / 1000))
                .putExtra("total", (int) (duration / 1000))
                .putExtra("isPlaying", playing)
                .putExtra("path", url)
                .putExtra("media_type", mediaType(url)));
    }

    // ---- DlnaController.Listener ----

    @Override
    public void onDevices(List<DlnaController.Device> devices) {
        // Each scan replaces the spinner's adapter with the new device list.
        ArrayAdapter<DlnaController.Device> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, devices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        home.deviceSpinner.setAdapter(adapter);
        // The first found device is chosen automatically, and an empty result clears the choice.
        pickDevice(devices.isEmpty() ? null : devices.get(0));
        log(devices.isEmpty() ? "未找到投屏设备，请确认与电视在同一网络" : "找到 " + devices.size() + " 个投屏设备");
    }

    @Override
    public void onDone(String action) {
        switch (action) {
            case "push":
                log("投屏成功：" + getCurrentPlayingFileName());
                // A successful push starts the notification service and then falls through to mark
                // the item as playing.
                ContextCompat.startForegroundService(this, new Intent(this, CastControlService.class));
                // falls through: a pushed item plays
            case "Play":
                playing = true;
                break;
            case "Pause":
            case "Stop":
                playing = false;
                break;
        }
        // Actions not named above leave playing as it was, but still refresh the button and the
        // notification.
        home.btnPlay.setImageResource(playing ? R.drawable.okpause : R.drawable.okplay);
        updateNotification();
    }

    @Override
    public void onPosition(long positionMs, long durationMs) {
        position = positionMs;
        duration = durationMs;
        binding.tvCurrentTime.setText(clock(positionMs));
        binding.tvTotalTime.setText(clock(durationMs));
        // The slider's range is set only for a positive duration, so a renderer that reports 0
        // does not get an empty range.
        if (durationMs > 0) {
            binding.seekProgress.setValueRange(0, durationMs);
            binding.seekProgress.setValue(positionMs, false);
        }
        updateNotification();
    }

    @Override
    public void onVolume(int value) {
        // The renderer's reported value becomes the base for the next volume step.
        volume = value;
        ToastVolumeBinding toast = ToastVolumeBinding.inflate(getLayoutInflater());
        toast.seekBar.setProgress(value);
        PopupWindow window = new PopupWindow(toast.getRoot(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.showAtLocation(binding.getRoot(), Gravity.CENTER, 0, 0);
        // The popup is dismissed through the handler, so onDestroy's removal of callbacks also
        // drops a dismiss still pending.
        handler.postDelayed(window::dismiss, 1500);
    }

    @Override
    public void onError(String action, String message) {
        log("操作失败（" + action + "）：" + message);
    }

    // ---- members the playlist and history screens call ----

    /** The live cast queue: PlaylistActivity removes from it in place. */
    public List<String> getVideoPlaylist() {
        return playlist;
    }

    /** -1 when nothing plays. */
    public int getCurrentPlayingIndex() {
        return currentIndex;
    }

    /**
     * Returns null for URLs that were typed rather than picked or cast from history.
     */
    public String getDisplayName(String url) {
        return names.get(url);
    }

    public String getCurrentPlayingFileName() {
        if (currentIndex < 0 || currentIndex >= playlist.size()) return null;
        String url = playlist.get(currentIndex);
        String name = names.get(url);
        return name != null ? name : url.substring(url.lastIndexOf('/') + 1);
    }

    public void playFromPlaylist(int index) {
        if (index >= 0 && index < playlist.size()) cast(index, true);
    }

    /** Casts a history entry; HistoryActivity keeps its own list, so history is not written here. */
    public void playFromHistory(String name, String url) {
        names.put(url, name);
        cast(enqueue(url), false);
    }

    /** PlaylistActivity has already removed the entry at index: only the current index moves. */
    public void onPlaylistItemRemoved(int index) {
        // For example, with current 3: removing 1 makes it 2, removing 3 makes it -1, and removing
        // 5 leaves it at 3.
        if (index < currentIndex) {
            currentIndex--;
        } else if (index == currentIndex) {
            currentIndex = -1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poll and any pending popup dismissals before the controller is released.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(castReceiver);
        dlna.release();
        if (instance == this) instance = null;
    }
}
