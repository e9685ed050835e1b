/*
 * Finishes a scan's Flutter Result on the main thread. Mode 0 takes a ScanSummary and posts a
 * ScanSummaryPoster. Any other mode takes an error string and posts a UiNotifyTask. ScanTask
 * creates one of each around the same Result, and ScanJob invokes only one of them per scan.
 */
package app.scan;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ru.caltemex.caltemex_antivirus.MainActivity;
import tasks.ScanSummaryPoster;

public final class ScanOutcomeForwarder implements Function1 {
    public final int mode;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public ScanOutcomeForwarder(MainActivity activity, MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Object invoke(Object value) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result result = this.result;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                ScanSummary s = (ScanSummary) value;
                Intrinsics.checkNotNullParameter(s, "s");
                // Posting to the main handler means the Result is answered on the main thread,
                // although ScanJob calls this from the scan thread.
                activity.mainHandler.post(new ScanSummaryPoster(activity, s, result, 7));
                return unit;
            default:
                String err = (String) value;
                Intrinsics.checkNotNullParameter(err, "err");
                activity.mainHandler.post(new UiNotifyTask(1, result, err));
                return unit;
        }
    }
}
