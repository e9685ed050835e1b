package app.sync;

import java.io.IOException;
import java.util.List;

import app.scan.SignatureEntry;

/** Told of a new signature database before it replaces the cached one. */
public interface SignatureListener {
    void onSignaturesUpdated(String version, long generatedAt, List<SignatureEntry> entries) throws IOException;
}
