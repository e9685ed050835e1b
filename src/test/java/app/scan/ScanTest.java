/*
 * Drives the scan, cancel and threat-notification channel methods end to end through the launched
 * activity. A scan walks the installed packages, sends `scanProgress` and `threatFound` calls back
 * over the channel, and answers with a summary map. `cancelScan` sets the engine's `cancelled`
 * flag, which makes a running scan fail. The cancel test holds the `SignatureDatabase` class lock
 * to keep the scan thread stuck while the cancel lands.
 */
package app.scan;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import ru.caltemex.caltemex_antivirus.MainActivity;
import testing.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTest {
    /**
     * The argument map that leaves system packages out of the scan.
     */
    private static final Map<String, Object> USER_APPS = Collections.singletonMap("includeSystemApps", false);

    @Test
    public void scanReportsProgressThreatsAndSummary() throws Exception {
        install("com.example.eicar", file(EICAR));
        install("com.example.notes", file(new byte[]{1, 2, 3}));
        app.getPackageManager().setInstallerPackageName("com.example.notes", "com.android.vending");
        install("com.example.system", file(new byte[]{4})).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        MainActivity activity = launch();
        // Counting the system app gives four: three installs plus this app. Clearing the recorded
        // calls leaves only the second scan's callbacks for the loop below.
        assertEquals(4, call(activity, "scan", Collections.singletonMap("includeSystemApps", true)).map().get("total"));
        invoked(activity).clear();

        Map<String, Object> summary = call(activity, "scan", USER_APPS).map();
        int total = (Integer) summary.get("total"); // the two apps and this one, not the system app
        assertEquals(3, total);
        assertEquals(3, summary.get("scanned"));
        // Only the EICAR package is a threat, at critical level; the store-installed notes app
        // raises nothing.
        assertEquals(1, summary.get("threats"));
        assertEquals(1, summary.get("critical"));
        assertEquals(0, summary.get("suspicious"));

        int progress = 0;
        List<Map<?, ?>> threats = new ArrayList<>();
        List<Object> labels = new ArrayList<>();
        for (MethodCall call : invoked(activity)) {
            if (call.method.equals("scanProgress")) {
                // `processed` rises by one with each progress call, so the final count must equal
                // `total`.
                assertEquals(++progress, ((Map<?, ?>) call.arguments).get("processed"));
                labels.add(((Map<?, ?>) call.arguments).get("current"));
            } else if (call.method.equals("threatFound")) {
                threats.add((Map<?, ?>) call.arguments);
            }
        }
        assertEquals(total, progress);
        assertTrue(labels.contains("Спектр Антивирус")); // the label, else the package name
        assertTrue(labels.contains("com.example.notes"));
        assertEquals(1, threats.size());
        assertEquals("com.example.eicar", threats.get(0).get("packageName"));
        // The signature hit arrives as a nested map carrying the threat name.
        assertEquals("EICAR-Test-File", ((Map<?, ?>) threats.get(0).get("signatureHit")).get("threatName"));
    }

    @Test
    public void cancelScanEndsTheRunningScanAndTheNextScanRuns() throws Exception {
        // The APK path is a cache file the test never writes, so this package can't be read.
        install("com.example.gone", new File(app.getCacheDir(), "removed.apk"));
        MainActivity activity = launch();
        Answer scan;
        // The scan thread loads the database under this lock: hold it there while the UI cancels.
        synchronized (SignatureDatabase.class) {
            // Clearing the instance forces the scan thread to load the database, which needs the
            // lock held here, so the thread blocks.
            SignatureDatabase.instance = null;
            scan = send(activity, "scan", USER_APPS);
            // Idles the main looper so the scan call gets dispatched, then polls until the scan
            // thread shows as BLOCKED.
            while (!blocked("caltemex-scan")) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(true, call(activity, "cancelScan", null).value);
            assertTrue(activity.engine.cancelled.get());
        }
        // Once the lock is released the scan sees the flag and fails with code `scan_failed` and
        // message `cancelled`.
        scan.await();
        assertEquals("scan_failed", scan.code);
        assertEquals("cancelled", scan.message);

        Map<String, Object> summary = call(activity, "scan", USER_APPS).map();
        // A new scan clears the flag before running, so it completes.
        assertFalse(activity.engine.cancelled.get());
        assertEquals(2, summary.get("total"));
        assertEquals(1, summary.get("scanned")); // an APK that can't be read is counted, not scanned
    }

    private static boolean blocked(String threadName) {
        // Finds a live thread by name and reports whether it is waiting on a monitor.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName) && thread.getState() == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void scanWithoutEngineAnswersNoEngine() throws Exception {
        MainActivity activity = launch();
        // With the engine field nulled, `scan` answers with the `no_engine` error code.
        activity.engine = null;
        Answer answer = call(activity, "scan", USER_APPS);
        assertEquals("no_engine", answer.code);
    }

    @Test
    public void notifyThreatAnalyzesAndNotifies() throws Exception {
        install("com.example.sms", file(new byte[]{7}), SMS_PERMISSIONS);
        MainActivity activity = launch();
        // A missing `packageName` gives `bad_args`, while an unknown package answers null with no
        // error.
        assertEquals("bad_args", call(activity, "notifyThreat", Collections.emptyMap()).code);
        Answer missing = call(activity, "notifyThreat", Collections.singletonMap("packageName", "com.none"));
        assertTrue(missing.done);
        assertNull(missing.value);

        Map<String, Object> verdict = call(activity, "notifyThreat", Collections.singletonMap("packageName", "com.example.sms")).map();
        // A sideloaded app with the SMS permissions is MEDIUM. It is posted as a suspicious
        // notification on the threats channel, which must exist, and tapping it opens the main
        // activity.
        assertEquals("MEDIUM", verdict.get("severity"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("caltemex_threats", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("caltemex_threats"));
        assertEquals("Подозрительно: com.example.sms", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
