package app.scan;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

/** Looks at the installed apps: hashes each APK, matches it to the signatures and rates the risk. */
public final class ScanEngine {
    /** Installers that are app stores: an app from any other source counts as sideloaded. */
    private static final Set<String> KNOWN_STORES = new HashSet<>(Arrays.asList(
            "com.android.vending", "ru.vk.store", "com.huawei.appmarket", "com.sec.android.app.samsungapps",
            "com.xiaomi.market", "com.xiaomi.mipicks", "com.amazon.venezia", "org.fdroid.fdroid"));

    /** Permissions of protection level "dangerous" that give access to personal data or the device. */
    private static final Set<String> DANGEROUS_PERMISSIONS = new HashSet<>(Arrays.asList(
            "android.permission.READ_SMS", "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.RECEIVE_MMS", "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS",
            "android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
            "android.permission.ANSWER_PHONE_CALLS", "android.permission.ADD_VOICEMAIL", "android.permission.USE_SIP",
            "android.permission.RECORD_AUDIO", "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
            "android.permission.BODY_SENSORS", "android.permission.ACTIVITY_RECOGNITION"));

    /** From this many dangerous permissions on, a sideloaded app is suspicious. */
    private static final int MANY_DANGER_PERMISSIONS = 3;

    public final Context context;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public ScanEngine(Context context) {
        this.context = context;
    }

