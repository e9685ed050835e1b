/*
 * Routes Flutter method-channel calls by name to Android actions on the hosting MainActivity and
 * answers each through the supplied Result. It also serves as a reply callback for key events.
 * onMethodCall casts host to MainActivity, while reply casts host to BridgeHandler and passes the
 * unpacked flag to that inner instance's host, so the host type must match the role an instance is
 * used for. Most branches answer at once. scan answers later through ScanTask, posted on the main
 * handler. The two permission requests answer later through a ResultForwarder stored as the
 * holder's pendingResult. Null or unknown method names get notImplemented.
 */
package app.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.CacheSpec;
import compat.PermissionCompat;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import ru.caltemex.caltemex_antivirus.MainActivity;

public final class BridgeHandler implements MethodChannel.MethodCallHandler, BasicMessageChannel.Reply {
    /**
     * Untyped owner. It is cast to MainActivity for method calls and to BridgeHandler for
     * key-event replies, so a host of the wrong type fails with ClassCastException.
     */
    public final Object host;

    public BridgeHandler(Object host) {
        this.host = host;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The cast runs before the method name is examined, so even an unknown call needs a
        // MainActivity host.
        MainActivity activity = (MainActivity) this.host;
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method != null) {
            // z is a success flag shared by several branches and starts false. Branches set it
            // true only after startActivity returns without throwing, and scan reuses it as the
            // default for includeSystemApps.
            boolean z = false;
            switch (method) {
                case "uninstallApp":
                    String str = (String) call.argument("packageName");
                    // A missing packageName becomes an empty string rather than an error, and the
                    // intent is still sent with it.
                    if (str == null) {
                        str = "";
                    }
                    try {
                        // Opens the system uninstall screen through ACTION_DELETE with a package:
                        // URI. A true reply means only that the screen was launched, not that the
                        // app was removed.
                        Intent intent = new Intent("android.intent.action.DELETE");
                        intent.setData(Uri.fromParts("package", str, null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        z = true;
                    } catch (Exception unused) {
                    }
                    result.success(Boolean.valueOf(z));
                    return;
                    
                case "openApp":
                    String str2 = (String) call.argument("packageName");
                    if (str2 == null) {
                        str2 = "";
                    }
                    try {
                        // getLaunchIntentForPackage returns null for a package with no launcher
                        // entry or one that isn't installed. That leaves the reply false without
                        // any exception.
                        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(str2);
                        if (launch != null) {
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(launch);
                            z = true;
                        }
                    } catch (Exception unused2) {
                    }
                    result.success(Boolean.valueOf(z));
                    return;
                    
                case "openUrl":
                    String url = (String) call.argument("url");
                    String str3 = url != null ? url : "";
                    boolean z3 = false;
                    // An empty or missing url skips the launch and answers false. A launch that
                    // throws is logged as a warning with the url and also answers false.
                    if (str3.length() != 0) {
                        try {
                            Intent it = new Intent("android.intent.action.VIEW");
                            it.setData(Uri.parse(str3));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(it);
                            z3 = true;
                        } catch (Exception e) {
                            Log.w("CaltemexPay", "не удалось открыть ".concat(str3), e);
                        }
                    }
                    result.success(Boolean.valueOf(z3));
                    return;
                    
                case "requestNotificationPermission":
                    // The holder stores the pending callback, so the permission outcome can be
                    // delivered after a dialog or system prompt finishes.
                    ActivityHolder holder = (ActivityHolder) activity.permissionHelper.getValue();
                    ResultForwarder forwarder = new ResultForwarder(result, 0);
                    Activity holderActivity = holder.activity;
                    // The forwarder is registered before any early exit, so a later callback on
                    // the holder reaches this call's Result. A later request overwrites it.
                    holder.pendingResult = forwarder;
                    // Below API 33 notifications need no runtime permission, so the current status
                    // map is returned at once.
                    if (Build.VERSION.SDK_INT < 33) {
                        forwarder.invoke(PermissionCompat.statusOf(holderActivity));
                        return;
                    }
                    if (PermissionCompat.checkSelfPermission(holderActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        forwarder.invoke(PermissionCompat.statusOf(holderActivity));
                        return;
                    }
                    // Otherwise a non-cancelable dialog explains why the permission is needed. The
                    // Result is not answered here: the positive button goes through
                    // SettingsClickListener with the holder, and the negative button through
                    // DeclineClickListener, which holds the forwarder.
                    new AlertDialog.Builder(holderActivity)
                            .setTitle("Разрешение на уведомления")
                            .setMessage("Чтобы сообщать вам об обнаруженных вирусах и опасных приложениях, приложению нужно разрешение на показ уведомлений.\n\nБез него предупреждения о вирусах появляться не будут.")
                            .setPositiveButton("Разрешить", new SettingsClickListener(holder, 1))
                            .setNegativeButton("Не сейчас", new DeclineClickListener(forwarder, holder))
                            .setCancelable(false)
                            .show();
                    return;
                    
                case "checkPermissions":
                    Context applicationContext = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // Reads the current status map through the application context without
                    // prompting the user.
                    Map stMap = PermissionCompat.statusOf(applicationContext);
                    result.success(stMap);
                    return;
                    
                case "getSigDbInfo":
                    CacheSpec companion = SignatureDatabase.CACHE;
                    Context applicationContext2 = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                    // Passing false fetches the cached signature database without forcing a
                    // reload. The reply carries its entry count, version and source.
                    SignatureDatabase s = companion.getSignatureDb(applicationContext2, false);
                    result.success(MapsKt.mapOf(
                            new Pair("size", Integer.valueOf(s.signatures.size())),
                            new Pair("version", s.version),
                            new Pair("source", s.source)
                    ));
                    return;
                    
                case "scan":
                    Boolean includeSystem = (Boolean) call.argument("includeSystemApps");
                    // A missing includeSystemApps leaves z false, so system apps are excluded by
                    // default.
                    if (includeSystem != null) {
                        z = includeSystem.booleanValue();
                    }
                    ScanEngine engine = activity.engine;
                    if (engine != null) {
                        // The Result is not answered here. ScanTask starts the scan on a
                        // background thread, and the outcome forwarders answer it later on the
                        // main thread.
                        activity.mainHandler.post(new ScanTask(engine, z, activity, result));
                        return;
                    }
                    // Without an engine the call fails with no_engine instead of queuing anything.
                    result.error("no_engine", "engine not init", null);
                    return;
                    
                case "deviceInfo":
                    result.success(MapsKt.mapOf(
                            new Pair("sdk", Integer.valueOf(Build.VERSION.SDK_INT)),
                            new Pair("manufacturer", Build.MANUFACTURER),
                            new Pair("model", Build.MODEL)
                    ));
                    return;
                    
                case "requestAllPermissions":
                    ActivityHolder holder2 = (ActivityHolder) activity.permissionHelper.getValue();
                    ResultForwarder resultForwarder = new ResultForwarder(result, 1);
                    Activity activity2 = holder2.activity;
                    holder2.pendingResult = resultForwarder;
                    // Keeps only the required permissions that are not yet granted.
                    Iterable required = PermissionCompat.requiredPermissions();
                    ArrayList denied = new ArrayList<>();
                    for (Object obj : required) {
                        if (PermissionCompat.checkSelfPermission(activity2, (String) obj) != PackageManager.PERMISSION_GRANTED) {
                            denied.add(obj);
                        }
                    }
                    String[] missing = (String[]) denied.toArray(new String[0]);
                    // When nothing is missing, the status map is delivered at once through the
                    // forwarder.
                    if (missing.length == 0) {
                        resultForwarder.invoke(PermissionCompat.statusOf(activity2));
                        return;
                    }
                    // Otherwise the system prompt is raised with request code 7001, and the answer
                    // arrives later through the holder's pendingResult.
                    PermissionCompat.requestPermissions(activity2, missing, 7001);
                    return;
                    
                case "engineReady":
                    // A fixed handshake reply of platform and SDK level. It does not check whether
                    // activity.engine exists.
                    result.success(MapsKt.mapOf(
                            new Pair("platform", "android"),
                            new Pair("sdk", Integer.valueOf(Build.VERSION.SDK_INT))
                    ));
                    return;
                    
                case "reloadSigDb":
                    CacheSpec companion2 = SignatureDatabase.CACHE;
                    Context applicationContext3 = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
                    // The first call passes true to force a reload, and its return value is
                    // dropped. The database reported is the one fetched by the second call. Unlike
                    // getSigDbInfo, the reply omits source.
                    companion2.getSignatureDb(applicationContext3, true);
                    Context applicationContext4 = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext4, "getApplicationContext(...)");
                    SignatureDatabase s2 = companion2.getSignatureDb(applicationContext4, false);
                    result.success(MapsKt.mapOf(
                            new Pair("size", Integer.valueOf(s2.signatures.size())),
                            new Pair("version", s2.version)
                    ));
                    return;
                    
                case "cancelScan":
                    ScanEngine engine2 = activity.engine;
                    if (engine2 != null) {
                        // Only sets the engine's cancelled flag. The reply is true even when there
                        // is no engine.
                        engine2.cancelled.set(true);
                    }
                    result.success(Boolean.TRUE);
                    return;
                    
                case "openAppSettings":
                    String str4 = (String) call.argument("packageName");
                    if (str4 == null) {
                        // With no packageName argument, the settings of this app itself are
                        // opened.
                        str4 = activity.getPackageName();
                    }
                    Intrinsics.checkNotNull(str4);
                    result.success(Boolean.valueOf(activity.openAppSettings(str4)));
                    return;
                    
                case "androidId":
                    String finalA = null;
                    try {
                        // Returns ANDROID_ID, or null if the lookup throws.
                        finalA = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    } catch (Exception unused3) {
                    }
                    result.success(finalA);
                    return;
                    
                case "getPendingModal":
                    // Read-and-clear: the stored package is returned once, then the entry is
                    // removed and has_pending_modal is set to false, so a repeat call answers
                    // null. apply() writes asynchronously.
                    SharedPreferences shPref = activity.getSharedPreferences("caltemex_queue_prefs", 0);
                    String finalPkg = shPref.getString("pending_modal_pkg", null);
                    shPref.edit().remove("pending_modal_pkg").putBoolean("has_pending_modal", false).apply();
                    result.success(finalPkg);
                    return;
                    
                case "openStore":
                    String str5 = (String) call.argument("packageName");
                    if (str5 == null) {
                        str5 = "";
                    }
                    boolean z5;
                    try {
                        Intent gp = new Intent("android.intent.action.VIEW");
                        gp.setData(Uri.parse("market://details?id=".concat(str5)));
                        gp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(gp);
                        z5 = true;
                    } catch (Exception unused4) {
                        z5 = activity.openAppSettings(str5);
                    }
                    result.success(Boolean.valueOf(z5));
                    return;
                    
                case "notifyThreat":
                    String packageName = (String) call.argument("packageName");
                    // Unlike the other branches, a missing packageName here is an error reply
                    // rather than an empty string.
                    if (packageName == null) {
                        result.error("bad_args", "packageName required", null);
                        return;
                    }
                    ScanVerdict v = null;
                    try {
                        // getPackageInfo throws for a package that isn't installed. That, or any
                        // failure while labelling or analysing, answers null without a
                        // notification.
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
                        ScanEngine mEng = activity.engine;
                        String mLabel = packageName;
                        if (mEng != null) {
                            Intrinsics.checkNotNull(packageInfo);
                            // The label stays the package name when there is no engine or labelOf
                            // returns null.
                            String label = mEng.labelOf(packageInfo, packageName);
                            if (label != null) mLabel = label;
                        }
                        ScanEngine ev = activity.engine;
                        // Analysis needs an engine. Without one, v stays null, nothing is notified
                        // and the reply is null.
                        if (ev != null) {
                            Intrinsics.checkNotNull(packageInfo);
                            CacheSpec db = SignatureDatabase.CACHE;
                            Context engineContext = ev.context;
                            v = ev.analyze(packageInfo, mLabel, SignatureDatabase.CACHE.getSignatureDb(engineContext, false));
                        }
                    } catch (Exception e2) {
                        v = null;
                    }
                    // Any non-null verdict is notified whatever its severity. PackageScanTask, by
                    // contrast, notifies only for MEDIUM and above.
                    if (v != null) {
                        Context applicationContext5 = activity.getApplicationContext();
                        Intrinsics.checkNotNullExpressionValue(applicationContext5, "getApplicationContext(...)");
                        PermissionCompat.notifyThreat(applicationContext5, v);
                    }
                    result.success(v != null ? v.toMap() : null);
                    return;
                    
                case "openNotificationSettings":
                    try {
                        // First opens the per-app notification settings. If that throws, it falls
                        // back to the app details screen. The reply is false only when both
                        // launches fail.
                        Intent fallback = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        Intrinsics.checkNotNullExpressionValue(fallback, "putExtra(...)");
                        activity.startActivity(fallback);
                        z = true;
                    } catch (Exception e3) {
                        try {
                            Intent fallback2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            fallback2.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(fallback2);
                            z = true;
                        } catch (Exception ignored2) {
                        }
                    }
                    result.success(Boolean.valueOf(z));
                    return;
            }
        }
        // Reached for a null method name or any name no case matched.
        result.notImplemented();
    }

    // Reply to a key event sent to the framework: reports whether it was handled.
    @Override
    public void reply(Object obj) {
        // Here host must itself be a BridgeHandler whose own host is the key-event response
        // handler.
        BridgeHandler inner = (BridgeHandler) this.host;
        boolean handled = false;
        // A null message counts as not handled.
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                // getBoolean throws when handled is missing or not a boolean. That case is logged,
                // and false is still reported so the framework always gets a response.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) inner.host).onFrameworkResponse(handled);
    }
}
