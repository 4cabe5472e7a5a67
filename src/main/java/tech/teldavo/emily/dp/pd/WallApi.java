/*
 * Fetches a wallpaper list over HTTP and hands it to a caller-supplied listener. loadWallList
 * first refuses to send anything when isNetworkIntercepted reports a tun/tap/ppp interface or a
 * JVM-level HTTP proxy; it then reports failure at once and shows a toast. Otherwise it builds the
 * query URL from the positive filter values and enqueues one asynchronous OkHttp GET. The body is
 * parsed with Gson into WallResponse, and onSuccess fires only when its code field is 200.
 * Callbacks on the network path arrive on OkHttp's worker thread, not on the caller's thread.
 */
package tech.teldavo.emily.dp.pd;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.kwad.sdk.o;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WallApi {

    /**
     * Default endpoint. The wall.api system property replaces it whole when set. Filters are
     * appended with '&', so any replacement must already carry a query string.
     */
    private static final String BASE_API =
            "https://media.example/api/index.php?act=list&token=YOUR_API_TOKEN";

    /**
     * One client shared by every call, so its connection pool and dispatcher are reused across
     * loads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** VPN 检测 */
    private static boolean isVpnActive() {
        // Returns true on the first interface that is up, is not loopback and has a name starting
        // with tun, tap or ppp. If the interface list cannot be read, the exception is printed and
        // the check reports no VPN.
        try {
            Enumeration<NetworkInterface> networks =
                    NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface ni = networks.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    String name = ni.getName();
                    if (name != null &&
                            (name.startsWith("tun") ||
                                    name.startsWith("tap") ||
                                    name.startsWith("ppp"))) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** WiFi 代理检测 */
    private static boolean isWifiProxy() {
        // Only the JVM proxy properties are read, and a proxy counts only when both host and port
        // are non-empty.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        return !TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort);
    }

    /** 网络拦截判断 */
    private static boolean isNetworkIntercepted() {
        // Either check alone blocks the request; when the VPN check matches, the proxy check is
        // not run.
        return isVpnActive() || isWifiProxy();
    }

    /** 加载列表 */
    public static void loadWallList(int cid, int subCid, int screen, OnWallResultListener listener) {
        // 检测网络环境（VPN 或代理时不请求）
        if (isNetworkIntercepted()) {
            // This failure is reported synchronously on the caller's thread before returning,
            // while every other outcome arrives later from OkHttp. The toast is shown only when a
            // listener was given.
            if (listener != null) {
                listener.onFailed(new Exception("网络环境异常，请关闭VPN或代理后重试"));
                Toast.makeText(o.getContext(),"网络异常，请检查网络状态", Toast.LENGTH_LONG).show();
            }

            return;
        }

        StringBuilder url = new StringBuilder(System.getProperty("wall.api", BASE_API));
        // Each filter is added only when positive, so 0 means not set. For example, cid=3,
        // subCid=6, screen=2 appends &cid=3&screen=2, because a subCid of 6 is left off just like
        // 0.
        if (cid > 0) {
            url.append("&cid=").append(cid);
        }
        if (subCid > 0 && subCid != 6) {
            url.append("&subcid=").append(subCid);
        }
        if (screen > 0) {
            url.append("&screen=").append(screen);
        }
        String finalUrl = url.toString();
        // 日志中隐藏 token
        Log.d("WallApi", "请求URL: " + finalUrl.replaceAll("token=[^&]*", "token=***"));

        Request request = new Request.Builder()
                .url(finalUrl)
                .get()
                .build();
        // enqueue returns at once. onFailure covers transport errors; onResponse is reached for
        // any HTTP status, including error statuses.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) listener.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    if (listener != null) listener.onFailed(new Exception("返回数据为空"));
                    return;
                }
                // string() reads the whole body into memory and closes it, so it can be read only
                // once per response.
                String json = response.body().string();
                Log.d("WallApi", "返回数据长度: " + json.length());

                Gson gson = new Gson();
                WallResponse wallResponse;
                try {
                    wallResponse = gson.fromJson(json, WallResponse.class);
                } catch (JsonParseException e) {
                    // A body that is not JSON, such as an HTML error page.
                    if (listener != null) listener.onFailed(e);
                    return;
                }

                // Success depends on the code field in the JSON body, not on the HTTP status. An
                // empty body parses to null.
                if (wallResponse != null && wallResponse.getCode() == 200) {
                    // getData may still be null or empty here, and the listener receives it
                    // unchanged.
                    List<Wallpaper> list = wallResponse.getData();
                    if (listener != null) listener.onSuccess(list);
                } else {
                    if (listener != null) listener.onFailed(new Exception("接口返回错误"));
                }
            }

        });
    }

    /**
     * Convenience overloads pass 0 for the omitted filters, which loadWallList treats as not set.
     */
    public static void loadWallList(int cid, int subCid, OnWallResultListener listener) {
        loadWallList(cid, subCid, 0, listener);
    }

    public static void loadWallList(OnWallResultListener listener) {
        loadWallList(0, 0, 0, listener);
    }
    /**
     * onFailed receives an IOException from the transport, a JsonParseException from parsing, or a
     * plain Exception with a message for a blocked network, an empty body or a non-200 code.
     */
    public interface OnWallResultListener {
        void onSuccess(List<Wallpaper> list);
        void onFailed(Exception e);
    }
}
