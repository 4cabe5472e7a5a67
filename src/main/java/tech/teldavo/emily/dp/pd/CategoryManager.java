/*
 * Fetches a JSON category table over HTTP, parses it with Gson into CategoryData and serves
 * first-level categories, their sub-categories and screen options to the UI by list position or
 * cid. init either answers at once after a successful load, or queues the listener in
 * pendingCallbacks and starts loadFromRemote. Every exit of the OkHttp callback sets loadState and
 * drains the queue through notifyAllCallbacks. Each listener is then run on the main thread via
 * mainHandler. Until a load succeeds, the getters work on empty lists.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 分类数据管理器（单例）
 */
public class CategoryManager {

    private static final String TAG = "CategoryManager";

    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper so listener callbacks, triggered from OkHttp's worker thread, run
     * on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Default table location, used only when the system property wall.table is not set.
     */
    private static final String REMOTE_URL = "https://api.example/api/table.json";

    private static CategoryManager instance;

    // ======================
    // 数据模型
    // ======================

    private CategoryData categoryData;
    /**
     * Start as empty lists so the getters return empty results before any load instead of null.
     */
    private List<FirstCategory> categories = new ArrayList<>();
    private List<ScreenOption> screens = new ArrayList<>();

    // ======================
    // 状态管理
    // ======================

    public enum LoadState {
        IDLE,
        LOADING,
        SUCCESS,
        FAILED
    }

    /**
     * Volatile because the OkHttp callback thread writes it while init, isLoaded and getLoadState
     * read it from other threads.
     */
    private volatile LoadState loadState = LoadState.IDLE;
    /**
     * Listeners waiting for the running load; guarded by locking on the list itself and emptied
     * each time a load ends.
     */
    private final List<OnCategoryLoadedListener> pendingCallbacks =
            new ArrayList<>();

    public interface OnCategoryLoadedListener {
        void onCategoryLoaded(boolean success);
    }

    private CategoryManager() {}

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static CategoryManager getInstance() {
        if (instance == null) {
            synchronized (CategoryManager.class) {
                if (instance == null) {
                    instance = new CategoryManager();
                }
            }
        }
        return instance;
    }

    // ======================
    // 初始化
    // ======================

    public void init(Context context) {
        init(context, null);
    }

    public void init(Context context, OnCategoryLoadedListener listener) {

        if (loadState == LoadState.SUCCESS && categoryData != null) {
            Log.d(TAG, "CategoryManager 已加载，直接回调");
            notifyCallback(listener, true);
            return;
        }

        if (loadState == LoadState.LOADING) {
            Log.d(TAG, "CategoryManager 正在加载，挂起回调");
            if (listener != null) {
                synchronized (pendingCallbacks) {
                    pendingCallbacks.add(listener);
                }
            }
            // The load may have ended and emptied the queue since the check above.
            if (loadState != LoadState.LOADING) notifyAllCallbacks(loadState == LoadState.SUCCESS);
            return;
        }

        // Reached in IDLE or FAILED state, so calling init again after a failure sends a fresh
        // request.
        if (listener != null) {
            synchronized (pendingCallbacks) {
                pendingCallbacks.add(listener);
            }
        }

        // The listener is queued before the request starts, so even a very fast response finds it
        // in the queue.
        loadFromRemote();
    }

    // ======================
    // 远程加载
    // ======================

