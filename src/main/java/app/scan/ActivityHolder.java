/*
 * Pairs a fixed Activity with a mutable pendingResult slot that other code can fill in.
 */
package app.scan;

import android.app.Activity;

public final class ActivityHolder {
    public ResultForwarder pendingResult;
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
