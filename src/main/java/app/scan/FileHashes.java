/*
 * Immutable value holding a file's SHA-256, SHA-1 and MD5 digest strings, with field-wise
 * equality, a matching hash code and a readable toString.
 */
package app.scan;

import kotlin.jvm.internal.Intrinsics;

public final class FileHashes {
    public final String sha256;
    public final String sha1;
    public final String md5;

    public FileHashes(String sha256, String sha1, String md5) {
        this.sha256 = sha256;
        this.sha1 = sha1;
        this.md5 = md5;
    }

    @Override
    final public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof FileHashes)) return false;
        final FileHashes hashes = (FileHashes) other;
        // Intrinsics.areEqual compares fields in a null-safe way, so two null digests count as
        // equal.
        if (!Intrinsics.areEqual(this.sha256, hashes.sha256)) return false;
        if (!Intrinsics.areEqual(this.sha1, hashes.sha1)) return false;
        if (!Intrinsics.areEqual(this.md5, hashes.md5)) return false;
        return true;
    }

    @Override
    final public int hashCode() {
        // Combines the fields in order as (sha256*31 + sha1)*31 + md5 using the String hashes. It
        // calls hashCode on each field directly, so all three must be non-null here, even though
        // equals accepts nulls.
        final int hc = (this.sha256.hashCode() * 31);
        final int hc2 = ((this.sha1.hashCode() + hc) * 31);
        final int hc3 = this.md5.hashCode() + hc2;
        return hc3;
    }

    @Override
    final public String toString() {
        final String s = "Hashes(sha256=" + this.sha256 + ", sha1=" + this.sha1 + ", md5=" + this.md5 + ")";
        return s;
    }
}
