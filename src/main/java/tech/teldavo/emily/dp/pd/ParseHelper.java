/*
 * Pulls a link out of shared text, classifies it by substrings in its host and path, and fetches
 * its details as JSON from a parsing web API. The static methods share no state. The getters take
 * a JSONObject such as the one parseLinkSync returns and return "", an empty list or a fallback
 * title when fields are missing.
 */
package tech.teldavo.emily.dp.pd;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseHelper {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_ALBUM = 2;

    private static final String PARSE_API = "https://api.douyin.wtf/api?url=";

    public static String extractUrl(String content) {
        if (TextUtils.isEmpty(content)) return "";
        Pattern p = Pattern.compile("(https?://[^\\s]+)");
        Matcher m = p.matcher(content);
        return m.find() ? m.group(1) : content;
    }

    /**
     * url must not be null. The substring checks run in order, so the first matching host group
     * decides, and unknown hosts count as video. The bare "ks" check skips the third group's
     * links, whose codes and paths can hold those letters.
     */
    public static int checkMediaType(String url) {
        // In the first group, "photo" or "modal_id" anywhere in the string selects TYPE_ALBUM;
        // TYPE_NONE is never returned here.
        if (url.contains("douyin.com") || url.contains("iesdouyin")) {
            return (url.contains("photo") || url.contains("modal_id"))
                    ? TYPE_ALBUM : TYPE_VIDEO;
        }
        if (url.contains("kuaishou.com") || (url.contains("ks")
                && !url.contains("xiaohongshu.com") && !url.contains("xhslink"))) {
            return url.contains("album") ? TYPE_ALBUM : TYPE_VIDEO;
        }
        if (url.contains("xiaohongshu.com") || url.contains("xhslink")) {
            // For example, a third-group link containing "note" but not "video" is an album, while
            // one containing both is a video.
            return (url.contains("note") && !url.contains("video"))
                    ? TYPE_ALBUM : TYPE_VIDEO;
        }
        return TYPE_VIDEO;
    }

    // ====================== 同步解析链接，直接返回JSON，需在后台线程调用 ======================
    public static JSONObject parseLinkSync(String url) {
        InputStream is;
        BufferedReader reader = null;
        try {
            // A parse.api system property, when set, replaces the base URL. The link is
            // URL-encoded as UTF-8 and appended, and a null url is sent as the text "null".
            String api = System.getProperty("parse.api", PARSE_API) + URLEncoder.encode(String.valueOf(url), "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(api).openConnection();
            conn.setRequestMethod("GET");
            // Connecting and each read have separate 8-second limits. This is blocking network
            // I/O, so on the main thread Android throws, and the catch turns that into null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoInput(true);
            is = conn.getInputStream();
            // Reaching this line means the server answered with a status below 400; getInputStream
            // throws for error codes, which also ends in null.
            StringBuilder sb = new StringBuilder();
            // Lines are joined with no separator, so line breaks are dropped; JSON does not need
            // them between tokens.
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            // A body that is not a JSON object throws JSONException, which the catch turns into
            // null.
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // 关闭资源
            if (reader != null) {
                try {
                    // Closing the reader also closes the stream it wraps.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getNoWaterVideoUrl(JSONObject root) {
        try {
            // nwm_video_url takes priority over video_url when both exist; with neither, "" is
            // returned.
            if (root.has("nwm_video_url"))
                return root.getString("nwm_video_url");
            if (root.has("video_url"))
                return root.getString("video_url");
        } catch (JSONException e) { e.printStackTrace(); }
        return "";
    }

    public static List<String> getAlbumImageList(JSONObject root) {
        List<String> list = new ArrayList<>();
        try {
            if (root.has("image_list")) {
                JSONArray arr = root.getJSONArray("image_list");
                // The catch sits outside the loop, so an element getString cannot read, such as a
                // JSON null, ends the loop and returns the elements read before it.
                for (int i = 0; i < arr.length(); i++)
                    list.add(arr.getString(i));
            }
        } catch (JSONException e) { e.printStackTrace(); }
        return list;
    }

    public static String getWorkTitle(JSONObject root) {
        try {
            // optString returns the fallback title when the key is absent.
            return root.optString("title", "未知作品");
        } catch (Exception e) { return "未知作品"; }
    }
}
