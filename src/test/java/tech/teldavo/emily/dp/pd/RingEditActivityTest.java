/*
 * Cuts ringtones from a synthesized 6.25 s tone through the ring-editing screen and checks the
 * saved row's name and the file's length with ffprobe. cut() feeds the song through Robolectric's
 * content resolver and metadata retriever, picks it by answering the screen's picker request, sets
 * both fades and taps save. It then runs the main looper until a dialog or a failure toast
 * appears. The saved bytes are captured by registering an output stream for the media-store row
 * right after the song's, which is where the ringtone row is expected. Both tests, with 3000 ms
 * fades and with none, expect 5 s.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RingEditActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by cut() and the query that finds the saved row.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The song's URI, kept so the test can look up rows with a larger id.
     */
    private Uri uri;

    /**
     * Saves the default selection (10%..90%) of a 6.25 s song titled My.Song, 5 s of it, with both fades set to fadeMs,
     * and returns the saved ringtone. The song's bytes, and those of the next row (the ringtone), pass through registered
     * streams, not media store files.
     */
    private File cut(int fadeMs) throws Exception {
        File song = tmp.newFile("song.mp3"), ringtone = tmp.newFile("ringtone");
        // A 440 Hz sine tone lasting 6.25 s, encoded to MP3.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=6.25", song.getPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "My.Song.mp3");
        // Inserting a row gives the song a content URI and an id. The ringtone is expected at that
        // id plus one.
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(resolver).registerInputStream(uri, new FileInputStream(song));
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ContentUris.parseId(uri) + 1), new FileOutputStream(ringtone));
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_TITLE, "My.Song");
        // With 6250 ms, the default selection of 10% to 90% runs from 625 ms to 5625 ms, which is
        // 5000 ms.
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6250");

        RingEditActivity activity = Robolectric.buildActivity(RingEditActivity.class).setup().get();
        // Tapping the title card starts the picker, and receiveResult answers it with the song's
        // URI as if the user had picked it.
        activity.findViewById(R.id.title_card).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        ((SeekBar) activity.findViewById(R.id.seekbar_fade_in)).setProgress(fadeMs);
        ((SeekBar) activity.findViewById(R.id.seekbar_fade_out)).setProgress(fadeMs);
        activity.findViewById(R.id.save_btn).performClick();
        // The toast text may be null before any toast, and String.valueOf turns that into "null"
        // so contains() is safe. The wait ends on either outcome.
        TestMedia.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains("失败"));

        // If the wait ended on the failure toast, there is no dialog and this assertion fails.
        assertEquals("保存成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        return ringtone;
    }

    @Test
    public void cutsSongWithDottedTitleToFiveSeconds() throws Exception {
        File ringtone = cut(3000);
        // Rows with an id above the song's can only be the saved ringtone.
        try (Cursor saved = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DISPLAY_NAME},
                MediaStore.Audio.Media._ID + ">?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null)) {
            saved.moveToFirst();
            // The title's inner dot stays whole, and the suffix and ".mp3" are appended after it.
            assertEquals("My.Song-铃声.mp3", saved.getString(0));
        }
        // The tolerance of 0.2 s allows for MP3 frame padding.
        assertEquals(5.0, Double.parseDouble(TestMedia.probe(ringtone, "format=duration")), 0.2);
    }

    @Test
    public void cutsShortSelectionWithoutFades() throws Exception {
        // Without fades the same selection still gives 5 s.
        assertEquals(5.0, Double.parseDouble(TestMedia.probe(cut(0), "format=duration")), 0.2);
    }
}
