/*
 * Checks two AboutActivity actions: the third row opens WebViewActivity with the help page address
 * as its extra, and tapping the record number copies it to the clipboard and starts a view intent.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void helpRowOpensWebPageAndRecordNumberIsCopied() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_about);
        // The list is measured and laid out by hand at 1080×2000 so that row views exist before
        // getChildAt(2) reads them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 2000);

        rv.getChildAt(2).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.screencast.example/help.php", next.getStringExtra(WebViewActivity.EXTRA_URL));

        activity.findViewById(R.id.tv_record_number).performClick();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("晋ICP备0000000000号-1A", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("https://beian.miit.gov.cn/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
