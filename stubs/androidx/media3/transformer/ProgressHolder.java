// Replacement for media3-transformer's ProgressHolder, which no registry serves: receives an export's progress.
package androidx.media3.transformer;

public final class ProgressHolder {
    /** Percent, 0..100. */
    public int progress;
}
