/*
 * Flutter host activity that connects the ru.caltemex.antivirus/engine method channel to a
 * BridgeHandler, builds a ScanEngine and starts a caltemex-sig-update thread once the engine is
 * configured. Permission results for codes 7001 and 7002 complete a one-shot pending result taken
 * from the lazily built ActivityHolder. For 7002, a notification denial with no rationale to show
 * opens a dialog leading to the app settings.
 */
package ru.caltemex.caltemex_antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.scan.ActivityHolder;
import app.scan.BridgeHandler;
import app.scan.ResultForwarder;
import app.scan.ScanEngine;
import app.scan.SettingsClickListener;
import app.scan.WarmupTask;

import compat.PermissionCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.concurrent.ThreadsKt;

public final class MainActivity extends FlutterActivity {

    public final String channelName = "ru.caltemex.antivirus/engine";

    /**
     * Built on the first getValue by WarmupTask(0, this); onRequestPermissionsResult casts the
     * value to ActivityHolder.
     */
    public final Lazy permissionHelper;
    public MethodChannel methodChannel;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScanEngine engine;

    public MainActivity() {
        WarmupTask warmupTask = new WarmupTask(0, this);
        Lazy permissionHelper = LazyKt.lazy(warmupTask);
        this.permissionHelper = permissionHelper;
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), channelName);
        methodChannel.setMethodCallHandler(new BridgeHandler(this));
        engine = new ScanEngine(getApplicationContext());
        // Kotlin's thread(start, isDaemon, contextClassLoader, name, priority, block): the thread
        // starts at once, is not a daemon, and -1 keeps the default priority.
        ThreadsKt.thread(true, false, null, "caltemex-sig-update", -1, new WarmupTask(1, this));
    }

    /**
     * Returns false instead of throwing when the settings screen can't be started, for example
     * when no activity handles the intent.
     */
    public final boolean openAppSettings(String packageName) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityHolder holder = (ActivityHolder) this.permissionHelper.getValue();
        Activity activity = holder.activity;
        ResultForwarder pendingResult = holder.pendingResult;
        // The pending result is cleared before dispatch so it is answered at most once; for any
        // other request code it is dropped unanswered.
        holder.pendingResult = null;
        switch (requestCode) {
            case 7001:
                // Only a non-empty result with every permission granted counts as granted.
                boolean allGranted = false;
                // For example {GRANTED, DENIED} stops at the second entry with allGranted false,
                // and an empty array also leaves it false.
                if (grantResults.length != 0) {
                    allGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }

                if (!allGranted) {
                    Log.w("CaltemexPermissions", "some permissions denied: " + String.join(", ", permissions));
                }

                if (pendingResult != null) {
                    // Answered even after a denial, and the value sent is
                    // PermissionCompat.statusOf(activity) rather than the grantResults array.
                    pendingResult.invoke(PermissionCompat.statusOf(activity));
                }
                break;
            case 7002:
                // Only the first result is checked; an empty array, as after a cancelled request,
                // counts as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    boolean showRationale;
                    // Below API 33 notifications need no runtime permission, so showRationale is
                    // false and a denial goes straight to the settings dialog; from 33 on the
                    // framework decides.
                    if (sdkInt < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.POST_NOTIFICATIONS")) {
                        showRationale = false;
                    } else if (sdkInt >= 32) {
                        showRationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                    } else if (sdkInt == 31) {
                        try {
                            PackageManager packageManager = activity.getApplication().getPackageManager();
                            Class[] parameterTypes = {String.class};
                            showRationale = (Boolean) PackageManager.class.getMethod("shouldShowRequestPermissionRationale", parameterTypes).invoke(packageManager, "android.permission.POST_NOTIFICATIONS");
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            showRationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                        }
                    } else {
                        showRationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                    }

                    // Permanently denied: point the user to the app settings instead.
                    if (!showRationale) {
                        // Not cancelable, so the user must pick a button; the negative one only
                        // closes the dialog.
                        new AlertDialog.Builder(activity).setTitle("Уведомления отключены").setMessage("Вы отключили уведомления для «Спектр Антивирус». Без них приложение не сможет предупредить вас об обнаруженной угрозе.\n\nВключите уведомления в настройках приложения.").setPositiveButton("Открыть настройки", new SettingsClickListener(holder, 0)).setNegativeButton("Закрыть", null).setCancelable(false).show();
                    }
                }

                // Runs whether or not the dialog appeared, so Dart is answered without waiting for
                // the user's choice.
                if (pendingResult != null) {
                    pendingResult.invoke(PermissionCompat.statusOf(activity));
                }
        }

    }
}
