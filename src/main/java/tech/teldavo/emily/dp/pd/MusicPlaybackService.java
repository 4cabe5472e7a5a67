/*
 * Runs a foreground service that reflects playback reported by broadcasts as a media-style
 * notification and a MediaSession. onCreate creates the channel and session and goes foreground at
 * once with a placeholder notification. startAfterVideoConnected must be called before
 * UPDATE_ACTION broadcasts are received. Each update refreshes session metadata and position. The
 * large icon is reloaded only when the path or title changes, and the notification is rebuilt only
 * when metadata or play state changes. Notification buttons and session callbacks do not change
 * playback here; they are sent as MUSIC_CONTROL_ACTION broadcasts to this package.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;

import java.io.File;

public class MusicPlaybackService extends Service {
    public static final String UPDATE_ACTION = "MUSIC_NOTIFICATION_UPDATE";
    /**
     * startForeground and notify both use this ID, so each update replaces the same notification
     * instead of adding one.
     */
    public static final int NOTIFICATION_ID = 8193;
    public static final String CHANNEL_ID = "music_playback_channel";
    private static final int ICON_SIZE_DP = 36;

    private NotificationManager mNotificationManager;
    private MediaSession mSession;
    /**
     * Set after the first startForeground; later notifications go through notify.
     */
    private boolean isForegroundStarted = false;
    /**
     * Guards registerReceiver so repeated startAfterVideoConnected calls register only once, and
     * tells onDestroy whether to unregister.
     */
    private boolean isRegistered = false;

    // 简单的缓存，防止频繁读取文件
    private Bitmap cachedCoverBitmap = null;
    /**
     * These fields hold the previous update's state, which each broadcast compares against to
     * decide whether to rebuild the icon and notification. lastCurrent and lastTotal are in
     * seconds.
     */
    private String lastTitle = "";
    private String lastMediaPath = "";
    private boolean lastIsPlaying = false;
    private int lastCurrent = 0;
    private int lastTotal = 0;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
     * not running.
     */
    private static MusicPlaybackService instance;

    public static MusicPlaybackService getInstance() {
        return instance;
    }

    /**
     * 根据当前的音乐路径动态获取专辑封面（Bitmap）
     */
    private Bitmap getMusicAlbumArt(String path) {
        // 网络地址或 null 时，直接返回 null
        if (path == null || path.startsWith("http")) {
            return null;
        }

        // Only existing local files reach the retriever; a missing file returns null before
        // setDataSource is called.
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            // getEmbeddedPicture returns the encoded image bytes, which are decoded into a
            // full-size bitmap; a failed decode yields null.
            byte[] art = mmr.getEmbeddedPicture();
            if (art == null) {
                return null; // 音乐文件不包含封面则返回 null
            }
            return BitmapFactory.decodeByteArray(art, 0, art.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The finally block releases the retriever on every path, including the early
                // return when the file has no picture.
                mmr.release();
            } catch (Exception ignored) {}
        }
    }

    /**
     * 为通知栏动态获取大图标（Large Icon）：
     * 1. 网络地址：link 图标
     * 2. 音乐内嵌封面
     * 3. 其他：music 图标
     */
    private Bitmap getNotificationLargeIcon(String path) {
        // 网络地址：使用 link 图标
        if (path != null && path.startsWith("http")) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.link);
        }

        // 本地音乐：优先内嵌封面
        Bitmap albumArt = getMusicAlbumArt(path);
        // A null path reaches this point, and getMusicAlbumArt returns null for it, so the method
        // falls through to the music icon.
        if (albumArt != null) {
            return albumArt;
        }

        // 其他情况：兜底使用 music 图标
        return BitmapFactory.decodeResource(getResources(), R.drawable.music);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; other components reach the service through getInstance.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before the first notification, so
        // createChannel runs before showEmptyNotification.
        createChannel();
        initMediaSession();
        showEmptyNotification(); // 服务启动即显示基础通知
    }

    public void startAfterVideoConnected() {
        if (isRegistered) return;
        IntentFilter filter = new IntentFilter(UPDATE_ACTION);
        // On API 33 and later the receiver is registered as not exported, so other apps'
        // broadcasts do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }
        isRegistered = true;
    }

    /**
     * 初始状态：图标使用应用图标（mipmap）
     */
    public void showEmptyNotification() {
        // Clearing the cache makes the next update count as changed metadata, since any non-empty
        // title differs from the empty lastTitle, so the icon is reloaded.
        cachedCoverBitmap = null;
        lastMediaPath = "";
        lastTitle = "";
        lastIsPlaying = false;
        lastCurrent = 0;
        lastTotal = 0;
        Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        showNotification("爱享投屏-音乐播放器", "已就绪", false, defaultIcon);
    }

    private void showNotification(String title, String text, boolean playing, Bitmap largeIcon) {
        Notification notification = buildMediaNotification(title, text, playing, largeIcon);
        // The first call moves the service to the foreground; each later call replaces the
        // notification through notify under the same ID.
        if (!isForegroundStarted) {
            startForeground(NOTIFICATION_ID, notification);
            isForegroundStarted = true;
        } else {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildMediaNotification(String title, String text, boolean playing, Bitmap largeIcon) {
        // getLaunchIntentForPackage can return null, and then the notification has no content
        // intent.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent openAppPI = null;
        if (intent != null) {
            intent.setPackage(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Request code 2001 differs from the session activity's 2002, so the two activity
            // PendingIntents are kept as separate entries.
            openAppPI = PendingIntent.getActivity(this, 2001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        PendingIntent prevPI = getBroadcast("music_control_prev");
        PendingIntent playPI = getBroadcast("music_control_toggle");
        PendingIntent nextPI = getBroadcast("music_control_next");
        PendingIntent closePI = getBroadcast("music_control_close");

        Resources res = getResources();
        // 36 dp is converted to pixels, then 40 px is taken off. At density 3.0 that is 108 − 40 =
        // 68 px per side.
        int targetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_SIZE_DP, res.getDisplayMetrics());
        int sizeOffset = -40;
        Icon prevIcon = createScaledIcon(res, R.drawable.up, targetPx + sizeOffset);
        Icon playIcon = createScaledIcon(res, playing ? R.drawable.okpause : R.drawable.okplay, targetPx + sizeOffset);
        Icon nextIcon = createScaledIcon(res, R.drawable.next, targetPx + sizeOffset);
        Icon closeIcon = createScaledIcon(res, R.drawable.power, targetPx + sizeOffset);

        // Indices 0, 1 and 2 are the first three addAction calls below (Prev, Play/Pause, Next),
        // so Close shows only in the expanded layout.
        Notification.MediaStyle ms = new Notification.MediaStyle()
                .setMediaSession(mSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);

        // A null large icon falls back to the launcher icon, so the notification always carries
        // one.
        Bitmap finalIcon = largeIcon;
        if (finalIcon == null) {
            // 如果没传图标，默认兜底使用应用图标
            finalIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        // With setOnlyAlertOnce, repeated notify calls on this ID update without alerting again;
        // setOngoing keeps the notification from being swiped away.
        return builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(finalIcon) // 动态图：link 图标 / 内嵌封面 / music 图标 / 应用图标
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openAppPI)
                .setOngoing(true)
                .setStyle(ms)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(prevIcon, "Prev", prevPI).build())
                .addAction(new Notification.Action.Builder(playIcon, playing ? "Pause" : "Play", playPI).build())
                .addAction(new Notification.Action.Builder(nextIcon, "Next", nextPI).build())
                .addAction(new Notification.Action.Builder(closeIcon, "Close", closePI).build())
                .build();
    }

    /**
     * Reads the title, current, total, isPlaying and path extras. updateMediaSession multiplies
     * current and total by 1000 into millisecond fields, so both are treated as seconds.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE_ACTION.equals(intent.getAction())) {
                String newTitle = intent.getStringExtra("title");
                if (newTitle == null || newTitle.isEmpty()) {
                    newTitle = "未知音乐";
                }

                int current = intent.getIntExtra("current", 0);
                int total = intent.getIntExtra("total", 0);
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                String mediaPath = intent.getStringExtra("path");

                // When both values are 0, the last known pair is reused. For example, after (30,
                // 200), an update with (0, 0) publishes 30 and 200 again.
                if (current > 0 || total > 0) {
                    lastCurrent = current;
                    lastTotal = total;
                } else {
                    current = lastCurrent;
                    total = lastTotal;
                }

                // A null path alone never counts as a change, but a changed title still reloads
                // the icon with that null path, which ends at the music icon.
                boolean metaChanged = false;
                boolean playingChanged = false;

                // 判断音乐是否变化
                if (mediaPath != null && !mediaPath.equals(lastMediaPath)) {
                    metaChanged = true;
                }

                if (!newTitle.equals(lastTitle)) {
                    metaChanged = true;
                }
                if (isPlaying != lastIsPlaying) {
                    playingChanged = true;
                }

                // Progress-only updates reuse the cached bitmap, so embedded art is read from disk
                // only when the path or title changes.
                Bitmap targetBitmap = cachedCoverBitmap;

                // 路径或标题变化时，重新读内嵌封面，重新选图标（内嵌 / link / music）
                if (metaChanged) {
                    targetBitmap = getNotificationLargeIcon(mediaPath);
                    cachedCoverBitmap = targetBitmap;
                    lastMediaPath = mediaPath;
                    lastTitle = newTitle;
                }

                // 更新播放状态
                if (playingChanged) {
                    lastIsPlaying = isPlaying;
                }

                // The session is updated on every broadcast to keep its position current. The
                // notification shows no position, so it is rebuilt only on metadata or play-state
                // changes.
                updateMediaSession(newTitle, current, total, isPlaying, targetBitmap);

                // 有播放/元数据变化时才刷新通知
                if (metaChanged || playingChanged) {
                    showNotification(newTitle, isPlaying ? "正在播放中" : "播放已暂停", isPlaying, targetBitmap);
                }
            }
        }
    };

    private void initMediaSession() {
        mSession = new MediaSession(this, "MusicPlaybackSession");
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.setPackage(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pi = PendingIntent.getActivity(this, 2002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mSession.setSessionActivity(pi);
        }

        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() { handleInternalAction("music_control_toggle"); }

            @Override
            public void onPause() { handleInternalAction("music_control_toggle"); }

            @Override
            public void onSkipToNext() { handleInternalAction("music_control_next"); }

            @Override
            public void onSkipToPrevious() { handleInternalAction("music_control_prev"); }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                Intent seekIntent = new Intent("MUSIC_CONTROL_ACTION");
                seekIntent.putExtra("action", "music_control_seek");
                // The session gives positions in milliseconds, but the seek broadcast carries
                // whole seconds; for example, 95400 ms becomes 95.
                seekIntent.putExtra("position", (int)(pos / 1000));
                seekIntent.setPackage(getPackageName());
                sendBroadcast(seekIntent);
            }
        });

        mSession.setActive(true);
        // The session starts paused at position 0 until the first update sets the real state.
        PlaybackState.Builder pb = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(PlaybackState.STATE_PAUSED, 0, 1.0f);
        mSession.setPlaybackState(pb.build());
    }
    
    /**
     * setPackage limits delivery to this app, and the intent has the same shape as the ones
     * wrapped by getBroadcast.
     */
    private void handleInternalAction(String action) {
        Intent intent = new Intent("MUSIC_CONTROL_ACTION");
        intent.putExtra("action", action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void updateMediaSession(String title, int current, int total, boolean isPlaying, Bitmap art) {
        if (mSession == null) return;

        MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "爱享投屏-音乐播放器")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "");

        // Duration is set only when it is known: a total of 200 s becomes 200000 ms, and a zero
        // total leaves the key out.
        if (total > 0) {
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, (long) total * 1000);
        }

        if (art != null) {
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        }

        mSession.setMetadata(builder.build());

        // The position is converted from seconds to milliseconds, and speed 1.0 lets controllers
        // advance it on their own while playing.
        PlaybackState.Builder pb = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, (long) current * 1000, 1.0f);
        mSession.setPlaybackState(pb.build());
    }

    /**
     * Decodes a drawable and scales it to a targetPx square. A missing resource or any exception
     * during scaling returns null.
     */
    private Icon createScaledIcon(Resources res, int resId, int targetPx) {
        try {
            Bitmap bmp = BitmapFactory.decodeResource(res, resId);
            if (bmp == null) return null;
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, targetPx, targetPx, true);
            return Icon.createWithBitmap(scaled);
        } catch (Exception e) {
            return null;
        }
    }

    private PendingIntent getBroadcast(String action) {
        Intent i = new Intent("MUSIC_CONTROL_ACTION").putExtra("action", action);
        i.setPackage(getPackageName());
        // The request code is action.hashCode(). Extras are ignored when PendingIntents are
        // matched, so each button needs its own code to keep its own action extra.
        return PendingIntent.getBroadcast(this, action.hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on O and later, with sound, lights, vibration and badge
            // turned off, so frequent updates stay quiet.
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_DEFAULT);
            c.setSound(null, null);
            c.enableLights(false);
            c.enableVibration(false);
            c.setShowBadge(false);
            mNotificationManager.createNotificationChannel(c);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (isRegistered) {
            // Failures while unregistering are ignored, and the flag is cleared either way.
            try { unregisterReceiver(syncReceiver); } catch (Exception e) {}
            isRegistered = false;
        }
        if (mSession != null) {
            mSession.setActive(false);
            mSession.release();
        }
        // The cached state is reset, and instance is cleared last so getInstance returns null
        // after teardown.
        cachedCoverBitmap = null;
        lastMediaPath = "";
        lastTitle = "";
        lastIsPlaying = false;
        lastCurrent = 0;
        lastTotal = 0;
        instance = null;
    }
}
