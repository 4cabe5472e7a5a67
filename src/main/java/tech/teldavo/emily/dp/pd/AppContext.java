/*
 * Application subclass that publishes itself through the static instance set in onCreate and
 * restores a persisted flag about the previous process being killed. It also keeps a weak handle
 * to MainActivity, so the activity can still be collected and getMain may return null.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class AppContext extends MyApp {

    public  static  AppContext instance;

    // 被系统杀进程后，标记是否需要显示提示
    public boolean needShowMemoryKillTip = false;

    // main 持有使用弱引用，防止泄漏
    private WeakReference<MainActivity> mainRef;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        //读取持久化标记
        readKillTipFlag();
    }


    // 读取被杀进程标记
    private void readKillTipFlag() {
        SharedPreferences sp =
                getSharedPreferences("app_runtime_record", Context.MODE_PRIVATE);

        // Defaults to false when the app_runtime_record preferences lack the key.
        needShowMemoryKillTip =
                sp.getBoolean("last_kill_by_itgsa_memory", false);
    }



    /**
     * Replaces any earlier reference; getMain returns null until this is called or after the
     * activity is collected.
     */
    public void setMain(MainActivity activity) {
        mainRef = new WeakReference<>(activity);
    }

    public MainActivity getMain() {
        return mainRef == null ? null : mainRef.get();
    }
}
