/*
 * Carries one wallpaper's fields behind read-only getters. The thumbnail, video and original URL
 * getters fall back to image_url whenever their own field is null or empty. isVideo uses the media
 * type first and then the resolved video URL to decide whether the item plays as video.
 */
package tech.teldavo.emily.dp.pd;

public class Wallpaper {

    private int id;
    private int cid;
    private int sub_cid;
    private String title;
    private String image_url;
    private String thumb_url;
    private String video_url;
    private String original_url;
    private int screen_type;

    private int width;
    private int height;
    private String resolution;

    private int thumb_width;
    private int thumb_height;
    private String thumb_resolution;

    private int duration;

    private String media_type;

    private int file_size;

    public int getId() { return id; }
    public int getCid() { return cid; }
    public int getSub_cid() { return sub_cid; }
    public String getTitle() { return title; }
    public String getImage_url() { return image_url; }
    public int getScreen_type() { return screen_type; }

    /**
     * Null and empty count alike, e.g. thumb_url "" with image_url "a.jpg" gives "a.jpg".
     */
    public String getThumbUrl() { return thumb_url != null && !thumb_url.isEmpty() ? thumb_url : image_url; }
    public String getVideoUrl() { return video_url != null && !video_url.isEmpty() ? video_url : image_url; }
    public String getOriginalUrl() { return original_url != null && !original_url.isEmpty() ? original_url : image_url; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getResolution() { return resolution; }

    public int getThumbWidth() { return thumb_width; }
    public int getThumbHeight() { return thumb_height; }
    public String getThumbResolution() { return thumb_resolution; }

    public int getDuration() { return duration; }
    public String getMediaType() { return media_type; }
    public int getFileSize() { return file_size; }

    /**
     * Because getVideoUrl falls back to image_url, an item with no video_url is still a video when
     * its image_url matches the rules below.
     */
    public boolean isVideo() {
        if ("video".equals(media_type)) {
            return true;
        }

        String videoUrl = getVideoUrl();
        // Reached only when video_url and image_url are both null or empty.
        if (videoUrl == null || videoUrl.isEmpty()) {
            return false;
        }

        // This prefix test is case-sensitive and passes whatever the URL ends with.
        if (videoUrl.startsWith("proxy_video.php")) {
            return true;
        }

        // Only the ending is checked, e.g. "Clip.MP4" becomes "clip.mp4" and is a video, while
        // "clip.mp4?x=1" is not.
        String lowerUrl = videoUrl.toLowerCase();
        return lowerUrl.endsWith(".mp4") ||
               lowerUrl.endsWith(".avi") ||
               lowerUrl.endsWith(".mkv") ||
               lowerUrl.endsWith(".mov") ||
               lowerUrl.endsWith(".wmv") ||
               lowerUrl.endsWith(".flv") ||
               lowerUrl.endsWith(".webm") ||
               lowerUrl.endsWith(".3gp") ||
               lowerUrl.endsWith(".m4v") ||
               lowerUrl.endsWith(".mpeg") ||
               lowerUrl.endsWith(".mpg");
    }
}
