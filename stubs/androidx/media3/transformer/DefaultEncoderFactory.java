// Replacement for media3-transformer's DefaultEncoderFactory, which no registry serves: carries the requested
// video encoder settings to the Transformer replacement, whose encoder is ffmpeg's libx264.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    final VideoEncoderSettings videoEncoderSettings;

    private DefaultEncoderFactory(VideoEncoderSettings videoEncoderSettings) {
        this.videoEncoderSettings = videoEncoderSettings;
    }

    public static final class Builder {
        private VideoEncoderSettings videoEncoderSettings = new VideoEncoderSettings.Builder().build();

        public Builder(Context context) {
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings videoEncoderSettings) {
            this.videoEncoderSettings = videoEncoderSettings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(videoEncoderSettings);
        }
    }
}
