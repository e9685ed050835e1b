package app.scan;

import dialogs.ScanDialog;
import android.app.Activity;

public final class ActivityHolder {
    public ScanDialog dialog;
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
