// Replacement for media3-transformer's EditedMediaItem, which no registry serves: a media item with its effects.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.List;

public final class EditedMediaItem {
    /**
     * Package-private here; in media3, mediaItem and effects are public final fields.
     */
    final MediaItem mediaItem;
    final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, Effects effects) {
        this.mediaItem = mediaItem;
        this.effects = effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private Effects effects = new Effects(List.of(), List.of());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, effects);
        }
    }
}
