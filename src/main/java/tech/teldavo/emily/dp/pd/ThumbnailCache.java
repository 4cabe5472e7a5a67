package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's one thumbnail cache, keyed by the callers' "video:", "image:" and "audio_cover:" keys.
 * Thumbnails live in an LruCache of an eighth of the heap and as PNG files in the cache folder.
 * LruCache is thread-safe, and a file is written under a temporary name and then renamed, so a
 * reader on another thread never decodes a half-written file.
 */
public class ThumbnailCache {

    private static ThumbnailCache instance;

    private final LruCache<String, Bitmap> memory;
    private final File dir;

    public static synchronized ThumbnailCache get(Context context) {
        if (instance == null) {
            instance = new ThumbnailCache(context.getApplicationContext());
        }
        return instance;
    }

    private ThumbnailCache(Context context) {
        memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        dir = new File(context.getCacheDir(), "thumbnails");
        dir.mkdirs();
    }

    public Bitmap getFromMemory(String key) {
        return memory.get(key);
    }

    /**
     * Memory first, then disk; a disk hit goes back into memory. Null when neither holds the key.
     */
    public Bitmap get(String key) {
        Bitmap bm = memory.get(key);
        if (bm != null) return bm;
        File file = fileFor(key);
        if (!file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            bm = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bm != null) memory.put(key, bm);
        return bm;
    }

    public void put(String key, Bitmap bm) {
        if (key == null || bm == null) return;
        memory.put(key, bm);
        File file = fileFor(key);
        File tmp = null;
        try {
            tmp = File.createTempFile(file.getName(), ".tmp", dir);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (tmp.renameTo(file)) tmp = null;
        } catch (IOException ignored) {
            // The memory copy still serves; the next put retries the file.
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    private File fileFor(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) name.append(String.format("%02x", b));
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
