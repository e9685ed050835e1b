/*
 * Reacts to package broadcasts for other apps: an installed or replaced package is appended to the
 * pending_packages set in caltemex_queue_prefs and handed to PackageScanWorker, while a removal is
 * only logged. Intents without an action, a package URI or a package name are ignored.
 */
package ru.caltemex.caltemex_antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PackageInstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        String pkgName = data.getSchemeSpecificPart();
        if (pkgName != null && pkgName.length() != 0) {
            // Skipping the app's own package keeps an update of this app from queuing a scan of
            // itself.
            if (pkgName.equals(context.getPackageName())) {
                return;
            }

            switch (action) {
                case "android.intent.action.PACKAGE_REPLACED":
                    break;
                case "android.intent.action.PACKAGE_REMOVED":
                    Log.i("CaltemexPkgReceiver", "Package removed: " + pkgName);
                    return;
                case "android.intent.action.PACKAGE_ADDED":
                    break;
                default:
                    return;
            }

            // An update arrives as PACKAGE_ADDED with EXTRA_REPLACING set and also as
            // PACKAGE_REPLACED; dropping the first scans each update once.
            if (action.equals("android.intent.action.PACKAGE_ADDED")
                    && intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                return;
            }

            Log.i("CaltemexPkgReceiver", "New package: " + pkgName + " -> enqueue scan");
            Context ctx = context.getApplicationContext();

            SharedPreferences prefs = ctx.getSharedPreferences("caltemex_queue_prefs", 0);
            Set<String> current = prefs.getStringSet("pending_packages", Collections.emptySet());
            // The set from getStringSet must not be modified, so a copy is edited; LinkedHashSet
            // keeps queue order and a name already queued is not added twice.
            Set updated = new LinkedHashSet(current);
            updated.add(pkgName);
            prefs.edit().putStringSet("pending_packages", updated).apply();

            Intent serviceIntent = new Intent(ctx, PackageScanWorker.class);
            serviceIntent.putExtra("package_name", pkgName);
            // From API 26 this needs startForegroundService, which obliges the worker to call
            // startForeground soon after, as it does first in onStartCommand.
            if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
            return;
        }

    }
}
