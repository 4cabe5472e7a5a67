/*
 * Sets up process-wide behavior at startup: a crash handler that appends a report to crash.txt and
 * then passes the exception on, and memory handling for both the framework's
 * onTrimMemory/onLowMemory callbacks and the ITGSA TRIM and KILL broadcasts. Both memory paths go
 * through trimMemoryByLevel, so each broadcast maps to a fixed trim level and is then handled like
 * a system callback. A KILL broadcast also sets a flag in the app_runtime_record preferences. It
 * then schedules a main-thread task that clears the flag if the process is still alive 1.5 seconds
 * later.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyApp extends Application implements ComponentCallbacks2 {

    // ITGSA系统内存管控广播Action
    private static final String ACTION_ITGSA_TRIM = "itgsa.intent.action.TRIM";
    private static final String ACTION_ITGSA_KILL = "itgsa.intent.action.KILL";

    private final String TAG = "ITGSA_FairMemory";
    private MemoryReceiver memoryReceiver;
    private Handler mKillCheckHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // 安装全局异常捕获（Crash记录到文件）
        installCrashHandler();
        // Created before the receiver is registered because a KILL broadcast uses it in
        // saveStateBeforeKill. It is bound to the main looper, so the delayed flag reset runs on
        // the main thread.
        mKillCheckHandler = new Handler(Looper.getMainLooper());
        // 注册ITGSA内存管控广播
        registerITGSABroadcast();
    }

    // ====================== 全局异常捕获，写入文件 ======================
    private void installCrashHandler() {
        // The earlier default handler is captured before being replaced. The report is written
        // first, and then the earlier handler runs with the same thread and throwable, so the
        // crash still ends the way it did before.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // Any failure while writing the report is swallowed so that the earlier handler or
                // the process kill below is still reached.
                writeCrashLog(thread, throwable);
            } catch (Throwable ignored) {}

            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                // With no earlier handler, the process is ended here so it does not keep running
                // after an uncaught exception.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
    }

    private void writeCrashLog(Thread thread, Throwable ex) {
        try {
            // App-specific external storage is tried first, then the internal files directory. If
            // both are null, the report is dropped and nothing is written.
            File dir = getExternalFilesDir(null);
            if (dir == null) dir = getFilesDir();
            if (dir == null) return;

            File crashFile = new File(dir, "crash.txt");
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            printWriter.flush();

            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            StringBuilder info = new StringBuilder();
            info.append("\n\n========== CRASH ==========\n");
            info.append("Time    : ").append(fmt.format(new Date())).append("\n");
            info.append("Thread  : ").append(thread != null ? thread.getName() : "unknown").append("\n");
            info.append("Model   : ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            info.append("Brand   : ").append(Build.BRAND).append("\n");
            info.append("Device  : ").append(Build.DEVICE).append("\n");
            info.append("Android : ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
            info.append("AppVer  : ").append(getAppVersionName()).append("\n");
            info.append("----------------------------------------\n");
            info.append(writer.toString());
            info.append("==========================================\n");

            // Opened in append mode, so each crash adds a new block after a blank-line separator,
            // and the file grows across runs.
            FileWriter fw = new FileWriter(crashFile, true);
            fw.write(info.toString());
            fw.flush();
            fw.close();

            // The same text also goes to logcat at error level, but only after the file write
            // succeeds; a throw above skips it.
            Log.e(TAG, "=== APP CRASH ===\n" + info);
        } catch (Throwable ignored) {}
    }

    private String getAppVersionName() {
        try {
            // Any failure, such as a package lookup error, yields the text "unknown" instead of
            // breaking the report.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    // ====================== ITGSA广播注册 ======================
    private void registerITGSABroadcast() {
        memoryReceiver = new MemoryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ITGSA_TRIM);
        filter.addAction(ACTION_ITGSA_KILL);

        // On API 26 and later the flags overload is used with RECEIVER_EXPORTED so that broadcasts
        // from other processes, including the system, reach the receiver. Older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 带flags注册，广播来自系统，需导出
            registerReceiver(memoryReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(memoryReceiver, filter);
        }
    }

    // ====================== 监听系统下发的内存压力 ======================
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Framework callbacks and the broadcast receiver share trimMemoryByLevel, so the
        // level-to-action mapping exists in only one place.
        trimMemoryByLevel(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Treated like the highest trim level: the Glide memory cache is cleared and collection is
        // requested.
        releaseAllHeavyResource();
    }

    /**
     * 按系统内存压力等级分级修剪内存
     */
    private void trimMemoryByLevel(int level) {
        Log.d(TAG, "【ITGSA内存管控】触发分级修剪，当前压力等级值：" + level);
        // Thresholds are checked from highest to lowest, so a level takes only the first branch it
        // reaches. For example, 80 (COMPLETE) clears Glide and requests GC, 60 (MODERATE) has
        // Glide trim at that level, 40 (BACKGROUND) clears Glide's memory cache, and lower levels
        // such as UI_HIDDEN (20) only log.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            // 最高压力：全量释放重量级资源
            Log.d(TAG, "【ITGSA内存管控】最高等级COMPLETE，执行全量重量级资源释放");
            releaseAllHeavyResource();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            // 中度压力：修剪Glide内存缓存
            Log.d(TAG, "【ITGSA内存管控】中度压力MODERATE，智能修剪Glide闲置图片内存缓存");
            Glide.get(getApplicationContext()).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            // 后台驻留等级：清空Glide全部内存缓存
            Log.d(TAG, "【ITGSA内存管控】后台驻留等级BACKGROUND，清空Glide全部内存缓存");
            Glide.get(getApplicationContext()).clearMemory();
        }
    }

    /**
     * 释放图片全部内存缓存并手动触发GC
     */
    private void releaseAllHeavyResource() {
        // Glide requires clearMemory to run on the main thread; the framework callbacks and this
        // receiver both run there.
        Glide.get(getApplicationContext()).clearMemory();
        // 手动触发GC
        System.gc();
        // Both calls are only requests, and the runtime decides whether and when to collect or
        // finalize.
        System.runFinalization();
    }

    // ====================== 被查杀前保存状态 ======================
    private void saveStateBeforeKill() {
        // Set to true before the wait. If the process dies before the delayed task runs, true is
        // the value a later start reads from last_kill_by_itgsa_memory.
        SharedPreferences sp = getSharedPreferences("app_runtime_record", Context.MODE_PRIVATE);
        // 预标记本次是被系统KILL清理，重启时可感知内存被回收
        sp.edit().putBoolean("last_kill_by_itgsa_memory", true).apply();

        // 1.5秒后进程仍存活，说明未被真正查杀，撤销标记
        mKillCheckHandler.postDelayed(() -> {
            // Runs only if the process survives 1500 ms. Each KILL broadcast posts another task,
            // and any of them resets the flag to false.
            Log.d(TAG, "仅收到ITGSA KILL广播，未被系统真正查杀，撤销被杀标记");
            sp.edit().putBoolean("last_kill_by_itgsa_memory", false).apply();
        }, 1500);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Pending delayed resets are dropped so none fires afterwards. Nulling the receiver after
        // unregistering makes a repeated call skip unregisterReceiver.
        if (mKillCheckHandler != null) {
            mKillCheckHandler.removeCallbacksAndMessages(null);
        }
        if (memoryReceiver != null) {
            unregisterReceiver(memoryReceiver);
            memoryReceiver = null;
        }
    }

    /**
     * ITGSA公平内存广播接收器，接收系统内存管控指令
     */
    private class MemoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A TRIM broadcast runs the MODERATE branch. A KILL broadcast writes the flag first
            // and then runs the COMPLETE release.
            String action = intent.getAction();
            if (ACTION_ITGSA_TRIM.equals(action)) {
                Log.w(TAG, "【ITGSA公平内存】系统下发TRIM，主动修剪内存");
                trimMemoryByLevel(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            } else if (ACTION_ITGSA_KILL.equals(action)) {
                Log.e(TAG, "【ITGSA公平内存】系统下发KILL，即将被LMK查杀，紧急释放+保存状态");
                saveStateBeforeKill();
                trimMemoryByLevel(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            }
        }
    }
}
