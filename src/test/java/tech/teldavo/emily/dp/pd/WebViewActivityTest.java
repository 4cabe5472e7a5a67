/*
 * Robolectric tests of WebViewActivity: the title and URL extras must reach the title view and the
 * WebView. A download passed to the WebView's listener without a Content-Disposition must be
 * queued once with DownloadManager and announced by a toast that names the default file name.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsTitleAndLoadsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, "http://127.0.0.1/agreement.html")
                .putExtra(WebViewActivity.EXTRA_TITLE, "用户协议");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        assertEquals("用户协议", ((TextView) activity.findViewById(R.id.web_title)).getText().toString());
        WebView web = activity.findViewById(R.id.web_view);
        // The shadow WebView only records the URL it was asked to load, so no server needs to
        // answer at 127.0.0.1.
        assertEquals("http://127.0.0.1/agreement.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadWithoutContentDispositionIsSavedUnderTheDefaultName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, "http://127.0.0.1/download.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        // The arguments are (url, userAgent, contentDisposition, mimeType, contentLength). With no
        // disposition and a last URL segment of get, the name comes from the activity's default,
        // ending in .apk.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/get?id=7", "",
                null, "application/vnd.android.package-archive", 1024);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("开始下载：示例应用.apk", ShadowToast.getTextOfLatestToast());
    }
}
