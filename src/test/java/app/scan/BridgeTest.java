/*
 * Tests the main activity's method-channel bridge from the host side. Each test launches the
 * activity and invokes a channel method. `call` is used where the answer comes back at once, and
 * `send` returns a pending `Answer`. The test then acts as the system: it grants permissions,
 * delivers permission results and clicks dialog buttons, and checks the value answered or the
 * intent started. In the permission tests the order is request, then system callback, then
 * `await`; the assertions show the answer stays not done until the callback or button click
 * arrives.
 */
package app.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import ru.caltemex.caltemex_antivirus.MainActivity;
import testing.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTest {
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * The notification permission is the only entry the permission map has in these tests, so
     * every expected map is a singleton keyed by it.
     */
    private static final Map<String, Object> DENIED = Collections.singletonMap(NOTIFICATIONS, false);

    @Test
    public void smallCallsAnswerFromTheDevice() throws Exception {
        MainActivity activity = launch();
        // The answer is compared by its string form, so key order and the test device's SDK level
        // of 35 are both pinned here.
        assertEquals("{platform=android, sdk=35}", call(activity, "engineReady", null).value.toString());
        assertEquals(35, call(activity, "deviceInfo", null).map().get("sdk"));
        // The secure setting is written first, so `androidId` has this value to read when it is
        // called.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2c3");
        assertEquals("a1b2c3", call(activity, "androidId", null).value);
        // An unknown method name must come back as not-implemented, not as an error or a null
        // result.
        assertTrue(call(activity, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void checkPermissionsAndRequestsOfGrantedOnesAnswerAtOnce() throws Exception {
        MainActivity activity = launch();
        // On a fresh launch the permission is not granted, so the map holds false.
        assertEquals(DENIED, call(activity, "checkPermissions", null).value);
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        Map<String, Object> granted = Collections.singletonMap(NOTIFICATIONS, true);
        assertEquals(granted, call(activity, "checkPermissions", null).value);
        // Once granted, both request methods answer at once with the current map; the two null
        // checks below confirm no system request and no dialog happened.
        assertEquals(granted, call(activity, "requestAllPermissions", null).value);
        assertEquals(granted, call(activity, "requestNotificationPermission", null).value);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void requestAllPermissionsAnswersWhenTheSystemHas() throws Exception {
        MainActivity activity = launch();
        Answer answer = send(activity, "requestAllPermissions", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The later result must be delivered with this same request code to complete the pending
        // answer.
        assertEquals(7001, request.requestCode);
        assertFalse(answer.done);
        // A denied grant for the requested array completes the answer with the denied map and logs
        // the denied names.
        activity.onRequestPermissionsResult(7001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, answer.await().value);
        assertTrue(logged("CaltemexPermissions", "some permissions denied: " + NOTIFICATIONS));
    }

    @Test
    public void notificationDialogNotNowAnswersTheStatus() throws Exception {
        MainActivity activity = launch();
        Answer answer = send(activity, "requestNotificationPermission", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without the permission, the notification request first shows an explanation dialog
        // instead of asking the system, and nothing is answered until a button is pressed.
        assertEquals("Разрешение на уведомления", shadowOf(dialog).getTitle().toString());
        assertFalse(answer.done);
        // The negative button answers with the current status and never reaches the system
        // request.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(DENIED, answer.await().value);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void notificationDeniedForGoodLeadsToTheSettings() throws Exception {
        MainActivity activity = launch();
        Answer answer = send(activity, "requestNotificationPermission", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(app); // idles the click through; the system's permission screen
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The positive button leads to a system request whose code differs from the
        // all-permissions code, so the two results can't be confused.
        assertEquals(7002, request.requestCode);
        activity.onRequestPermissionsResult(7002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, answer.await().value);

        // A denial from the system opens a second dialog; its positive button opens this app's
        // details page in the system settings.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Уведомления отключены", shadowOf(settings).getTitle().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = nextStarted(app);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:ru.caltemex.caltemex_antivirus", intent.getData().toString());
    }

    @Test
    public void intentCallsStartTheirActivities() throws Exception {
        MainActivity activity = launch();
        // With no arguments the app's own package is the target; with a `packageName` argument
        // that package goes into the `package:` URI instead.
        assertEquals(true, call(activity, "openAppSettings", null).value);
        assertEquals("package:ru.caltemex.caltemex_antivirus", nextStarted(app).getData().toString());
        assertEquals(true, call(activity, "openAppSettings", pkg("com.x")).value);
        assertEquals("package:com.x", nextStarted(app).getData().toString());

        assertEquals(true, call(activity, "openNotificationSettings", null).value);
        Intent notifications = nextStarted(app);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        // The notification settings intent carries the package as an extra, not as URI data.
        assertEquals(activity.getPackageName(), notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));

        assertEquals(true, call(activity, "uninstallApp", pkg("com.x")).value);
        Intent delete = nextStarted(app);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.x", delete.getData().toString());

        // A package that isn't installed gives false; this app's own package starts its main
        // activity.
        assertEquals(false, call(activity, "openApp", pkg("com.none")).value);
        assertEquals(true, call(activity, "openApp", pkg(activity.getPackageName())).value);
        assertEquals(MainActivity.class.getName(), nextStarted(app).getComponent().getClassName());

        // An empty url answers false and starts nothing, which `nextStarted` returning null
        // confirms.
        assertEquals(false, call(activity, "openUrl", Collections.singletonMap("url", "")).value);
        assertNull(nextStarted(app));
        assertEquals(true, call(activity, "openUrl", Collections.singletonMap("url", "https://example.org/pay")).value);
        assertEquals("https://example.org/pay", nextStarted(app).getData().toString());

        assertEquals(true, call(activity, "openStore", pkg("com.x")).value);
        // The store link is a `market:` details URI built from the package name.
        assertEquals("market://details?id=com.x", nextStarted(app).getData().toString());
    }

    @Test
    public void keyEventReplyReachesTheResponseHandler() throws Exception {
        // Two slots record the flag from each reply in call order, and `calls` counts the replies.
        boolean[] handled = new boolean[2];
        int[] calls = new int[1];
        KeyEventChannel.EventResponseHandler handler = isHandled -> handled[calls[0]++] = isHandled;
        BridgeHandler reply = new BridgeHandler(new BridgeHandler(handler));
        // A reply with `handled` true passes true on. A reply without the key still calls the
        // handler, with false, and logs the JSON error under the key-event tag.
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{}"));
        assertEquals(2, calls[0]);
        assertTrue(handled[0]);
        assertFalse(handled[1]);
        assertTrue(logged("KeyEventChannel", "Unable to unpack JSON message: org.json.JSONException: No value for handled"));
    }

    private static Map<String, Object> pkg(String packageName) {
        // Builds the single-key argument map that the package-taking channel methods read.
        return Collections.singletonMap("packageName", packageName);
    }

    static boolean logged(String tag, String message) {
        // Searches the log entries captured by Robolectric for the tag and returns true on an
        // exact message match; `PackageInstallTest` uses it too.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
