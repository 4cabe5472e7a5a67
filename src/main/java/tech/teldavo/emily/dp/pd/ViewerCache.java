/*
 * Holds one image list and one video list in static fields, each with its own Mode, parallel lists
 * and current index. Each setter replaces the whole set for its kind. The local setters build the
 * parallel lists from Media entries, while the network setters keep the caller's lists as they
 * are. Nothing here is synchronized, so readers and writers share the same static references
 * directly.
 */
package tech.teldavo.emily.dp.pd;

import java.util.ArrayList;
import java.util.List;

public class ViewerCache {

    // 分开管理图片、视频模式
    public enum Mode { NONE, LOCAL, NETWORK }
    public static Mode imageMode = Mode.NONE;
    public static Mode videoMode = Mode.NONE;

    // ================= 图片数据 =================
    public static ArrayList<String> thumbUrls = new ArrayList<>();
    public static ArrayList<String> originalUrls = new ArrayList<>();
    public static ArrayList<String> imageTitles = new ArrayList<>();
    /**
     * Positions in the source list; local mode fills them as 0, 1, 2 and so on.
     */
    public static ArrayList<Integer> imageOriginalIndex = new ArrayList<>();
    /**
     * Filled with one 0 per image in local mode; the network setter leaves this list empty.
     */
    public static ArrayList<Integer> imageWallpaperIds = new ArrayList<>();

    // ================= 视频数据 =================
    public static ArrayList<String> videoUrls = new ArrayList<>();
    public static ArrayList<String> originalVideoUrls = new ArrayList<>();
    public static ArrayList<String> videoTitles = new ArrayList<>();
    public static ArrayList<Integer> videoOriginalIndex = new ArrayList<>();
    public static ArrayList<Integer> videoWallpaperIds = new ArrayList<>();

    // 本地资源
    public static List<LocalMediaActivity.Media> imageMediaList = new ArrayList<>();
    public static List<LocalMediaActivity.Media> videoMediaList = new ArrayList<>();

    // 独立索引
    public static int imageCurrentIndex = 0;
    public static int videoCurrentIndex = 0;

    // ================= 设置图片缓存 =================
    public static void setLocalImages(List<LocalMediaActivity.Media> list, int startIndex) {
        clearImageCache();
        imageMode = Mode.LOCAL;
        // The caller's list is kept by reference rather than copied.
        imageMediaList = list != null ? list : new ArrayList<>();
        imageCurrentIndex = startIndex;

        for (int i = 0; i < imageMediaList.size(); i++) {
            LocalMediaActivity.Media m = imageMediaList.get(i);
            thumbUrls.add(m.path);
            originalUrls.add(m.path);
            imageTitles.add(m.name);
            imageOriginalIndex.add(i);
            imageWallpaperIds.add(0);
        }
    }

    /**
     * Adopts the caller's lists by reference, so later changes to them show up here; a null
     * argument becomes an empty list.
     */
    public static void setNetworkImages(ArrayList<String> thumb, ArrayList<String> origin,
                                        ArrayList<String> titles, ArrayList<Integer> indexes, int start) {
        clearImageCache();
        imageMode = Mode.NETWORK;
        thumbUrls = thumb != null ? thumb : new ArrayList<>();
        originalUrls = origin != null ? origin : new ArrayList<>();
        imageTitles = titles != null ? titles : new ArrayList<>();
        imageOriginalIndex = indexes != null ? indexes : new ArrayList<>();
        imageCurrentIndex = start;
    }

    // ================= 设置视频缓存 =================
    public static void setLocalVideos(List<LocalMediaActivity.Media> list, int startIndex) {
        clearVideoCache();
        videoMode = Mode.LOCAL;
        videoMediaList = list != null ? list : new ArrayList<>();
        videoCurrentIndex = startIndex;

        for (int i = 0; i < videoMediaList.size(); i++) {
            LocalMediaActivity.Media m = videoMediaList.get(i);
            videoUrls.add(m.path);
            originalVideoUrls.add(m.path);
            videoTitles.add(m.name);
            videoOriginalIndex.add(i);
            videoWallpaperIds.add(0);
        }
    }

    /**
     * Same as setNetworkImages: the thumb argument fills videoUrls, and videoWallpaperIds stays
     * empty.
     */
    public static void setNetworkVideos(ArrayList<String> thumb, ArrayList<String> origin,
                                        ArrayList<String> titles, ArrayList<Integer> indexes, int start) {
        clearVideoCache();
        videoMode = Mode.NETWORK;
        videoUrls = thumb != null ? thumb : new ArrayList<>();
        originalVideoUrls = origin != null ? origin : new ArrayList<>();
        videoTitles = titles != null ? titles : new ArrayList<>();
        videoOriginalIndex = indexes != null ? indexes : new ArrayList<>();
        videoCurrentIndex = start;
    }

    // ================= 清空 =================
    private static void clearImageCache() {
        thumbUrls = new ArrayList<>();
        originalUrls = new ArrayList<>();
        imageTitles = new ArrayList<>();
        imageOriginalIndex = new ArrayList<>();
        imageWallpaperIds = new ArrayList<>();
        imageMediaList = new ArrayList<>();
    }

    private static void clearVideoCache() {
        videoUrls = new ArrayList<>();
        originalVideoUrls = new ArrayList<>();
        videoTitles = new ArrayList<>();
        videoOriginalIndex = new ArrayList<>();
        videoWallpaperIds = new ArrayList<>();
        videoMediaList = new ArrayList<>();
    }

    /**
     * Unlike the setters, this also resets the mode to NONE and the index to 0.
     */
    public static void releaseImageCache() {
        clearImageCache();
        imageMode = Mode.NONE;
        imageCurrentIndex = 0;
    }

    public static void releaseVideoCache() {
        clearVideoCache();
        videoMode = Mode.NONE;
        videoCurrentIndex = 0;
    }

    public static void clearAll() {
        clearImageCache();
        clearVideoCache();
        imageMode = Mode.NONE;
        videoMode = Mode.NONE;
        imageCurrentIndex = 0;
        videoCurrentIndex = 0;
    }
}
