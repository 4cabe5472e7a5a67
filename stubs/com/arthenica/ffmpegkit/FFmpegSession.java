// Replacement for FFmpegKit's FFmpegSession, which no registry serves: one run of Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegSession implements Session {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final long sessionId = NEXT_ID.getAndIncrement();
    private final List<String> arguments;
    private final StringBuilder logs = new StringBuilder();
    private Process process;
    private boolean cancelled;
    private ReturnCode returnCode;

    FFmpegSession(List<String> arguments) {
        this.arguments = arguments;
    }

    void run() {
        // Unlike FFmpegKit, which runs FFmpeg inside the app through its bundled native libraries,
        // this stub starts a separate ffmpeg program from the PATH and keeps its merged output as
        // logs.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-hide_banner"));
        command.addAll(arguments);
        try {
            synchronized (this) {
                if (cancelled) return;
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            try (InputStream in = process.getInputStream()) {
                logs.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            returnCode = new ReturnCode(process.waitFor());
        } catch (Exception e) {
            logs.append(e);
        }
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /** The exit status of ffmpeg, or null when it did not run to its end. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getLogsAsString() {
        return logs.toString();
    }
}
