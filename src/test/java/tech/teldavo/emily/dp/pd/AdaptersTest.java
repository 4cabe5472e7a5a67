/*
 * Native-graphics Robolectric tests of MediaAdapter and AlbumAdapter. Images come from PNG files
 * written to the cache folder, or from a WallServer on a free local port. TestMedia.idleUntil
 * keeps idling until the centre pixel of each ImageView shows the expected colour, because the
 * images load asynchronously. The tests also cover tapping a row to tick it, and a row rebound
 * before its first load ends.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import server.WallServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdaptersTest {

    @Test
    public void mediaAdapterShowsTheFilesAndATapTicksOne() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<Media> files = new ArrayList<>();
        // Writes two 16×16 solid PNGs, one red and one blue, each named after its colour's int
        // value and described as an image Media.
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            File png = new File(activity.getCacheDir(), color + ".png");
            Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Media m = new Media();
            m.name = png.getName();
            m.path = png.getPath();
            m.type = "image";
            files.add(m);
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, 2));
        list.setAdapter(new MediaAdapter(activity, files));
        activity.setContentView(list);
        TestMedia.idleUntil(() -> list.getChildCount() == 2
                && shown(list.getChildAt(0).findViewById(R.id.iv_thumb)) == Color.RED
                && shown(list.getChildAt(1).findViewById(R.id.iv_thumb)) == Color.BLUE);

        // Tapping the second row must tick only that item. Waiting for pending adapter updates
        // lets the row rebind before its checkbox drawable is read.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestMedia.idleUntil(() -> !list.hasPendingAdapterUpdates());
        assertFalse(files.get(0).selected);
        assertTrue(files.get(1).selected);
        ImageView check = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_check);
        assertEquals(R.drawable.ic_checkbox_checked, shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void albumAdapterShowsTheImagesOfTheUrls() throws Exception {
        // Port 0 lets the system pick a free port. The server serves the stub folder, and it is
        // stopped in finally even if the wait fails.
        HttpServer server = WallServer.start(0, Paths.get("stubs/server/wall"));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
            Activity activity = Robolectric.setupActivity(Activity.class);
            GridView grid = new GridView(activity);
            grid.setNumColumns(2);
            grid.setAdapter(new AlbumAdapter(activity, List.of(base + "1.png", base + "2.png")));
            activity.setContentView(grid);
            // The expected colours are the centre pixels of the two stub images, so each cell must
            // show its own URL's image.
            TestMedia.idleUntil(() -> grid.getChildCount() == 2
                    && shown((ImageView) grid.getChildAt(0)) == 0xFFE8EEF4
                    && shown((ImageView) grid.getChildAt(1)) == 0xFF8A6A3A);
        } finally {
            server.stop(0);
        }
    }

    /** The centre pixel of the bitmap an ImageView shows, 0 while it shows none. */
    private static int shown(ImageView view) {
        Drawable d = view.getDrawable();
        // Returns 0 for a placeholder or an empty view, so an unloaded image never matches a real
        // colour.
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void mediaAdapterRowReboundBeforeItsLoadEndsShowsOnlyTheNewItem() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Media song = new Media(), picture = new Media();
        song.name = "song.mp3";
        song.type = "audio";
        picture.path = new File(activity.getCacheDir(), "none.png").getPath();
        picture.type = "image";
        MediaAdapter adapter = new MediaAdapter(activity, List.of(song, picture));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, 2));
        MediaAdapter.Holder row = adapter.onCreateViewHolder(list, 0);
        // The same holder is bound first to an audio item without a path, then at once to an image
        // whose file does not exist.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Half a second of real time lets any background work from the first bind finish and post
        // its result. Idling then runs that result, and the hidden name label shows that only the
        // second binding's state remains.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row.tv_name.getVisibility());
    }
}
