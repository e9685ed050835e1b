/*
 * Checks `ScanEngine.analyze`, which builds a `ScanVerdict` from four sources: the APK file
 * (hashes and size), the package metadata (version, installer, flags, permissions, components),
 * device state (accessibility settings and active device admins) and a signature database. The
 * first test checks every field of one verdict. The second traces how severity is chosen when no
 * signature matches.
 */
package app.scan;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.provider.Settings;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import testing.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScanEngineTest extends AppTest {
    /**
     * A database with no entries, so no verdict built against it can carry a signature hit.
     */
    private static final SignatureDatabase EMPTY = new SignatureDatabase("0", Collections.emptyMap(), "empty");

    private ScanVerdict analyze(PackageInfo info, SignatureDatabase db) throws Exception {
        return new ScanEngine(app).analyze(info, info.packageName, db);
    }

    @Test
    public void analyzeFillsTheVerdictFromThePackageAndTheDevice() throws Exception {
        PackageInfo info = install("com.example.eicar", file(EICAR), SMS_PERMISSIONS);
        info.versionName = "2.1";
        info.setLongVersionCode(21);
        // Off is disabled by its own flag and Hidden is disabled at runtime, so only Main and the
        // Spy service count as enabled, giving 2.
        ActivityInfo main = component(new ActivityInfo(), "com.example.eicar.Main", true);
        info.activities = new ActivityInfo[]{main, component(new ActivityInfo(), "com.example.eicar.Off", false),
                component(new ActivityInfo(), "com.example.eicar.Hidden", true)};
        info.services = new ServiceInfo[]{component(new ServiceInfo(), "com.example.eicar.Spy", true)};
        // The edited info is installed again so that `getPackageInfo` below returns these
        // components and versions.
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setComponentEnabledSetting(new ComponentName("com.example.eicar", "com.example.eicar.Hidden"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The setting is a colon-separated list of services; the second entry belongs to this
        // package, which is enough to flag accessibility.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                "com.other/.Reader:com.example.eicar/com.example.eicar.Spy");
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName("com.example.eicar", "com.example.eicar.Admin"));

        SignatureEntry entry = new SignatureEntry("275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f",
                "EICAR", "eicar", Severity.LOW, "");
        Map<String, SignatureEntry> signatures = new HashMap<>();
        // The database is keyed by `sha256`, so a hash match on the APK returns this entry as the
        // hit.
        signatures.put(entry.sha256, entry);
        ScanVerdict v = analyze(app.getPackageManager().getPackageInfo("com.example.eicar", 0),
                new SignatureDatabase("1", signatures, "test"));

        assertEquals(entry.sha256, v.sha256);
        assertEquals("3395856ce81f2b7382dee72602f798b642f14140", v.sha1);
        assertEquals("44d88612fea8a8f36de82e1278abb02f", v.md5);
        assertEquals(68, v.sizeBytes);
        assertEquals("2.1", v.versionName);
        assertEquals(21, v.versionCode);
        // With no installer recorded, `installer` is an empty string and the app counts as
        // sideloaded.
        assertEquals("", v.installer);
        assertTrue(v.sideloaded);
        assertFalse(v.systemApp);
        assertEquals(Arrays.asList(SMS_PERMISSIONS), v.declaredPermissions);
        // Only the first three of the SMS permissions count as dangerous.
        assertEquals(Arrays.asList(SMS_PERMISSIONS).subList(0, 3), v.dangerPermissions);
        assertTrue(v.accessibilityEnabled);
        assertTrue(v.deviceAdmin);
        assertEquals(2, v.enabledComponents);
        assertEquals(entry, v.signatureHit);
        assertEquals(Severity.LOW, v.severity); // a signature hit decides, whatever else is found
        // Reasons come in a fixed order, signature first, and there is one detail entry per
        // reason.
        assertEquals(Arrays.asList("signature", "sideloaded", "accessibility", "device_admin", "danger_permissions"), v.reasons);
        assertEquals(5, v.reasonsDetail.size());
    }

    private static <T extends android.content.pm.ComponentInfo> T component(T info, String name, boolean enabled) {
        // Sets the fields that `analyze` reads from each component; the package name is fixed to
        // the test package.
        info.name = name;
        info.packageName = "com.example.eicar";
        info.enabled = enabled;
        return info;
    }

    @Test
    public void severityRulesWithoutASignatureHit() throws Exception {
        String[] two = {"android.permission.READ_SMS", "android.permission.CAMERA", "android.permission.INTERNET"};
        // Each install uses a different one-byte file so the hashes differ. For a sideloaded app,
        // the full SMS permission set gives MEDIUM and this smaller set gives LOW.
        assertEquals(Severity.MEDIUM, analyze(install("com.example.sms", file(new byte[]{1}), SMS_PERMISSIONS), EMPTY).severity);
        assertEquals(Severity.LOW, analyze(install("com.example.two", file(new byte[]{2}), two), EMPTY).severity);

        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "com.example.acc/.Svc");
        // A sideloaded app with accessibility enabled is HIGH even with no permissions, and so is
        // an active device admin.
        assertEquals(Severity.HIGH, analyze(install("com.example.acc", file(new byte[]{3})), EMPTY).severity);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName("com.example.admin", "com.example.admin.A"));
        assertEquals(Severity.HIGH, analyze(install("com.example.admin", file(new byte[]{4})), EMPTY).severity);

        // from a store, accessibility and many permissions are only reasons
        PackageInfo store = install("com.example.acc", file(new byte[]{5}), SMS_PERMISSIONS);
        // Setting a store installer clears sideloaded, which drops the same findings to LOW.
        app.getPackageManager().setInstallerPackageName("com.example.acc", "com.android.vending");
        ScanVerdict fromStore = analyze(store, EMPTY);
        assertFalse(fromStore.sideloaded);
        assertEquals(Severity.LOW, fromStore.severity);
        assertEquals(Arrays.asList("accessibility", "danger_permissions"), fromStore.reasons);

        PackageInfo system = install("com.example.system", file(new byte[]{6}));
        // The system flag is set on the returned info and analyzed without reinstalling; with
        // nothing found the verdict is CLEAN with no reasons.
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        ScanVerdict clean = analyze(system, EMPTY);
        assertTrue(clean.systemApp);
        assertEquals(Severity.CLEAN, clean.severity);
        assertTrue(clean.reasons.isEmpty());
    }
}
