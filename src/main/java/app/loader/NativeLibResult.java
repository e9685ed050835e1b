package app.loader;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A native library found in an APK: the open archive and its entry. */
public final class NativeLibResult {
    public final int kind;
    public final boolean flag;
    public ZipFile zipFile;
    public ZipEntry zipEntry;

    public NativeLibResult(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
