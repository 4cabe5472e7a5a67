/*
 * Keeps a foreground service that mirrors a cast session in a media-style notification and a
 * MediaSession. onCreate creates the channel and the session, posts an idle notification through
 * startForeground, and relays system volume changes as an app-local broadcast. After
 * startAfterCastConnected registers syncReceiver, each UPDATE_ACTION broadcast updates the
 * session's metadata. When the path, type, title or play state changes, it also reloads the cover
 * and reposts the notification. Notification buttons and session callbacks both send actions to
 * CastControlReceiver, while seeks go out as a separate broadcast. The last* fields and the cached
 * cover are shared by the receiver, showNotification and updateMediaSessionMetadata.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;

import java.io.File;

public class CastControlService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * instance is alive.
     */
    private static CastControlService instance;

    public static CastControlService getInstance() {
        return instance;
    }

    public static final String CHANNEL_ID = "cast_control_channel";
    public static final int NOTIFICATION_ID = 0x1001;
    public static final String UPDATE_ACTION = "CAST_NOTIFICATION_UPDATE";
    /**
     * False until the first showNotification call enters the foreground; after that, each call
     * only replaces the notification posted under NOTIFICATION_ID.
     */
    private boolean isForegroundStarted = false;
    private NotificationManager mNotificationManager;
    private MediaSession mSession;
    // 拖动进度期间为 true，暂不更新媒体会话
    private boolean isSeeking = false;
    /**
     * The size of the control button icons, scaled to pixels in buildMediaNotification.
     */
    private static final int ICON_SIZE_DP = 36;

    // 记录是否已注册，防止重复注册
    private boolean isRegistered = false;

    // ===================== 🖼️ 封面缓存 =====================
    private Bitmap cachedCoverBitmap = null;
    /**
     * These hold the values from the last update that reloaded the cover, and syncReceiver
     * compares against them. lastMediaPath and lastMediaType also drive isLiveStream for the
     * notification text and the session duration.
     */
    private String lastTitle = "";
    private boolean lastIsPlaying = false;
    private String lastMediaPath = "";
    private int lastMediaType = -1;
    private static final long MIN_UPDATE_INTERVAL = 300;
    private long lastUpdateTime = 0;

    /**
     * Forwards the volume stream value as CAST_VOLUME_CHANGE, limited to this package; a missing
     * extra is sent as 0.
     */
    private BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int volumeValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);

            Intent updateUI = new Intent("CAST_VOLUME_CHANGE");
            updateUI.putExtra("volume", volumeValue);
            updateUI.setPackage(getPackageName());
            sendBroadcast(updateUI);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    // =====================================================
    //  获取音乐封面
    // =====================================================
    private Bitmap getMusicAlbumArt(String path) {
        // A path starting with "http" has no local file to read, so it yields no embedded art.
        if (path == null || path.startsWith("http")) {
            return null;
        }

        // 检查文件是否存在，防止 FileNotFoundException
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap result = null;
        byte[] art = null;

        // The early return inside the try still runs the finally block, so the retriever is
        // released on every path.
        try {
            retriever.setDataSource(path);
            art = retriever.getEmbeddedPicture();
            if (art == null) {
                return null;
            }

            // 解码为Bitmap
            result = BitmapFactory.decodeByteArray(art, 0, art.length);

        } catch (Exception e) {
            // Any read or decode failure leaves result null, which getNotificationLargeIcon
            // replaces with the default music cover.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // 忽略释放异常，不影响流程
            }
        }

        return result;
    }

    // =====================================================
    //  获取视频第一帧作为封面
    // =====================================================
    private Bitmap getVideoFirstFrame(String path) {
        if (path == null || path.startsWith("http")) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;

        try {
            retriever.setDataSource(path);
            // 获取第一帧（时间单位为微秒）
            frame = retriever.getFrameAtTime(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // 忽略释放异常，不影响流程
            }
        }

        return frame;
    }

    // =====================================================
    //  根据路径和媒体类型获取通知栏大图标
    // =====================================================
    private Bitmap getNotificationLargeIcon(String path, int mediaType) {
        // 优先检查是否为链接
        if (path != null && (path.startsWith("http") || path.endsWith(".m3u8"))) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.link);
        }

        // Type 0 is audio, 1 video and 2 image; anything else gets the launcher icon, including 9,
        // which syncReceiver uses when the extra is missing.
        switch (mediaType) {
            case 0: // 音乐（识别专辑封面）
                Bitmap artBitmap = getMusicAlbumArt(path);
                // 如果读不到封面，返回默认封面
                if (artBitmap == null) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.music);
                } else {
                    return artBitmap;
                }
            case 1: // 视频（识别视频第一帧封面）
                Bitmap videoFrame = getVideoFirstFrame(path);
                if (videoFrame == null) {
                    return BitmapFactory.decodeResource(getResources(), R.drawable.video);
                } else {
                    return videoFrame;
                }
            case 2: // 图片（识别图片封面）
                if (path != null && new File(path).exists()) {
                    return BitmapFactory.decodeFile(path);
                } else {
                    // Unlike the other branches, a missing image gives null;
                    // buildMediaNotification then falls back to the launcher icon, but the session
                    // metadata gets no art.
                    return null;
                }
            default: // 其他（默认应用图标）
                return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ the channel must exist before the first notification is built, and mSession
        // must exist before buildMediaNotification reads its token, so both come before
        // showEmptyNotification.
        createChannel();
        initMediaSession();

        // ⭐ 1. 立即显示“占位通知”并进入前台
        showEmptyNotification();

        // ⭐ 2. 注册音量变化监听
        IntentFilter volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        // Unlike syncReceiver, this one is registered without an export flag on every API level.
        registerReceiver(volumeChangeReceiver, volumeFilter);
    }

    // -----------------------------------------------------------------
    // 显示默认的空闲通知（默认应用图标）
    // -----------------------------------------------------------------
    public void showEmptyNotification() {
        // 清空缓存
        cachedCoverBitmap = null;
        // Resetting the path to empty and the type to -1 makes isLiveStream return false. It also
        // means the next sync update with any non-null path reloads the cover.
        lastMediaPath = "";
        lastMediaType = -1;
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        showNotification("爱享投屏", "投屏服务已就绪，请选择文件投屏", false, icon);
    }

    // -----------------------------------------------------------------
    //  显示或更新通知（封面由调用方传入）
    // -----------------------------------------------------------------
    private void showNotification(String title, String text, boolean isPlaying, Bitmap largeIcon) {
        // The shown text is worked out again here: the idle title wins, then live detection from
        // the last recorded path and type, then the play state.
        boolean isLive = isLiveStream(lastMediaPath, lastMediaType);
        String notificationText;
        if (title.equals("爱享投屏")) {
            notificationText = "投屏服务已就绪，请选择文件投屏";
        } else if (isLive) {
            notificationText = "正在直播"; // 直播文本
        } else {
            notificationText = isPlaying ? "正在投屏中" : "投屏已暂停";
        }

        Notification notification = buildMediaNotification(
                title,
                notificationText,
                isPlaying,
                largeIcon
        );

        // startForeground is needed once after the service starts; later, notify with the same ID
        // updates the existing notification in place.
        if (!isForegroundStarted) {
            startForeground(NOTIFICATION_ID, notification);
            isForegroundStarted = true;
        } else {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    // =====================================================
    //  通知栏构建（封面由外部传入）
    // =====================================================
    private Notification buildMediaNotification(String title, String text, boolean isPlaying, Bitmap largeIcon) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = null;
        if (intent != null) {
            // The launcher intent has its package cleared, and its flags bring the app's existing
            // task forward instead of stacking a new one.
            intent.setPackage(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Request code 1001 keeps this PendingIntent apart from the session activity one,
            // which uses 1002. Without a launch intent, contentIntent stays null and tapping does
            // nothing.
            contentIntent = PendingIntent.getActivity(this, 1001, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // =====================================================
        //  控制按钮的 PendingIntent
        // =====================================================
        PendingIntent prevPi = getBroadcast("cast_control_prev");
        // getBroadcast uses the action's hashCode as the request code, so the four button intents
        // do not replace one another.
        PendingIntent togglePi = getBroadcast("cast_control_toggle");
        PendingIntent nextPi = getBroadcast("cast_control_next");
        PendingIntent closePi = getBroadcast("cast_control_close");

        Resources res = getResources();
        // ICON_SIZE_DP in pixels at the screen's density (36 px at 1.0, 108 px at 3.0).
        int sizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, ICON_SIZE_DP, res.getDisplayMetrics());

        Icon icPrev = createScaledIcon(res, R.drawable.up, sizePx);
        Icon icToggle = createScaledIcon(res, isPlaying ? R.drawable.okpause : R.drawable.okplay, sizePx);
        Icon icNext = createScaledIcon(res, R.drawable.next, sizePx);
        Icon icClose = createScaledIcon(res, R.drawable.power, sizePx);

        // Compact view shows actions 0, 1 and 2, which are prev, toggle and next in the addAction
        // order below; close appears only in the expanded view.
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(mSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);

        Bitmap finalIcon = (largeIcon != null) ? largeIcon : BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // The notification is ongoing, so the user cannot swipe it away. setOnlyAlertOnce keeps
        // reposts on the same ID from alerting again.
        return builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(finalIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setStyle(style)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(icPrev, "Prev", prevPi).build())
                .addAction(new Notification.Action.Builder(icToggle, isPlaying ? "Pause" : "Play", togglePi).build())
                .addAction(new Notification.Action.Builder(icNext, "Next", nextPi).build())
                .addAction(new Notification.Action.Builder(icClose, "Close", closePi).build())
                .build();
    }

    // =====================================================
    //  接收投屏状态同步广播，更新媒体会话和通知栏
    // =====================================================
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE_ACTION.equals(intent.getAction())) {
                String title = intent.getStringExtra("title");
                String subtitle = intent.getStringExtra("subtitle");
                int curSec = intent.getIntExtra("current", 0);
                int totalSec = intent.getIntExtra("total", 0);
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                String path = intent.getStringExtra("path");
                // With no media_type extra the type becomes 9, which isLiveStream treats as live.
                int mediaType = intent.getIntExtra("media_type", 9);
                // 增加默认值显示
                title = (title != null && !title.isEmpty()) ? title : "爱享投屏";
                // 判断关键信息是否真正变化
                boolean needReloadCover = false;
                // A null path never triggers a reload by itself. If another field changes, though,
                // the reload runs with the null path and records it as lastMediaPath.
                if (path != null) {
                    needReloadCover = !path.equals(lastMediaPath) || mediaType != lastMediaType;
                }
                needReloadCover = needReloadCover || !title.equals(lastTitle);
                // A play/pause change alone also counts, so each toggle reads the cover from disk
                // again and reposts the notification.
                needReloadCover = needReloadCover || isPlaying != lastIsPlaying;

                // 决定是否读取封面
                Bitmap finalCover = cachedCoverBitmap;
                // For example, lastMediaPath is "" after the idle notification, so an update with
                // "/sdcard/a.mp3" and type 0 reads the album art, caches it and records all four
                // values. A later update with the same values reuses cachedCoverBitmap and only
                // refreshes the session's progress.
                if (needReloadCover) {
                    finalCover = getNotificationLargeIcon(path, mediaType);
                    cachedCoverBitmap = finalCover;

                    lastMediaPath = path;
                    lastMediaType = mediaType;
                    lastTitle = title;
                    lastIsPlaying = isPlaying;
                }

                // 拖动中不更新媒体会话

                if (!isSeeking) {
                    // The session gets new progress on every update, but the notification changes
                    // only on a reload. While isSeeking is set, incoming positions are dropped for
                    // up to a second after onSeekTo.
                    updateMediaSessionMetadata(title, curSec, totalSec, isPlaying, finalCover);
                }

                // 关键信息变化时才更新通知栏
                if (needReloadCover) {
                    // 区分默认状态和播放状态的文本
                    String notificationText;
                    if (title.equals("爱享投屏")) {
                        notificationText = "投屏服务已就绪，请选择文件投屏";
                    } else {
                        notificationText = isPlaying ? "正在投屏中" : "投屏已暂停";
                    }
                    showNotification(title, notificationText, isPlaying, finalCover);
                }
            }
        }
    };

    /**
     * Call this on the running instance, for example through getInstance. Repeat calls do nothing
     * until onDestroy clears isRegistered.
     */
    public void startAfterCastConnected() {
        // 避免重复注册
        if (isRegistered) return;

        // 注册接收器逻辑
        IntentFilter filter = new IntentFilter(UPDATE_ACTION);
        // On API 33+, RECEIVER_NOT_EXPORTED limits syncReceiver to broadcasts sent from within
        // this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }
        isRegistered = true;
    }

    /**
     * 判断是否是“直播流”
     * 逻辑：路径含直播特征字符，或 mediaType 为 9（其他），判定为直播
     */
    private boolean isLiveStream(String path, int mediaType) {
        if (path == null) return false;
        // 1. 路径包含直播特征（m3u8直播、直播协议、抖音直播等）
        if (path.contains(".m3u8") || path.contains("live") || path.contains("douyin")) {
            return true;
        }
        // 2. mediaType 为 9（其他）
        if (mediaType == 9) {
            return true;
        }
        return false;
    }

    private void initMediaSession() {
        mSession = new MediaSession(this, "CastControlSession");
        // These flags ask for media button and transport control events to be delivered to the
        // callback below.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (mainActivityIntent != null) {
            mainActivityIntent.setPackage(null);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Tapping the system media controls opens the app's launcher activity, using request
            // code 1002.
            PendingIntent sessionActivity = PendingIntent.getActivity(this, 1002, mainActivityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mSession.setSessionActivity(sessionActivity);
        }
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // Play and pause both send the same toggle action, so the session does not say
                // which one was pressed.
                handleInternalAction("cast_control_toggle");
            }

            @Override
            public void onPause() {
                handleInternalAction("cast_control_toggle");
            }

            @Override
            public void onSkipToNext() {
                handleInternalAction("cast_control_next");
            }

            @Override
            public void onSkipToPrevious() {
                handleInternalAction("cast_control_prev");
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                isSeeking = true;

                // 发送 seek 广播（单位：秒）
                Intent seekIntent = new Intent("CAST_CONTROL_ACTION");
                seekIntent.putExtra("action", "cast_control_seek");
                // The session gives milliseconds and the broadcast carries whole seconds, so pos
                // 65400 becomes 65.
                seekIntent.putExtra("position", (int) (pos / 1000));
                seekIntent.setPackage(getPackageName());
                sendBroadcast(seekIntent);

                // 1 秒后解锁
                new Handler().postDelayed(() -> isSeeking = false, 1000);
            }
        });
        // An initial paused state at position 0, with every action enabled, lets the system show
        // controls before the first sync update.
        mSession.setActive(true);
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).setState(PlaybackState.STATE_PAUSED, 0, 1.0f);
        mSession.setPlaybackState(stateBuilder.build());
    }

    private void handleInternalAction(String action) {
        // This targets the same component as the notification buttons, so session callbacks and
        // button taps reach CastControlReceiver in the same way.
        Intent intent = new Intent(this, CastControlReceiver.class);
        intent.setAction(action);
        intent.setComponent(new ComponentName(this, CastControlReceiver.class));
        sendBroadcast(intent);
    }

    // =====================================================
    //  更新媒体会话的元数据和播放状态
    // =====================================================
    private void updateMediaSessionMetadata(String title, int curSec, int totalSec, boolean isPlaying, Bitmap cover) {
        if (mSession == null) return;

        // 构建元数据
        MediaMetadata.Builder metaData = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, isPlaying ? "爱享投屏-正在投屏中" : "爱享投屏-投屏已停止")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "");
        // 用 isLiveStream 方法判断是否直播，控制时长
        boolean isLive = isLiveStream(lastMediaPath, lastMediaType);
        // A live stream, or a duration of 0 or less, gets -1 as an unknown duration. For example,
        // totalSec 0 for a local file gives -1, while totalSec 245 gives 245000 ms.
        if (isLive || totalSec <= 0) { // 直播 / 非直播但时长异常，都视为“未知时长”
            // 未知时长：用 -1 告诉系统“不知道总时长”
            metaData.putLong(MediaMetadata.METADATA_KEY_DURATION, -1L);
        } else { // 非直播且有效时长：正常传时长
            // The 1000L operand makes the multiplication use long, so large second counts cannot
            // overflow int.
            metaData.putLong(MediaMetadata.METADATA_KEY_DURATION, totalSec * 1000L);
        }
        if (cover != null) {
            metaData.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover);
        }
        mSession.setMetadata(metaData.build());

        // 2. 构建播放状态（直播时 position 固定为 0）
        PlaybackState.Builder ps = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS);

        // Live streams always report position 0; otherwise curSec is turned into milliseconds, so
        // 30 seconds becomes 30000.
        if (isLive) {
            // 直播逻辑：position=0
            ps.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1.0f);
        } else {
            // 非直播逻辑：用真实进度
            ps.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, curSec * 1000L, 1.0f);
        }

        mSession.setPlaybackState(ps.build());
    }

    /**
     * Returns null if decoding fails or throws. The target is square, so a non-square drawable is
     * stretched to targetPx on both sides.
     */
    private Icon createScaledIcon(Resources res, int resId, int targetPx) {
        try {
            Bitmap bm = BitmapFactory.decodeResource(res, resId);
            if (bm == null) return null;
            return Icon.createWithBitmap(Bitmap.createScaledBitmap(bm, targetPx, targetPx, true));
        } catch (Exception e) {
            return null;
        }
    }

    private PendingIntent getBroadcast(String action) {
        Intent intent = new Intent(this, CastControlReceiver.class);
        intent.setAction(action);
        intent.setComponent(new ComponentName(this, CastControlReceiver.class));
        // The intent carries both an explicit component and the package, so only
        // CastControlReceiver in this app receives it.
        intent.setPackage(getPackageName());
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for the same action and request code,
        // updating its contents.
        return PendingIntent.getBroadcast(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance, but with no sound, lights, vibration or badge, so frequent
            // reposts stay silent.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "投屏控制", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setSound(null, null);
            ch.enableLights(false);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            mNotificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // ⭐ 防止重复注销
        if (isRegistered) {
            try {
                // Any exception here is swallowed, so a receiver that is already unregistered
                // cannot break shutdown.
                unregisterReceiver(syncReceiver);
            } catch (Exception ignored) {
            }
            isRegistered = false;
        }
        try {
            // volumeChangeReceiver is registered in onCreate, so it is unregistered whether or not
            // the cast started.
            unregisterReceiver(volumeChangeReceiver);
        } catch (Exception ignored) {
        }

        if (mSession != null) {
            // The session is deactivated before release so system media controls stop showing it.
            mSession.setActive(false);
            mSession.release();
        }
        // 清空缓存
        cachedCoverBitmap = null;
        lastMediaPath = "";
        lastMediaType = -1;
        lastTitle = "";
        lastIsPlaying = false;

        // Cleared last so getInstance returns null once teardown is done.
        instance = null;
    }
}
