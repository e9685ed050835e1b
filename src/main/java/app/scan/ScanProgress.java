/*
 * Immutable snapshot of scan progress: how many items are processed, the total, and the label of
 * the item being scanned. It has value equality and a readable toString.
 */
package app.scan;

import kotlin.jvm.internal.Intrinsics;

public final class ScanProgress {
    public final int processed;
    public final int total;
    public final String currentLabel;

    public ScanProgress(int processed, int total, String currentLabel) {
        // A null label is rejected at construction, which lets hashCode call currentLabel.hashCode
        // safely.
        Intrinsics.checkNotNullParameter(currentLabel, "currentLabel");
        this.processed = processed;
        this.total = total;
        this.currentLabel = currentLabel;
    }

    @Override
    final public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ScanProgress)) return false;
        final ScanProgress progress = (ScanProgress) other;
        if (this.processed != progress.processed) return false;
        if (this.total != progress.total) return false;
        if (!Intrinsics.areEqual(this.currentLabel, progress.currentLabel)) return false;
        return true;
    }

    @Override
    final public int hashCode() {
        // Folds the fields as (processed*31 + total)*31 + labelHash. For processed=3 and total=10
        // this gives (93+10)*31 = 3193, plus the label's hash.
        final int hc = ((Integer.hashCode(this.processed) * 31));
        final int hc2 = ((Integer.hashCode(this.total) + hc) * 31);
        final int hc3 = this.currentLabel.hashCode() + hc2;
        return hc3;
    }

    @Override
    final public String toString() {
        final String s = "ScanProgress(processed=" + this.processed + ", total=" + this.total + ", currentLabel=" + this.currentLabel + ")";
        return s;
    }
}
