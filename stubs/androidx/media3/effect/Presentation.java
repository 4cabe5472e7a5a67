// Replacement for media3-effect's Presentation, which no registry serves: the output frame size, applied by
// the Transformer replacement through ffmpeg's scale filter.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    /** Scales the frame to fit inside the given size, keeping its aspect ratio. */
    public static final int LAYOUT_SCALE_TO_FIT = 0;

    public final int width;
    public final int height;

    private Presentation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        if (layout != LAYOUT_SCALE_TO_FIT) throw new IllegalArgumentException("layout " + layout);
        return new Presentation(width, height);
    }
}
