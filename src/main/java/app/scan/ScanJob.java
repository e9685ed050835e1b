/*
 * Body of the background scan thread. It runs the engine's full scan with the progress and threat
 * callbacks and reports exactly one outcome: the summary to onDone, or an error string to onError.
 */
package app.scan;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ScanJob implements Function0 {
    public final ScanEngine engine;
    public final ScanEventForwarder onProgress;
    public final ScanEventForwarder onThreat;
    public final boolean includeSystemApps;
    public final ScanOutcomeForwarder onDone;
    public final ScanOutcomeForwarder onError;

    public ScanJob(ScanEngine engine, ScanEventForwarder onProgress, ScanEventForwarder onThreat, boolean includeSystemApps, ScanOutcomeForwarder onDone, ScanOutcomeForwarder onError) {
        this.engine = engine;
        this.onProgress = onProgress;
        this.onThreat = onThreat;
        this.includeSystemApps = includeSystemApps;
        this.onDone = onDone;
        this.onError = onError;
    }

    @Override
    public final Object invoke() {
        try {
            ScanSummary summary = ScanEngine.runScan(engine, onProgress, onThreat, includeSystemApps);
            onDone.invoke(summary);
        } catch (ScanCancelledException unused) {
            onError.invoke("cancelled");
        } catch (Exception e) {
            Log.e("CaltemexScanEngine", "Scan failed", e);
            String msg = e.getMessage();
            // An exception without a message falls back to scan_failed. onError rejects null, so
            // this keeps the error report from failing itself.
            if (msg == null) msg = "scan_failed";
            onError.invoke(msg);
        }
        return Unit.INSTANCE;
    }
}
