// Replacement for media3-transformer's ExportException, which no registry serves: why an ffmpeg export failed.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    /** The exit status of ffmpeg, or -1 when it could not run. */
    public final int errorCode;

    ExportException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
