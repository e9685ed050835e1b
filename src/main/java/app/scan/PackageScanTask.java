/*
 * Scans one installed package on behalf of PackageScanWorker and then shuts the worker down.
 * invoke builds a fresh ScanEngine on the application context, looks up the package, labels it and
 * analyses it against the cached signature database. CRITICAL and HIGH verdicts raise a
 * notification and record the package as the pending modal. MEDIUM verdicts only raise a
 * notification, and any other severity is silent.
 */
package app.scan;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import compat.PermissionCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import ru.caltemex.caltemex_antivirus.PackageScanWorker;

public final class PackageScanTask implements Function0 {
    public final PackageScanWorker worker;
    public final String packageName;

    public PackageScanTask(PackageScanWorker packageScanWorker, String packageName) {
        this.worker = packageScanWorker;
        this.packageName = packageName;
    }

    @Override
    public final Object invoke() {
        PackageScanWorker packageScanWorker = this.worker;
        String str = this.packageName;
        try {
            Context applicationContext = packageScanWorker.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            ScanEngine scanEngine = new ScanEngine(applicationContext);
            // getPackageInfo throws if the package is gone, for example after a quick uninstall.
            // That failure and any later one are logged by the catch below and not rethrown.
            PackageInfo packageInfo = packageScanWorker.getPackageManager().getPackageInfo(str, 0);
            Intrinsics.checkNotNull(packageInfo);
            String label = scanEngine.labelOf(packageInfo, str);
            Intrinsics.checkNotNullParameter(label, "label");
            ScanVerdict verdict = scanEngine.analyze(packageInfo, label, SignatureDatabase.CACHE.getSignatureDb(applicationContext, false));
            Severity severity = verdict.severity;
            // The order matters for CRITICAL and HIGH: the notification is posted first, then the
            // package is stored for the in-app modal that getPendingModal later reads.
            if (severity != Severity.CRITICAL && severity != Severity.HIGH) {
                if (severity == Severity.MEDIUM) {
                    Context applicationContext2 = packageScanWorker.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                    PermissionCompat.notifyThreat(applicationContext2, verdict);
                }
            } else {
                Context applicationContext3 = packageScanWorker.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
                PermissionCompat.notifyThreat(applicationContext3, verdict);
                Context applicationContext4 = packageScanWorker.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext4, "getApplicationContext(...)");
                PackageScanWorker.setPendingModal(applicationContext4, verdict.packageName);
            }
        } catch (Exception e) {
            Log.e("CaltemexPkgScanWorker", "package scan failed", e);
        } finally {
            // The finally block removes the foreground notification and stops the service on every
            // path, including failure, so the worker never stays running after one package.
            packageScanWorker.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            packageScanWorker.stopSelf();
        }
        return Unit.INSTANCE;
    }
}
