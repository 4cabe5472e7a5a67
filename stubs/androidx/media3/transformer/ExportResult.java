// Replacement for media3-transformer's ExportResult, which no registry serves: handed to the listener (the app
// reads nothing from it).
package androidx.media3.transformer;

public final class ExportResult {
    ExportResult() {
    }
}
