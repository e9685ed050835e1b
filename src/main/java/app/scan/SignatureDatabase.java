/*
 * Holds a loaded signature set: its version, a map of signatures and a source string. It also
 * keeps a static list of four candidate asset paths ending in signatures.json and a volatile slot
 * for a shared instance.
 */
package app.scan;

import app.security.CacheSpec;
import kotlin.collections.CollectionsKt;
import java.util.List;
import java.util.Map;

public final class SignatureDatabase {

    public final String version;
    public final Map signatures;
    public final String source;

    public static final List<String> signaturePaths;
    /**
     * Marked volatile so that an instance published by one thread is fully visible to other
     * threads.
     */
    public static volatile SignatureDatabase instance;

    public static final CacheSpec CACHE = new CacheSpec(25, false);

    static {
        String[] arr = new String[]{
                "flutter_assets/assets/signatures.json",
                "flutter_assets/signatures.json",
                "signatures.json",
                "assets/signatures.json"};
        List<String> paths = CollectionsKt.listOf(arr);
        signaturePaths = paths;
    }

    public SignatureDatabase(String version, Map signatures, String source) {
        this.version = version;
        this.signatures = signatures;
        this.source = source;
    }
}
