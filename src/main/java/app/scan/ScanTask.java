/*
 * Runnable posted from BridgeHandler's scan branch. On the main thread it wires two event
 * forwarders (progress and threat) and two outcome forwarders (done and error) around one Result
 * into a ScanJob. It then starts that job on a new thread, so the engine never blocks the UI.
 */
package app.scan;

import kotlin.concurrent.ThreadsKt;
import io.flutter.plugin.common.MethodChannel;
import ru.caltemex.caltemex_antivirus.MainActivity;

public final class ScanTask implements Runnable {
    public final ScanEngine engine;
    public final boolean includeSystemApps;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public ScanTask(ScanEngine engine, boolean includeSystemApps, MainActivity activity, MethodChannel.Result result) {
        this.engine = engine;
        this.includeSystemApps = includeSystemApps;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        ScanEventForwarder eventForwarder = new ScanEventForwarder(activity, 0);
        ScanEventForwarder threat = new ScanEventForwarder(activity, 1);
        MethodChannel.Result result = this.result;
        ScanOutcomeForwarder doneOutcome = new ScanOutcomeForwarder(activity, result, 0);
        ScanOutcomeForwarder error = new ScanOutcomeForwarder(activity, result, 1);
        ScanEngine engine = this.engine;
        ScanJob scanRunnable = new ScanJob(engine, eventForwarder, threat, this.includeSystemApps, doneOutcome, error);
        // Starts a non-daemon thread named caltemex-scan at once, with the default priority,
        // running the job wrapped in a WarmupTask.
        ThreadsKt.thread(true, false, null, "caltemex-scan", -1, new WarmupTask(2, scanRunnable));
    }
}
