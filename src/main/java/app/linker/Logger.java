package app.linker;

/** Logs the steps of a native library lookup; handed in by the caller. */
public interface Logger {
    void log(String format, Object... args);
}
