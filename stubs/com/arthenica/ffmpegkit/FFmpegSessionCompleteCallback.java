// Replacement for FFmpegKit's FFmpegSessionCompleteCallback, which no registry serves: called when ffmpeg ends.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
