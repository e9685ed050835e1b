/*
 * Relays scan-engine events to the UI thread. Mode 0 treats the value as a ScanProgress, and any
 * other mode treats it as a ScanVerdict for a found threat. Each value is wrapped in a
 * UiNotifyTask and posted on the activity's main handler.
 */
package app.scan;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ru.caltemex.caltemex_antivirus.MainActivity;

public final class ScanEventForwarder implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public ScanEventForwarder(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        // Posting to the main handler lets the engine call this from its scan thread. A value of
        // the wrong type for the mode throws ClassCastException, and a null one fails the
        // parameter check.
        switch (mode) {
            case 0:
                ScanProgress p = (ScanProgress) value;
                Intrinsics.checkNotNullParameter(p, "p");
                activity.mainHandler.post(new UiNotifyTask(2, activity, p));
                return unit;
            default:
                ScanVerdict v = (ScanVerdict) value;
                Intrinsics.checkNotNullParameter(v, "v");
                activity.mainHandler.post(new UiNotifyTask(0, activity, v));
                return unit;
        }
    }
}
