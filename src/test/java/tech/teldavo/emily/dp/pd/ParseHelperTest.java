/*
 * Checks share-text link extraction, media-type checks and parsing against a local ParseServer on
 * a free port, which the parser reaches through the parse.api property. The finally block stops
 * the server and clears the property even when an assertion fails.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.ParseServer;

@RunWith(RobolectricTestRunner.class)
public class ParseHelperTest {

    @Test
    public void parsesPastedShareTextThroughTheService() throws Exception {
        HttpServer server = ParseServer.start(0);
        System.setProperty("parse.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api?url=");
        try {
            // extractUrl must pull the link out of surrounding text and a leading number.
            String video = ParseHelper.extractUrl("3.89 看看这个作品 https://v.douyin.com/iAbC123/ 复制此链接，打开抖音");
            assertEquals("https://v.douyin.com/iAbC123/", video);
            assertEquals(ParseHelper.TYPE_VIDEO, ParseHelper.checkMediaType(video));
            JSONObject root = ParseHelper.parseLinkSync(video);
            // From this server, the watermark-free URL equals the link and the title is its last
            // path segment, iAbC123.
            assertEquals(video, ParseHelper.getNoWaterVideoUrl(root));
            assertEquals("iAbC123", ParseHelper.getWorkTitle(root));

            String album = "https://www.xiaohongshu.com/explore/note/64a1";
            assertEquals(ParseHelper.TYPE_ALBUM, ParseHelper.checkMediaType(album));
            // An album's image list from this server is just the link itself.
            List<String> images = ParseHelper.getAlbumImageList(ParseHelper.parseLinkSync(album));
            assertEquals(List.of(album), images);

            // Text with no link parses to null.
            assertNull(ParseHelper.parseLinkSync("没有链接"));
        } finally {
            server.stop(0);
            System.clearProperty("parse.api");
        }
    }

    @Test
    public void noteLinkWithKsInItsCodeIsAnAlbum() {
        // A note id containing "ks" must still classify as an album.
        assertEquals(ParseHelper.TYPE_ALBUM, ParseHelper.checkMediaType("https://www.xiaohongshu.com/explore/note/64ks1"));
    }
}
