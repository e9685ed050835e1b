/*
 * Five ordered risk levels. Each pairs a numeric code equal to its declaration position (0 for
 * CLEAN up to 4 for CRITICAL) with a display label.
 */
package app.scan;

import app.security.CacheSpec;

public enum Severity {
    CLEAN(0, "Безопасно"),
    LOW(1, "Низкий риск"),
    MEDIUM(2, "Подозрительно"),
    HIGH(3, "Высокий риск"),
    CRITICAL(4, "Угроза");

    public final int code;
    public final String label;

    public static final CacheSpec CACHE = new CacheSpec(24, false);

    Severity(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
