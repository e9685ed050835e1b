/*
 * Immutable result of a whole scan: total, scanned, threats, suspicious and critical counts plus
 * the elapsed time in milliseconds. It has value equality, and toMap is the form sent over the
 * Flutter channel.
 */
package app.scan;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ScanSummary {
    public final int total;
    public final int scanned;
    public final int threats;
    public final int suspicious;
    public final long durationMs;
    public final int critical;

    public ScanSummary(int total, int scanned, int threats, int suspicious, long durationMs, int critical) {
        this.total = total;
        this.scanned = scanned;
        this.threats = threats;
        this.suspicious = suspicious;
        this.durationMs = durationMs;
        this.critical = critical;
    }

    /**
     * Keys are the field names. The int fields box to Integer and durationMs boxes to Long.
     * Kotlin's mapOf keeps insertion order, so the map lists critical before durationMs, the
     * reverse of the constructor order.
     */
    public final Map toMap() {
        return MapsKt.mapOf(
                new Pair("total", this.total),
                new Pair("scanned", this.scanned),
                new Pair("threats", this.threats),
                new Pair("suspicious", this.suspicious),
                new Pair("critical", this.critical),
                new Pair("durationMs", this.durationMs)
        );
    }

    @Override
    final public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ScanSummary)) return false;
        final ScanSummary summary = (ScanSummary) other;
        if (this.total != summary.total) return false;
        if (this.scanned != summary.scanned) return false;
        if (this.threats != summary.threats) return false;
        if (this.suspicious != summary.suspicious) return false;
        if (this.durationMs != summary.durationMs) return false;
        if (this.critical != summary.critical) return false;
        return true;
    }

    @Override
    final public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash. For total=5
        // with every other field 0 this gives 5*31^5 = 143145755. Larger values overflow int
        // silently, which only changes the hash. Long.hashCode folds durationMs into an int.
        final int hc = ((Integer.hashCode(this.total) * 31));
        final int hc2 = ((Integer.hashCode(this.scanned) + hc) * 31);
        final int hc3 = ((Integer.hashCode(this.threats) + hc2) * 31);
        final int hc4 = ((Integer.hashCode(this.suspicious) + hc3) * 31);
        final int hc5 = ((Long.hashCode(this.durationMs) + hc4) * 31);
        final int hc6 = Integer.hashCode(this.critical) + hc5;
        return hc6;
    }

    @Override
    final public String toString() {
        // The fields appear in constructor order, which differs from the key order used by toMap.
        final String s = "ScanSummary(total=" + this.total + ", scanned=" + this.scanned + ", threats=" + this.threats + ", suspicious=" + this.suspicious + ", durationMs=" + this.durationMs + ", critical=" + this.critical + ")";
        return s;
    }
}