    /** The application's label, else fallback. */
    public final String labelOf(PackageInfo info, String fallback) {
        try {
            CharSequence label = info.applicationInfo == null ? null
                    : context.getPackageManager().getApplicationLabel(info.applicationInfo);
            return label == null || label.length() == 0 ? fallback : label.toString();
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Scans the installed apps one by one; throws ScanCancelledException once cancelled is set. */
    public static ScanSummary runScan(ScanEngine engine, Function1 onProgress, Function1 onThreat, boolean includeSystemApps)
            throws ScanCancelledException {
        engine.cancelled.set(false);
        long startedAt = System.currentTimeMillis();
        SignatureDatabase db = SignatureDatabase.CACHE.getSignatureDb(engine.context, false);
        List<PackageInfo> targets = new ArrayList<>();
        for (PackageInfo info : engine.context.getPackageManager().getInstalledPackages(0)) {
            if (includeSystemApps || info.applicationInfo == null
                    || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                targets.add(info);
            }
        }
        int scanned = 0;
        int threats = 0;
        int suspicious = 0;
        int critical = 0;
        for (int i = 0; i < targets.size(); i++) {
            if (engine.cancelled.get()) {
                throw new ScanCancelledException();
            }
            PackageInfo info = targets.get(i);
            String label = engine.labelOf(info, info.packageName);
            onProgress.invoke(new ScanProgress(i + 1, targets.size(), label));
            ScanVerdict verdict;
            try {
                verdict = engine.analyze(info, label, db);
            } catch (Exception e) {
                Log.w("CaltemexScanEngine", "cannot analyze " + info.packageName, e);
                continue;
            }
            scanned++;
            Severity severity = verdict.severity;
            if (severity == Severity.HIGH || severity == Severity.CRITICAL) {
                threats++;
            }
            if (severity == Severity.CRITICAL) {
                critical++;
            }
            if (severity == Severity.MEDIUM) {
                suspicious++;
            }
            if (severity.code >= Severity.MEDIUM.code) {
                onThreat.invoke(verdict);
            }
        }
        return new ScanSummary(targets.size(), scanned, threats, suspicious, System.currentTimeMillis() - startedAt, critical);
    }

    /** Everything the device tells about one app, with the severity that follows from it. */
    public final ScanVerdict analyze(PackageInfo info, String label, SignatureDatabase db) throws IOException, PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String packageName = info.packageName;
        File apk = new File(info.applicationInfo.sourceDir);
        FileHashes hashes = hashFile(apk);

        String installer = null;
        try {
            installer = pm.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException ignored) {
        }
        if (installer == null) {
            installer = "";
        }
        boolean systemApp = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        boolean sideloaded = !systemApp && !KNOWN_STORES.contains(installer);

        PackageInfo details = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
        ArrayList<String> declared = new ArrayList<>();
        if (details.requestedPermissions != null) {
            declared.addAll(Arrays.asList(details.requestedPermissions));
        }
        ArrayList<String> danger = new ArrayList<>();
        for (String permission : declared) {
            if (DANGEROUS_PERMISSIONS.contains(permission)) {
                danger.add(permission);
            }
        }
        int enabledComponents = countEnabled(pm, packageName, details.activities)
                + countEnabled(pm, packageName, details.services)
                + countEnabled(pm, packageName, details.receivers)
                + countEnabled(pm, packageName, details.providers);

        SignatureEntry hit = (SignatureEntry) db.signatures.get(hashes.sha256);
        boolean accessibility = hasAccessibilityService(packageName);
        boolean deviceAdmin = isDeviceAdmin(packageName);

        ArrayList<String> reasons = new ArrayList<>();
        ArrayList<String> reasonsDetail = new ArrayList<>();
        if (hit != null) {
            reasons.add("signature");
            reasonsDetail.add("Совпадает с сигнатурой угрозы " + hit.threatName + ".");
        }
        if (sideloaded) {
            reasons.add("sideloaded");
            reasonsDetail.add("Приложение установлено не из магазина приложений.");
        }
        if (accessibility) {
            reasons.add("accessibility");
            reasonsDetail.add("Приложению включены специальные возможности: оно видит экран и может нажимать за вас.");
        }
        if (deviceAdmin) {
            reasons.add("device_admin");
            reasonsDetail.add("Приложение является администратором устройства, его трудно удалить.");
        }
        if (danger.size() >= MANY_DANGER_PERMISSIONS) {
            reasons.add("danger_permissions");
            reasonsDetail.add("Приложение запрашивает опасные разрешения: " + danger.size() + ".");
        }
        Severity severity;
        if (hit != null) {
            severity = hit.severity;
        } else if (sideloaded && (accessibility || deviceAdmin)) {
            severity = Severity.HIGH;
        } else if (sideloaded && danger.size() >= MANY_DANGER_PERMISSIONS) {
            severity = Severity.MEDIUM;
        } else if (!reasons.isEmpty()) {
            severity = Severity.LOW;
        } else {
            severity = Severity.CLEAN;
        }

        long versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        return new ScanVerdict(packageName, label, info.versionName == null ? "" : info.versionName,
                versionCode, apk.length(), hashes.sha256, hashes.sha1, hashes.md5,
                installer, sideloaded, systemApp, info.lastUpdateTime, info.firstInstallTime,
                declared, danger, hit, accessibility, deviceAdmin, enabledComponents,
                severity, reasons, reasonsDetail);
    }

    private static int countEnabled(PackageManager pm, String packageName, ComponentInfo[] components) {
        int count = 0;
        if (components != null) {
            for (ComponentInfo component : components) {
                int state = pm.getComponentEnabledSetting(new ComponentName(packageName, component.name));
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && component.enabled)) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean hasAccessibilityService(String packageName) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        if (enabled != null) {
            for (String service : enabled.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(service);
                if (component != null && component.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isDeviceAdmin(String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** SHA-256, SHA-1 and MD5 of a file, in lowercase hex, read in one pass. */
    static FileHashes hashFile(File file) throws IOException {
        MessageDigest sha256;
        MessageDigest sha1;
        MessageDigest md5;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            sha1 = MessageDigest.getInstance("SHA-1");
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                sha256.update(buffer, 0, read);
                sha1.update(buffer, 0, read);
                md5.update(buffer, 0, read);
            }
        }
        return new FileHashes(hex(sha256.digest()), hex(sha1.digest()), hex(md5.digest()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
