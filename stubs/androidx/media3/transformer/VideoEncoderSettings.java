// Replacement for media3-transformer's VideoEncoderSettings, which no registry serves: the requested bitrate.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    final int bitrate;

    private VideoEncoderSettings(int bitrate) {
        this.bitrate = bitrate;
    }

    public static final class Builder {
        private int bitrate = -1;

        /** Bits per second. */
        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(bitrate);
        }
    }
}
