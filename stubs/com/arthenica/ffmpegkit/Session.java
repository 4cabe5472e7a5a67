// Replacement for FFmpegKit's Session, which no registry serves: what every run of ffmpeg has.
package com.arthenica.ffmpegkit;

public interface Session {
    long getSessionId();
}
