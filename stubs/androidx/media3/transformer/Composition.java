// Replacement for media3-transformer's Composition, which no registry serves: what a Transformer exports.
package androidx.media3.transformer;

public final class Composition {
    final EditedMediaItemSequence sequence;

    private Composition(EditedMediaItemSequence sequence) {
        this.sequence = sequence;
    }

    public static final class Builder {
        private final EditedMediaItemSequence sequence;

        public Builder(EditedMediaItemSequence sequence) {
            this.sequence = sequence;
        }

        public Composition build() {
            return new Composition(sequence);
        }
    }
}
