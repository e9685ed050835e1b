package app.security;

/** Receives the profile installer's diagnostics and its result. */
public interface ProfileCallback {
    void logCompressedDiagnostic();

    void onProfileInstallResult(int code, Object error);
}
