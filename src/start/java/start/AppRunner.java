package start;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.scan.SignatureDatabase;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.caltemex.caltemex_antivirus.MainActivity;
import ru.caltemex.caltemex_antivirus.PackageScanWorker;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (./start): launches MainActivity under Robolectric through the Flutter stand-in
 * and plays the Flutter UI's part and the device's. It is no test: surefire runs it only by name.
 * Arguments, read from target/start-args (the first line is the caller's folder):
 *   --apk FILE[=PACKAGE]  install FILE as a package (its manifest's name, or PACKAGE) before the launch
 *   --server URL          set the update-server setting before the launch
 *   --deny                the device denies permission requests (the default grants them)
 *   METHOD [JSON]         send a method call and idle until it is answered
 *   METHOD& [JSON]        send a method call and go on without waiting
 *   wait:METHOD           idle until the app invokes METHOD on the channel
 *   press:positive|negative  press a button of the dialog on screen
 *   added:PACKAGE         send PACKAGE_ADDED and run the PackageScanWorker that it starts
 *   replaced:PACKAGE      the same with PACKAGE_REPLACED, as an update sends it
 *   restart               end the app and start it again, with the app's data kept
 *   put:NAME=FILE         copy FILE into the app's files folder as NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    private static final String CHANNEL = "ru.caltemex.antivirus/engine";
    private final List<String> pending = new ArrayList<>();
    private Application app;
    private ActivityController<MainActivity> controller;
    private int shownCalls;
    private int shownLogs;
    private boolean deny;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/start-args"));
        File cwd = new File(lines.get(0));
        List<String> args = lines.subList(1, lines.size());
        app = RuntimeEnvironment.getApplication();
        int i = 0;
        for (; i < args.size() && args.get(i).startsWith("--"); i++) {
            String option = args.get(i);
            if (option.equals("--deny")) {
                deny = true;
            } else if (option.equals("--server")) {
                String url = args.get(++i);
                app.getSharedPreferences("caltemex_update_prefs", 0).edit().putString("update_server", url).commit();
                System.out.println("setting update_server = " + url);
            } else if (option.equals("--apk")) {
                install(cwd, args.get(++i));
            } else {
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        launch();
        for (; i < args.size(); i++) {
            String step = args.get(i);
            if (step.startsWith("wait:")) {
                String method = step.substring(5);
                System.out.println("== waiting for " + method);
                while (!invoked(method)) {
                    idle();
                }
            } else if (step.startsWith("press:")) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing()) {
                    System.out.println("== no dialog on screen");
                    continue;
                }
                int which = step.equals("press:positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
                System.out.println("== press " + dialog.getButton(which).getText());
                dialog.getButton(which).performClick();
            } else if (step.startsWith("added:")) {
                packageAdded(step.substring(6), Intent.ACTION_PACKAGE_ADDED);
            } else if (step.startsWith("replaced:")) {
                packageAdded(step.substring(9), Intent.ACTION_PACKAGE_REPLACED);
            } else if (step.equals("restart")) {
                System.out.println("== restart");
                controller.pause().stop().destroy();
                SignatureDatabase.instance = null; // a new process starts with no database in memory
                launch();
            } else if (step.startsWith("put:")) {
                String[] names = step.substring(4).split("=", 2);
                File source = new File(names[1]).isAbsolute() ? new File(names[1]) : new File(cwd, names[1]);
                Files.copy(source.toPath(), new File(app.getFilesDir(), names[0]).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("== put " + source + " as files/" + names[0]);
            } else {
                boolean wait = !step.endsWith("&");
                String method = wait ? step : step.substring(0, step.length() - 1);
                Object arguments = null;
                if (i + 1 < args.size() && args.get(i + 1).startsWith("{")) {
                    arguments = toMap(new JSONObject(args.get(++i)));
                }
                send(method, arguments, wait);
            }
            settle();
        }
        while (!pending.isEmpty()) {
            idle();
        }
        settle();
    }

    private void install(File cwd, String spec) {
        int eq = spec.indexOf('=');
        File file = new File(spec.substring(0, eq < 0 ? spec.length() : eq));
        if (!file.isAbsolute()) {
            file = new File(cwd, file.getPath());
        }
        PackageManager pm = app.getPackageManager();
        PackageInfo info = eq < 0 ? pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_PERMISSIONS
                | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS) : null;
        if (info == null) {
            info = new PackageInfo();
            info.packageName = spec.substring(eq + 1);
        }
        if (info.applicationInfo == null) {
            info.applicationInfo = new android.content.pm.ApplicationInfo();
        }
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = file.getAbsolutePath();
        info.applicationInfo.publicSourceDir = file.getAbsolutePath();
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        shadowOf(pm).installPackage(info);
        System.out.println("installed " + info.packageName + " from " + file);
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shownCalls = 0;
        System.out.println("== MainActivity started; waiting for the signature update");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("caltemex-sig-update")) {
                thread.join();
            }
        }
        settle();
    }

    private void send(String method, Object arguments, boolean wait) {
        System.out.println("-> " + method + (arguments == null ? "" : " " + arguments));
        pending.add(method);
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answered("<- " + method + " answered " + value);
            }

            @Override
            public void error(String code, String message, Object details) {
                answered("<- " + method + " error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                answered("<- " + method + " notImplemented");
            }

            private void answered(String line) {
                showCalls();
                System.out.println(line);
                pending.remove(method);
            }
        };
        executor().dispatch(CHANNEL, new MethodCall(method, arguments), result);
        while (wait && pending.contains(method)) {
            idle();
        }
    }

    private void packageAdded(String packageName, String action) throws Exception {
        System.out.println("== " + action + " " + packageName);
        // Robolectric registers manifest receivers without their data schemes, so the device's part is
        // played here: each receiver that the manifest declares for the intent gets it.
        Intent added = new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, action.equals(Intent.ACTION_PACKAGE_REPLACED));
        for (android.content.pm.ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            System.out.println("delivered to " + receiver.activityInfo.name);
            ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, added);
        }
        System.out.println("pending_packages = "
                + app.getSharedPreferences("caltemex_queue_prefs", 0).getStringSet("pending_packages", null));
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            System.out.println("no service started");
            return;
        }
        System.out.println("service started: " + service.getComponent().getShortClassName()
                + " package_name=" + service.getStringExtra("package_name"));
        PackageScanWorker worker = Robolectric.buildService(PackageScanWorker.class, service).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(worker).getLastForegroundNotification();
        if (foreground != null) {
            System.out.println("foreground notification on " + foreground.getChannelId() + " icon " + foreground.icon
                    + ": " + foreground.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("caltemex-pkg-scan")) {
                thread.join();
            }
        }
        System.out.println("service stopped: " + shadowOf(worker).isStoppedBySelf());
    }

    /** Shows what the app did since the last look: calls on the channel, logs, notifications, intents, dialogs. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        showCalls();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; shownLogs < logs.size(); shownLogs++) {
            ShadowLog.LogItem item = logs.get(shownLogs);
            if (item.tag.startsWith("Caltemex") || item.tag.startsWith("ProfileInstaller")) {
                System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String line = "notification on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown.add(line)) {
                System.out.println(line);
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started.toUri(0));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && shown.add("dialog " + System.identityHashCode(dialog))) {
            System.out.println("dialog shown: " + shadowOf(dialog).getTitle() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " | "
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        MainActivity activity = controller.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && shown.add("request " + System.identityHashCode(request))) {
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
            System.out.println("device " + (deny ? "denies " : "grants ") + String.join(", ", request.requestedPermissions)
                    + " (request " + request.requestCode + ")");
            if (!deny) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // The answer goes the way the system's permission screen sends it back to the activity.
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            try {
                java.lang.reflect.Method dispatch = android.app.Activity.class
                        .getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
                dispatch.setAccessible(true);
                dispatch.invoke(activity, request.requestCode, answer);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            settle();
        }
    }

    private void showCalls() {
        List<MethodCall> sent = executor().sent;
        for (; shownCalls < sent.size(); shownCalls++) {
            MethodCall call = sent.get(shownCalls);
            System.out.println("<= app invoked " + call.method + " " + call.arguments);
        }
    }

    private final java.util.Set<String> shown = new java.util.HashSet<>();

    private boolean invoked(String method) {
        for (MethodCall call : executor().sent) {
            if (call.method.equals(method)) {
                return true;
            }
        }
        return false;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        settle();
    }

    private DartExecutor executor() {
        return controller.get().getFlutterEngine().getDartExecutor();
    }

    private static Object toMap(Object json) throws org.json.JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toMap(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toMap(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
