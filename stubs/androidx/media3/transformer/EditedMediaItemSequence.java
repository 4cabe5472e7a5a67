// Replacement for media3-transformer's EditedMediaItemSequence, which no registry serves: items played in turn.
package androidx.media3.transformer;

import java.util.List;

public final class EditedMediaItemSequence {
    final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> editedMediaItems) {
        // Keeps the given list itself and allows it to be empty; media3 copies the list and
        // rejects an empty one.
        this.editedMediaItems = editedMediaItems;
    }

    public static final class Builder {
        private final List<EditedMediaItem> editedMediaItems;

        public Builder(List<EditedMediaItem> editedMediaItems) {
            this.editedMediaItems = editedMediaItems;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(editedMediaItems);
        }
    }
}
