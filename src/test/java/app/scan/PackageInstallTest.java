/*
 * Follows a newly installed package from the system broadcast to the background scan. `broadcast`
 * resolves the receiver declared in the manifest and runs it, which queues the package in
 * preferences and starts the scan service. `scanInstalled` runs that service in the foreground,
 * waits for its worker thread and returns the posted notifications. The tests then check the
 * threat notification and the pending-modal package, which the main activity hands out only once.
 */
package app.scan;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

import ru.caltemex.caltemex_antivirus.MainActivity;
import ru.caltemex.caltemex_antivirus.PackageInstallReceiver;
import ru.caltemex.caltemex_antivirus.PackageScanWorker;
import testing.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PackageInstallTest extends AppTest {
    /** Delivers a package broadcast the way the device does, to the receivers that the manifest declares. */
    private Intent broadcast(String action, String packageName, boolean replacing) throws Exception {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
        // The broadcast is resolved through the package manager, so the manifest must declare
        // exactly one receiver for this action and package URI. The receiver is then built by
        // reflection from the resolved class name.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        assertEquals(PackageInstallReceiver.class.getName(), receivers.get(0).activityInfo.name);
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, intent);
        // Null when the receiver started no service, which the skip cases assert.
        return shadowOf(app).getNextStartedService();
    }

    private List<Notification> scanInstalled(Intent service) throws Exception {
        // `startCommand(0, 1)` runs one start command, and `get` returns the service instance for
        // the shadow checks.
        PackageScanWorker worker = Robolectric.buildService(PackageScanWorker.class, service).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(worker).getLastForegroundNotification();
        assertEquals("caltemex_protect_status", foreground.getChannelId());
        assertEquals(2131230826, foreground.icon);
        // The scan runs on a named thread, so the test joins it before checking that the service
        // stopped itself and what it posted.
        join("caltemex-pkg-scan");
        assertTrue(shadowOf(worker).isStoppedBySelf());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newThreatIsQueuedScannedNotifiedAndLeftForTheModal() throws Exception {
        install("com.example.eicar", file(EICAR));
        Intent service = broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.eicar", false);
        // The package is queued in preferences as soon as the broadcast is handled, before any
        // scan runs.
        assertEquals(Collections.singleton("com.example.eicar"),
                app.getSharedPreferences("caltemex_queue_prefs", 0).getStringSet("pending_packages", null));
        assertEquals(PackageScanWorker.class.getName(), service.getComponent().getClassName());
        assertEquals("com.example.eicar", service.getStringExtra("package_name"));

        List<Notification> posted = scanInstalled(service);
        assertEquals(1, posted.size());
        assertEquals("caltemex_threats", posted.get(0).getChannelId());
        // A threat is titled with the package name on the threats channel, not on the status
        // channel used for the foreground notification.
        assertEquals("Угроза: com.example.eicar", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        MainActivity activity = launch();
        // The pending threat is handed out once; a second call answers null.
        assertEquals("com.example.eicar", call(activity, "getPendingModal", null).value);
        assertNull(call(activity, "getPendingModal", null).value);
    }

    @Test
    public void suspiciousAppIsNotifiedWithoutModal() throws Exception {
        install("com.example.sms", file(new byte[]{9}), SMS_PERMISSIONS);
        assertEquals(1, scanInstalled(broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.sms", false)).size());
        // A suspicious verdict still posts one notification but leaves no pending modal package.
        assertNull(app.getSharedPreferences("caltemex_queue_prefs", 0).getString("pending_modal_pkg", null));
    }

    @Test
    public void replacingAddsRemovalsAndThisAppAreNotScanned() throws Exception {
        // A replacing install, this app's own package and a removal all start no service and queue
        // nothing; the removal is only logged.
        assertNull(broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.old", true));
        assertNull(broadcast(Intent.ACTION_PACKAGE_ADDED, app.getPackageName(), false));
        assertNull(broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.old", false));
        assertTrue(BridgeTest.logged("CaltemexPkgReceiver", "Package removed: com.example.old"));
        assertNull(app.getSharedPreferences("caltemex_queue_prefs", 0).getStringSet("pending_packages", null));
    }
}
