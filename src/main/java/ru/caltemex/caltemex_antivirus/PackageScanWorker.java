/*
 * Foreground service that scans one package: each start posts an ongoing minimum-priority
 * notification with id 4200, then runs PackageScanTask on a caltemex-pkg-scan thread, or removes
 * the notification and stops when no package name was given. setPendingModal writes to the same
 * caltemex_queue_prefs file the install receiver uses.
 */
package ru.caltemex.caltemex_antivirus;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.notification.NotificationBuilder;

import app.scan.PackageScanTask;

import kotlin.concurrent.ThreadsKt;

public final class PackageScanWorker extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public static void setPendingModal(Context ctx, String packageName) {
        ctx.getSharedPreferences("caltemex_queue_prefs", 0).edit()
                .putString("pending_modal_pkg", packageName)
                .putBoolean("has_pending_modal", true)
                .apply();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationBuilder builder = new NotificationBuilder(this, "caltemex_protect_status");

        builder.notification.icon = R.drawable.ic_stat_shield;

        builder.contentTitle = NotificationBuilder.limitLength("Спектр проверяет новое приложение");

        builder.priority = Notification.PRIORITY_MIN;
        builder.addFlag(Notification.FLAG_ONGOING_EVENT);
        Notification notification = builder.build();

        // Called before the extra is checked, because a service started with
        // startForegroundService must call it even when there is nothing to scan.
        this.startForeground(4200, notification);

        // A null intent and a missing extra both become the empty string, which takes the stop
        // path.
        String pkg = intent != null ? intent.getStringExtra("package_name") : null;
        if (pkg == null) {
            pkg = "";
        }

        if (pkg.length() > 0) {
            ThreadsKt.thread(true, false, null, "caltemex-pkg-scan", -1, new PackageScanTask(this, pkg));
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }

        // A service killed mid-scan is not restarted by the system.
        return START_NOT_STICKY;
    }
}