    private void loadFromRemote() {

        // Set before enqueueing so a later init sees LOADING and only queues its listener instead
        // of sending a second request.
        loadState = LoadState.LOADING;

        Request request = new Request.Builder()
                .url(System.getProperty("wall.table", REMOTE_URL))
                .get()
                .build();

        // enqueue returns at once and runs the call on an OkHttp worker thread; both callbacks
        // below end every path by setting loadState and notifying, so each queued listener gets
        // one answer per load.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "远程配置请求失败: " + e.getMessage());
                loadState = LoadState.FAILED;
                notifyAllCallbacks(false);
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    if (response.body() == null) {
                        Log.e(TAG, "远程配置返回体为空");
                        loadState = LoadState.FAILED;
                        notifyAllCallbacks(false);
                        return;
                    }

                    // Reads the whole body into memory; an IOException here is caught below and
                    // reported as a failure.
                    String json = response.body().string();

                    if (TextUtils.isEmpty(json)) {
                        Log.e(TAG, "远程配置内容为空");
                        loadState = LoadState.FAILED;
                        notifyAllCallbacks(false);
                        return;
                    }

                    // Malformed JSON throws and lands in the catch; a result that is null or has
                    // no categories is treated as failure, so SUCCESS means at least one
                    // first-level category exists.
                    Gson gson = new Gson();
                    CategoryData data =
                            gson.fromJson(json, CategoryData.class);

                    if (data == null ||
                            data.getCategories() == null ||
                            data.getCategories().isEmpty()) {

                        Log.e(TAG, "远程配置解析失败或分类为空");
                        loadState = LoadState.FAILED;
                        notifyAllCallbacks(false);
                        return;
                    }

                    // The lists are swapped in before SUCCESS is written, so a reader that sees
                    // SUCCESS through the volatile field finds them already in place.
                    applyCategoryData(data);

                    loadState = LoadState.SUCCESS;

                    Log.d(TAG, "远程配置加载成功, 一级分类数="
                            + categories.size());

                    notifyAllCallbacks(true);

                } catch (Exception e) {
                    Log.e(TAG, "远程配置解析异常: " + e.getMessage(), e);
                    loadState = LoadState.FAILED;
                    notifyAllCallbacks(false);
                }
            }
        });
    }

    // ======================
    // 数据应用
    // ======================

    private synchronized void applyCategoryData(CategoryData data) {

        if (data == null) return;

        this.categoryData = data;

        this.categories =
                data.getCategories() != null
                        ? data.getCategories()
                        : new ArrayList<>();

        // Screens may be missing from the JSON; an empty list keeps getScreens and getScreenValue
        // free of null checks.
        this.screens =
                data.getScreens() != null
                        ? data.getScreens()
                        : new ArrayList<>();
    }

    // ======================
    // 回调处理
    // ======================

    private void notifyAllCallbacks(boolean success) {

        List<OnCategoryLoadedListener> list;

        synchronized (pendingCallbacks) {
            // Snapshot and clear under the lock, then call out without it. A listener that init
            // queues after the snapshot is delivered by init itself.
            list = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }

        // Each call only posts to the main looper, so listeners run after this method returns, in
        // queue order.
        for (OnCategoryLoadedListener listener : list) {
            notifyCallback(listener, success);
        }
    }

    private void notifyCallback(
            OnCategoryLoadedListener listener,
            boolean success) {

        // init(context) passes a null listener, which is skipped here.
        if (listener == null) return;

        // Posting even when already on the main thread makes the callback always arrive after init
        // has returned.
        mainHandler.post(() ->
                listener.onCategoryLoaded(success)
        );
    }

    // ======================
    // 状态判断
    // ======================

    public boolean isLoaded() {
        return loadState == LoadState.SUCCESS
                && categoryData != null;
    }

    public LoadState getLoadState() {
        return loadState;
    }

    // ======================
    // 数据获取
    // ======================

    public List<FirstCategory> getCategories() {
        return categories != null
                ? categories
                : new ArrayList<>();
    }

    public List<ScreenOption> getScreens() {
        return screens != null
                ? screens
                : new ArrayList<>();
    }

    /**
     * Out-of-range positions give null; with three categories, both 3 and -1 return null.
     */
    public FirstCategory getCategoryByPosition(int position) {
        List<FirstCategory> list = getCategories();
        if (position >= 0 && position < list.size()) {
            return list.get(position);
        }
        return null;
    }

    /**
     * Returns -1 when the position has no category.
     */
    public int getCidByPosition(int position) {
        FirstCategory category =
                getCategoryByPosition(position);
        return category != null
                ? category.getCid()
                : -1;
    }

    /**
     * Linear search returning the first match, so with duplicate cids the lowest index wins; -1
     * when no category has this cid.
     */
    public int getPositionByCid(int cid) {

        List<FirstCategory> list = getCategories();

        for (int i = 0; i < list.size(); i++) {

            FirstCategory item = list.get(i);

            if (item != null && item.getCid() == cid) {
                return i;
            }
        }
        return -1;
    }

    // =======================
    // 二级分类
    // =======================

    public List<SecondCategory> getSubCategories(int position) {

        FirstCategory category =
                getCategoryByPosition(position);

        if (category != null
                && category.getSubCategories() != null) {

            return category.getSubCategories();
        }

        return new ArrayList<>();
    }

    public boolean hasSubCategories(int position) {

        FirstCategory category =
                getCategoryByPosition(position);

        return category != null
                && category.hasSubCategories();
    }

    // =======================
    // UI 数据
    // =======================

    public List<String> getCategoryNames() {

        // Entries with a null category or name are skipped, so indexes here can drift from
        // category positions: if category 1 has no name, names[1] holds category 2's name.
        List<String> names = new ArrayList<>();

        for (FirstCategory category :
                getCategories()) {

            if (category != null
                    && category.getName() != null) {

                names.add(category.getName());
            }
        }

        return names;
    }

    public List<String> getSubCategoryNames(int position) {

        List<String> names = new ArrayList<>();

        for (SecondCategory item :
                getSubCategories(position)) {

            if (item != null
                    && item.getName() != null) {

                names.add(item.getName());
            }
        }

        return names;
    }

    public List<String> getScreenNames() {

        List<String> names = new ArrayList<>();

        for (ScreenOption screen :
                getScreens()) {

            if (screen != null
                    && screen.getName() != null) {

                names.add(screen.getName());
            }
        }

        return names;
    }

    /**
     * Returns 0 for an out-of-range position or a null entry.
     */
    public int getScreenValue(int position) {

        List<ScreenOption> list = getScreens();

        if (position >= 0
                && position < list.size()) {

            ScreenOption s =
                    list.get(position);

            if (s != null) {
                return s.getValue();
            }
        }

        return 0;
    }

    /**
     * Returns -1 when either the first-level position or the sub-position is out of range, or the
     * entry is null.
     */
    public int getSubCid(int position,
                         int subPosition) {

        List<SecondCategory> list =
                getSubCategories(position);

        if (subPosition >= 0
                && subPosition < list.size()) {

            SecondCategory sub =
                    list.get(subPosition);

            if (sub != null) {
                return sub.getSubCid();
            }
        }

        return -1;
    }
}
