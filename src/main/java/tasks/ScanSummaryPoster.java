package tasks;

import app.scan.ScanSummary;
import io.flutter.plugin.common.MethodChannel;
import ru.caltemex.caltemex_antivirus.MainActivity;

/** Answers the scan call with the summary, on the main thread. */
public final class ScanSummaryPoster implements Runnable {
    public final MainActivity activity;
    public final ScanSummary summary;
    public final MethodChannel.Result result;
    public final int kind;

    public ScanSummaryPoster(MainActivity activity, ScanSummary summary, MethodChannel.Result result, int kind) {
        this.activity = activity;
        this.summary = summary;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        result.success(summary.toMap());
    }
}
