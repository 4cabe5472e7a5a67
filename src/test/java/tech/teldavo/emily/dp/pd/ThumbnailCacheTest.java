package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailCacheTest {

    @Test
    public void keepsThumbnailsInMemoryAndOnDisk() throws Exception {
        ThumbnailCache cache = ThumbnailCache.get(RuntimeEnvironment.getApplication());
        assertSame(cache, ThumbnailCache.get(RuntimeEnvironment.getApplication()));
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap blue = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        cache.put("video:/sdcard/a.mp4", red);
        cache.put("audio_cover:/sdcard/a.mp4", blue);
        assertSame(red, cache.get("video:/sdcard/a.mp4"));
        assertNull(cache.get("video:/sdcard/b.mp4"));

        Field memory = ThumbnailCache.class.getDeclaredField("memory");
        memory.setAccessible(true);
        ((LruCache<?, ?>) memory.get(cache)).evictAll();
        assertNull(cache.getFromMemory("video:/sdcard/a.mp4"));

        Bitmap fromDisk = cache.get("video:/sdcard/a.mp4");
        assertEquals(8, fromDisk.getWidth());
        assertEquals(Color.RED, fromDisk.getPixel(3, 3));
        assertEquals(Color.BLUE, cache.get("audio_cover:/sdcard/a.mp4").getPixel(3, 3));
        assertSame(fromDisk, cache.getFromMemory("video:/sdcard/a.mp4"));
    }
}
