// Replacement for FFmpegKit's ReturnCode, which no registry serves: the exit status of the ffmpeg program.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }
}
