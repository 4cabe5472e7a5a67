// Replacement for media3-transformer's Transformer, which no registry serves: exports an item to an H.264/AAC
// MP4 by running Debian's ffmpeg program (streams already in those formats are copied unless an effect or a
// bitrate asks for new video), reports ffmpeg's progress and calls the listeners on the building thread.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    private static final Pattern TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d+):(\\d+\\.?\\d*)");

    private final Context context;
    private final VideoEncoderSettings videoSettings;
    private final List<Listener> listeners;
    private final Handler handler;
    /** The export running now; null when none is. */
    private volatile Object current;
    private volatile Process process;
    private volatile int progress;

    /**
     * Both methods are abstract here, so every listener must implement both; in media3 they are
     * default methods, so a listener may override only one.
     */
    public interface Listener {
        void onCompleted(Composition composition, ExportResult exportResult);

        void onError(Composition composition, ExportResult exportResult, ExportException exportException);
    }

    public static final class Builder {
        private final Context context;
        private VideoEncoderSettings videoSettings = new VideoEncoderSettings.Builder().build();
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            videoSettings = encoderFactory.videoEncoderSettings;
            return this;
        }

        /** Only H.264, the video format that this replacement writes. */
        public Builder setVideoMimeType(String mimeType) {
            if (!MimeTypes.VIDEO_H264.equals(mimeType)) throw new IllegalArgumentException(mimeType);
            return this;
        }

        /** Only AAC, the audio format that this replacement writes. */
        public Builder setAudioMimeType(String mimeType) {
            if (!MimeTypes.AUDIO_AAC.equals(mimeType)) throw new IllegalArgumentException(mimeType);
            return this;
        }

        /** Accepted as is: ffmpeg's MP4 muxer interleaves the samples itself. */
        public Builder setMaxDelayBetweenMuxerSamplesMs(long maxDelayMs) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(this);
        }
    }

    private Transformer(Builder builder) {
        context = builder.context;
        videoSettings = builder.videoSettings;
        listeners = new CopyOnWriteArrayList<>(builder.listeners);
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void start(EditedMediaItem editedMediaItem, String path) {
        start(new Composition.Builder(new EditedMediaItemSequence.Builder(List.of(editedMediaItem)).build()).build(), path);
    }

    /**
     * This stub does not check the calling thread; media3 throws IllegalStateException when start,
     * getProgress or cancel is called off the thread the Transformer was built on.
     */
    public void start(Composition composition, String path) {
        if (current != null) throw new IllegalStateException("an export is already running");
        Object export = new Object();
        current = export;
        progress = 0;
        new Thread(() -> export(export, composition, path), "transformer").start();
    }

    /**
     * Returns AVAILABLE as soon as an export starts, with 0 until ffmpeg's Duration line has been
     * read. media3 can also return a waiting or an unavailable state, which this stub never
     * returns.
     */
    public int getProgress(ProgressHolder progressHolder) {
        if (current == null) return PROGRESS_STATE_NOT_STARTED;
        progressHolder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Ends the running export; its listeners hear nothing more. */
    public void cancel() {
        current = null;
        Process running = process;
        if (running != null) running.destroy();
    }

    private void export(Object export, Composition composition, String path) {
        EditedMediaItem item = composition.sequence.editedMediaItems.get(0);
        StringBuilder log = new StringBuilder();
        File copy = null;
        ExportException error;
        try {
            Uri uri = item.mediaItem.localConfiguration.uri;
            String input = uri.getPath();
            if (!"file".equals(uri.getScheme())) {
                copy = File.createTempFile("transformer", null, context.getCacheDir());
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                input = copy.getPath();
            }
            String streams = run(export, List.of("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type", "-of", "csv=p=0", input), new StringBuilder());
            List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-hide_banner", "-y", "-i", input));
            boolean newVideo = videoSettings.bitrate > 0 || !streams.contains("h264,video");
            for (Effect effect : item.effects.videoEffects) {
                Presentation presentation = (Presentation) effect;
                command.addAll(List.of("-vf", "scale=" + presentation.width + ":" + presentation.height
                        + ":force_original_aspect_ratio=decrease:force_divisible_by=2"));
                newVideo = true;
            }
            if (newVideo) {
                command.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"));
                // -b:v alone is only x264's average aim and overshoots; -maxrate/-bufsize hold the rate
                // as the device's encoder does.
                String rate = String.valueOf(videoSettings.bitrate);
                if (videoSettings.bitrate > 0) command.addAll(List.of("-b:v", rate, "-maxrate", rate, "-bufsize", rate));
            } else {
                command.addAll(List.of("-c:v", "copy"));
            }
            command.addAll(List.of("-c:a", streams.contains("aac,audio") ? "copy" : "aac", "-f", "mp4", path));
            run(export, command, log);
            int status = process.waitFor();
            error = status == 0 ? null : new ExportException(lastLines(log), null, status);
        } catch (Exception e) {
            error = new ExportException(e.toString(), e, -1);
        } finally {
            if (copy != null) copy.delete();
        }
        ExportException failure = error;
        handler.post(() -> {
            if (current != export) return;
            current = null;
            for (Listener listener : listeners) {
                if (failure == null) listener.onCompleted(composition, new ExportResult());
                else listener.onError(composition, new ExportResult(), failure);
            }
        });
    }

    /** Runs a program to its end, keeping its output in log and taking ffmpeg's progress from it. */
    private String run(Object export, List<String> command, StringBuilder log) throws Exception {
        if (current != export) throw new IllegalStateException("cancelled");
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        double duration = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StringBuilder line = new StringBuilder();
            for (int c; (c = reader.read()) != -1; ) {
                log.append((char) c);
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                Matcher m = TIME.matcher(line);
                while (m.find()) {
                    double seconds = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60
                            + Double.parseDouble(m.group(4));
                    if (m.group(1).startsWith("D")) duration = seconds;
                    else if (duration > 0) progress = (int) Math.min(99, seconds * 100 / duration);
                }
                line.setLength(0);
            }
        }
        process.waitFor();
        return log.toString();
    }

    private static String lastLines(StringBuilder log) {
        String text = log.toString().trim();
        return text.substring(text.lastIndexOf('\n', Math.max(0, text.length() - 300)) + 1);
    }
}
