// Replacement for media3-transformer's Effects, which no registry serves: the video effects of an item (the
// app hands in no audio processor, and this replacement applies none).
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

public final class Effects {
    final List<Effect> videoEffects;

    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
        if (!audioProcessors.isEmpty()) throw new IllegalArgumentException("audio processors are not supported");
        this.videoEffects = videoEffects;
    }
}
