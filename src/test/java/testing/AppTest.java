/*
 * Base class for the app's Robolectric tests. Before each test it clears the SignatureDatabase
 * singleton and takes the test Application. It provides helpers to write APK files, register
 * installed packages and start MainActivity, then waits for the background update thread to
 * finish. It talks to the activity through the engine's method channel the way the Dart side
 * would, and an Answer collects the reply.
 */
package testing;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.scan.SignatureDatabase;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.caltemex.caltemex_antivirus.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs a test on the Robolectric device, with the app started the way the Flutter host starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * These are the ASCII bytes of the standard EICAR test string, which scanners report as a
     * detection although it is harmless.
     */
    public static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
            .getBytes(StandardCharsets.US_ASCII);
    public static final String[] SMS_PERMISSIONS = {"android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.READ_CONTACTS", "android.permission.INTERNET"};

    protected Application app;

    @Before
    public void resetProcess() {
        // The instance is static and outlives a test in the same JVM, so without this line a
        // database loaded by one test would leak into the next.
        SignatureDatabase.instance = null; // each test is a new process
        app = RuntimeEnvironment.getApplication();
    }

    protected File file(byte[] data) throws IOException {
        // The file is created under the cache directory with an .apk suffix, and Files.write
        // returns its path for the conversion back to File.
        return Files.write(File.createTempFile("apk", ".apk", app.getCacheDir()).toPath(), data).toFile();
    }

    protected PackageInfo install(String packageName, File apk, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // After registration through the shadow, PackageManager queries in the test return this
        // package.
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** Starts MainActivity with today's update already done, so that no download is tried. */
    protected MainActivity launch() throws InterruptedException {
        // The time is stored in seconds, not milliseconds. commit writes synchronously, so the
        // value is set before the activity reads it.
        app.getSharedPreferences("caltemex_update_prefs", 0).edit()
                .putLong("last_sig_update_utc", System.currentTimeMillis() / 1000).commit();
        return launchAsIs();
    }

    protected MainActivity launchAsIs() throws InterruptedException {
        // setup drives the activity through create, start and resume, which is where the engine is
        // configured.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This waits for the update thread if it was started, so that its results are in place
        // before the test goes on.
        join("caltemex-sig-update");
        return activity;
    }

    protected static void join(String threadName) throws InterruptedException {
        // getAllStackTraces lists only live threads, so a thread that has already finished is
        // skipped and a thread that was never started costs nothing. Each join waits at most 30
        // seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) {
                thread.join(30000);
            }
        }
    }

    protected static Answer send(MainActivity activity, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        // The call goes to the handler that the activity registered on the
        // ru.caltemex.antivirus/engine channel. The handler may answer later, from another thread.
        activity.getFlutterEngine().getDartExecutor()
                .dispatch("ru.caltemex.antivirus/engine", new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Sends a call and idles the main looper until it is answered. */
    protected static Answer call(MainActivity activity, String method, Map<String, Object> arguments) throws InterruptedException {
        return send(activity, method, arguments).await();
    }

    protected static List<MethodCall> invoked(MainActivity activity) {
        // Lists the calls that the app invoked toward the Dart side, in order.
        return activity.getFlutterEngine().getDartExecutor().sent;
    }

    protected static Intent nextStarted(Application app) {
        // The main looper is idled first, so that activity starts posted to it are recorded before
        // the next intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The Flutter side's view of one answer. */
    public static final class Answer implements MethodChannel.Result {
        /**
         * done is volatile because the reply may arrive on a worker thread while await polls for
         * it on the test thread.
         */
        public volatile boolean done;
        public boolean notImplemented;
        public Object value;
        public String code, message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        public Answer await() throws InterruptedException {
            // The loop waits up to 3000 rounds of 10 ms, about 30 seconds. Each round idles the
            // main looper so that replies posted to it are delivered.
            for (int i = 0; i < 3000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("answered", done);
            return this;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            return (Map<String, Object>) value;
        }
    }
}
