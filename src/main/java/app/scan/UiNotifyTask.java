/*
 * Wraps one of three UI notifications in a Runnable. The int kind selects the case, and run()
 * casts the loosely typed target and arg to match it. Kind 0 sends a ScanVerdict's map as
 * threatFound on the activity's method channel. Kind 1 fails a pending MethodChannel.Result with
 * the code scan_failed. Kind 2 sends processed, total and current progress as scanProgress.
 */
package app.scan;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import ru.caltemex.caltemex_antivirus.MainActivity;

public final class UiNotifyTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public UiNotifyTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Kinds other than 0, 1 and 2 do nothing. A target or arg of the wrong type for its kind
        // throws ClassCastException.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                ScanVerdict verdict = (ScanVerdict) arg;
                MethodChannel channel = activity.methodChannel;
                // When the activity has no channel yet, the event is dropped rather than queued.
                if (channel != null) {
                    channel.invokeMethod("threatFound", verdict.toMap(), null);
                }
                break;
            }
            case 1: {
                MethodChannel.Result result = (MethodChannel.Result) target;
                String message = (String) arg;
                result.error("scan_failed", message, null);
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                ScanProgress progress = (ScanProgress) arg;
                MethodChannel channel = activity.methodChannel;
                if (channel != null) {
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("processed", progress.processed);
                    pairs[1] = new Pair("total", progress.total);
                    pairs[2] = new Pair("current", progress.currentLabel);
                    channel.invokeMethod("scanProgress", MapsKt.mapOf(pairs), null);
                }
                break;
            }
        }
    }
}
