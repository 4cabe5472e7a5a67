/*
 * Runs the local media picker under Robolectric against an in-memory media provider seeded with
 * two videos, two images and two audio files, each pair added with date_added 1 then 2. Most tests
 * call open(), which delivers a granted storage permission and waits until the first ViewPager2
 * page has rows; showPage and clickRow then drive the other pages and their tick boxes. Results
 * are read from the activity's result intent and from page fragments found by their pager tag.
 * MediaRows.refusals is static, so setting it affects the next queries whichever activity makes
 * them.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaActivityTest {

    /** The "media" provider that MediaStore's URIs reach: one table per kind (video, images, audio). */
    public static class MediaRows extends ContentProvider {
        /**
         * In-memory database filled by insert() and read by query(); each new provider instance
         * starts with empty tables.
         */
        private SQLiteDatabase db;
        /** How many queries to refuse, as without the storage permission. */
        static volatile int refusals;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String t : new String[]{"video", "images", "audio"}) {
                // Column names match MediaStore's DATA, DISPLAY_NAME and DATE_ADDED plus
                // "duration", so the picker's projections and sort orders resolve here.
                db.execSQL("CREATE TABLE " + t + " (_data TEXT, _display_name TEXT, duration INTEGER, date_added INTEGER)");
            }
            return true;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            // Queries may run off the main thread, which is why the counter is volatile; each
            // refused query throws once, and later ones succeed.
            if (refusals > 0) { refusals--; throw new SecurityException("no storage permission"); }
            return db.query(uri.getPathSegments().get(1), p, s, a, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues v) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, v));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void rows() {
        // Registering under the "media" authority routes the MediaStore URIs the picker queries to
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        // Within each kind the second row is newer, so a newest-first list shows it first, e.g.
        // party.mp4 before trip.mp4.
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/trip.mp4", 1);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/party.mp4", 2);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/cat.jpg", 1);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/dog.png", 2);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song_a.mp3", 1);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song_b.mp3", 2);
        // With the battery exemption set, confirming a selection can finish the picker; one test
        // turns it off again.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private void insert(Uri uri, String path, long added) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, path);
        // The display name is the text after the last slash: "/sdcard/Movies/trip.mp4" gives
        // "trip.mp4", which names() reads back.
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
        v.put(MediaStore.MediaColumns.DATE_ADDED, added);
        // Identity comparison works because callers pass the MediaStore constant itself; video and
        // audio rows get a duration of 65000, image rows none.
        if (uri != MediaStore.Images.Media.EXTERNAL_CONTENT_URI) v.put("duration", 65_000L);
        app.getContentResolver().insert(uri, v);
    }

    /** Opens the picker and grants the storage permission it asks for, which loads the first page. */
    private LocalMediaActivity open() {
        LocalMediaActivity a = Robolectric.buildActivity(LocalMediaActivity.class).setup().get();
        // A granted result for request code 1 starts the load that the permission answer triggers.
        a.onRequestPermissionsResult(1, new String[]{"android.permission.READ_MEDIA_VIDEO"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Rows load asynchronously, so a page is ready only once its fragment exists and its list
        // is non-empty.
        waitFor(() -> page(a, 0) != null && !page(a, 0).getDataList().isEmpty());
        return a;
    }

    private static MediaFragment page(LocalMediaActivity a, int i) {
        // FragmentStateAdapter tags page fragments "f" plus the item id, here the position; null
        // until the pager creates that page.
        return (MediaFragment) a.getSupportFragmentManager().findFragmentByTag("f" + i);
    }

    private static MediaFragment showPage(LocalMediaActivity a, int i) {
        ((ViewPager2) a.findViewById(R.id.viewPager)).setCurrentItem(i, false);
        waitFor(() -> page(a, i) != null && !page(a, i).getDataList().isEmpty());
        return page(a, i);
    }

    private static List<String> names(MediaFragment f) {
        List<String> out = new ArrayList<>();
        for (LocalMediaActivity.Media m : f.getDataList()) out.add(m.name);
        return out;
    }

    /** Clicks the view with the given id in the list row at the position (the row itself for 0). */
    private static void clickRow(MediaFragment f, int pos, int id) {
        RecyclerView rv = f.requireView().findViewById(R.id.recycler_view);
        // The holder exists only for rows already laid out; a missing row throws here.
        View row = rv.findViewHolderForAdapterPosition(pos).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 300 rounds of 20 ms looper time plus 10 ms real sleep so worker threads progress,
        // about 3 s of real sleep before the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void eachPageListsItsOwnKindNewestFirst() {
        LocalMediaActivity a = open();
        // Pages are video, images, audio; in each, date_added 2 sorts before 1.
        assertEquals(Arrays.asList("party.mp4", "trip.mp4"), names(page(a, 0)));
        assertEquals(Arrays.asList("dog.png", "cat.jpg"), names(showPage(a, 1)));
        assertEquals(Arrays.asList("song_b.mp3", "song_a.mp3"), names(showPage(a, 2)));
    }

    @Test
    public void confirmReturnsTickedPathsInTickOrderWithIsPlay() {
        LocalMediaActivity a = open();
        MediaFragment images = showPage(a, 1);
        // Images list as dog.png, cat.jpg, so ticking row 1 then row 0 ticks cat.jpg first; the
        // result must follow tick order, not list order.
        clickRow(images, 1, R.id.iv_check);
        clickRow(images, 0, R.id.iv_check);

        a.findViewById(R.id.btn_play).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Arrays.asList("/sdcard/DCIM/cat.jpg", "/sdcard/DCIM/dog.png"), result.getStringArrayListExtra("paths"));
        assertTrue(result.getBooleanExtra("is_play", false));
    }

    @Test
    public void confirmWithoutBatteryExemptionOpensItsSettingsAndKeepsTheSelection() {
        // Overrides rows(): confirming must now open the battery settings screen, not finish.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        LocalMediaActivity a = open();
        clickRow(page(a, 0), 0, R.id.iv_check);

        a.findViewById(R.id.btn_add).performClick();

        assertFalse(a.isFinishing());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Row 0 of the video page, party.mp4, must stay ticked.
        assertEquals(Arrays.asList("/sdcard/Movies/party.mp4"), page(a, 0).getSelectedPathsByOrder());
    }

    @Test
    public void searchNarrowsTheListAndAnEmptySearchShowsAllAgain() {
        LocalMediaActivity a = open();
        EditText search = a.findViewById(R.id.et_search);
        // The first press only reveals the search field; the second, with text present, runs the
        // search.
        a.findViewById(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());

        // An upper-case query against lower-case names, so matching must ignore case.
        search.setText("TRIP");
        a.findViewById(R.id.btn_search).performClick();
        assertEquals(Arrays.asList("trip.mp4"), names(page(a, 0)));

        search.setText("");
        // An empty query from the keyboard restores the full list in its original order.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("party.mp4", "trip.mp4"), names(page(a, 0)));
    }

    @Test
    public void backLeavesSearchThenClearsTheSelectionThenCloses() {
        LocalMediaActivity a = open();
        clickRow(page(a, 0), 1, R.id.iv_check);
        a.findViewById(R.id.btn_search).performClick();

        // First back closes search and keeps the tick, the second clears it, the third finishes.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.et_search).getVisibility());
        assertEquals(1, page(a, 0).getSelectedPathsByOrder().size());
        a.onBackPressed();
        assertTrue(page(a, 0).getSelectedPathsByOrder().isEmpty());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void imageViewerReturnsTheIndexItWasLeftOnAndItsTicks() {
        LocalMediaActivity a = open();
        MediaFragment images = showPage(a, 1);
        // Id 0 clicks the whole dog.png row, which must open the image viewer rather than tick it.
        clickRow(images, 0, 0);

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, started).setup().get();
        ViewPager2 pager = viewer.findViewById(R.id.view_pager);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child; page 1 shows
        // cat.jpg.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_check).performClick();

        viewer.onBackPressed();
        Intent back = shadowOf(viewer).getResultIntent();
        assertEquals(1, back.getIntExtra("final_index", -1));

        // Delivering the viewer's result must copy its tick into the images page and empty
        // ViewerCache.imageMediaList.
        shadowOf(a).receiveResult(started, shadowOf(viewer).getResultCode(), back);
        assertEquals(Arrays.asList("/sdcard/DCIM/cat.jpg"), images.getSelectedPathsByOrder());
        assertTrue(ViewerCache.imageMediaList.isEmpty());
    }

    @Test
    public void afterARecreationATickOnTheRestoredPageIsReturned() {
        // recreate() rebuilds the activity with restored fragments, so the tick lands on a page
        // the pager restored.
        ActivityController<LocalMediaActivity> c = Robolectric.buildActivity(LocalMediaActivity.class).setup();
        LocalMediaActivity a = c.recreate().get();
        a.onRequestPermissionsResult(1, new String[]{"android.permission.READ_MEDIA_VIDEO"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> page(a, 0) != null && !page(a, 0).getDataList().isEmpty());
        clickRow(page(a, 0), 0, R.id.iv_check);

        a.findViewById(R.id.btn_play).performClick();
        assertEquals(Arrays.asList("/sdcard/Movies/party.mp4"), shadowOf(a).getResultIntent().getStringArrayListExtra("paths"));
    }

    @Test
    public void clearingAllDuringASearchAlsoUnticksTheHiddenItems() {
        LocalMediaActivity a = open();
        clickRow(page(a, 0), 0, R.id.iv_check);
        clickRow(page(a, 0), 1, R.id.iv_check);
        EditText search = a.findViewById(R.id.et_search);
        a.findViewById(R.id.btn_search).performClick();
        search.setText("TRIP");
        // Now only trip.mp4 shows; party.mp4 is hidden but still ticked.
        a.findViewById(R.id.btn_search).performClick();

        // With every visible row ticked, this press must untick, including the hidden party.mp4.
        a.findViewById(R.id.btn_select_all).performClick();
        a.onBackPressed();
        assertEquals(Arrays.asList("party.mp4", "trip.mp4"), names(page(a, 0)));
        for (LocalMediaActivity.Media m : page(a, 0).getDataList()) assertFalse(m.name, m.selected);
    }

    @Test
    public void aQueryRefusedBeforeThePermissionIsGrantedRunsAgainAfterIt() throws Exception {
        MediaRows.refusals = 1;
        LocalMediaActivity a = Robolectric.buildActivity(LocalMediaActivity.class).setup().get();
        // After the refused query, the real sleep and idle let its failure reach the main thread
        // before the grant, which must query again and fill page 0.
        waitFor(() -> MediaRows.refusals == 0);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        a.onRequestPermissionsResult(1, new String[]{"android.permission.READ_MEDIA_VIDEO"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> !page(a, 0).getDataList().isEmpty());
    }
}
