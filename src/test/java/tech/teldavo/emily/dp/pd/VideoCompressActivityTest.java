/*
 * Compresses synthesized clips through the video compress screen and checks the output with
 * ffprobe. start() tells Robolectric's metadata retriever the clip's width, height and rotation,
 * registers the clip's bytes on a fixed content URI, answers the screen's picker with that URI and
 * taps start. output() runs the main looper until the status shows a finished or failed message.
 * It then requires success and exactly one file in the public DCIM output folder. The tests cover
 * a landscape 1080p clip and a portrait clip stored with a 90 degree turn.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Picks clip, of which the metadata retriever tells the size and turn given, and taps start. */
    private VideoCompressActivity start(File clip, String width, String height, String rotation) throws Exception {
        // The same URI serves in both tests, and both the metadata and the stream are keyed by it.
        Uri uri = Uri.parse("content://media/external/video/media/5");
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        // The screen learns the turn from this value, not from the tag written into the file.
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(clip));

        VideoCompressActivity activity = Robolectric.buildActivity(VideoCompressActivity.class).setup().get();
        // Tapping the tip starts the picker, which receiveResult answers with the clip's URI.
        activity.findViewById(R.id.tv_tip).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        activity.findViewById(R.id.btn_start_compress).performClick();
        return activity;
    }

    /** Waits for the compress to end and returns its one output. */
    private static File output(VideoCompressActivity activity) throws Exception {
        TextView status = activity.findViewById(R.id.tv_status);
        // The pattern matches either ending word anywhere in the status, so a failure also stops
        // the wait.
        TestMedia.idleUntil(() -> status.getText().toString().matches(".*(完成|失败).*"));

        // The status text is the failure message, so a failed compress shows why.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("压缩完成"));
        File[] out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "爱享投屏/视频压缩").listFiles();
        assertEquals(1, out.length);
        return out[0];
    }

    @Test
    public void compresses1080pClipToSmallerH264File() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        // A 1 s 1080p source with per-frame noise at qp 18 keeps its own bit rate high, so a 3
        // Mbit/s output is clearly smaller.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc2=size=1920x1080:rate=25:duration=1", "-f", "lavfi", "-i", "sine=duration=1",
                "-vf", "noise=alls=20:allf=t", "-c:v", "libx264", "-preset", "ultrafast", "-qp", "18", "-c:a", "aac", "-shortest", clip.getPath());
        VideoCompressActivity activity = start(clip, "1920", "1080", "0");
        // A second tap before the worker has read the clip is refused.
        activity.findViewById(R.id.btn_start_compress).performClick();
        assertEquals("正在压缩中，请勿重复操作", ShadowToast.getTextOfLatestToast());

        File out = output(activity);
        // Re-encoded at 3 Mbit/s (± 20 %), far below the source's rate; 1080p keeps its height (only a short side above 1080 is scaled).
        assertTrue(out.length() * 4 < clip.length());
        assertEquals("h264,1080", TestMedia.probe(out, "stream=codec_name,height"));
        // 3_072_000 bit/s within 614_400 either side.
        assertEquals(3_072_000, Long.parseLong(TestMedia.probe(out, "stream=bit_rate")), 3_072_000 * 0.2);
    }

    @Test
    public void scalesTurnedPortraitClipToUpright1080p() throws Exception {
        // A portrait phone recording: 2560x1440 frames stored with a 90 degree turn, shown 1440x2560.
        File frames = tmp.newFile("frames.mp4"), clip = tmp.newFile("portrait.mp4");
        // First 2560x1440 frames; the next command copies them unchanged and adds a 90 degree
        // rotate tag.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc2=size=2560x1440:rate=25:duration=1", "-c:v", "libx264", "-preset", "ultrafast", frames.getPath());
        TestMedia.ffmpeg("-i", frames.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90", clip.getPath());
        // Shown upright the clip is 1440x2560, and its short side 1440 is above 1080. Scaling 1440
        // to 1080 makes 2560 become 1920, so the output is 1080 wide and 1920 high.
        assertEquals("1080,1920", TestMedia.probe(output(start(clip, "2560", "1440", "90")), "stream=width,height"));
    }
}
