package app.scan;

import shared.CacheSpec;
import collections.ListUtils;
import java.util.List;
import java.util.Map;

public final class SignatureDatabase {

    public final String path;
    public final Object signatures;
    public final String version;

    public static final List signaturePaths;
    public static volatile SignatureDatabase instance;

    public static final CacheSpec CACHE = new CacheSpec(25, false);

    static {
        String[] arr = new String[]{
                "flutter_assets/assets/signatures.json",
                "flutter_assets/signatures.json",
                "signatures.json",
                "assets/signatures.json"};
        List paths = ListUtils.listOf(arr);
        signaturePaths = paths;
    }

    public SignatureDatabase(String path, Map signatures, String version) {
        this.path = path;
        this.signatures = signatures;
        this.version = version;
    }
}
