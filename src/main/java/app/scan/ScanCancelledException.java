package app.scan;

/** Ends a running scan once ScanEngine.cancelled is set. */
public final class ScanCancelledException extends Exception {
    public ScanCancelledException() {
        super("cancelled");
    }
}
