/*
 * One known-bad digest record: the SHA-256 it matches, a threat name, a family, a severity and a
 * reference string. ScanVerdict holds at most one of these as its signature hit. It compares the
 * hit in equals, flattens it into a nested map in toMap, and prints it through the toString here.
 */
package app.scan;

import kotlin.jvm.internal.Intrinsics;

public final class SignatureEntry {
    public final String sha256;
    public final String threatName;
    public final String family;
    public final Severity severity;
    public final String reference;

    public SignatureEntry(String sha256, String threatName, String family, Severity severity, String reference) {
        this.sha256 = sha256;
        this.threatName = threatName;
        this.family = family;
        this.severity = severity;
        this.reference = reference;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SignatureEntry)) {
            return false;
        }

        SignatureEntry other = (SignatureEntry) obj;
        if (!Intrinsics.areEqual(this.sha256, other.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.threatName, other.threatName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.family, other.family)) {
            return false;
        }
        if (this.severity != other.severity) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reference, other.reference)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = this.sha256.hashCode() * 31;
        hash = (hash + this.threatName.hashCode()) * 31;
        hash = (hash + this.family.hashCode()) * 31;
        hash = (hash + this.severity.hashCode()) * 31;
        hash = hash + this.reference.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        String result = "SignatureEntry(sha256=" + sha256
                + ", threatName=" + threatName
                + ", family=" + family
                + ", severity=" + severity
                + ", reference=" + reference + ")";
        return result;
    }
}
