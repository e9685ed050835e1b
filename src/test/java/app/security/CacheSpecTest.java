/*
 * Tests CacheSpec's search for native libraries inside the installed APKs, its listing of ABIs,
 * its Base64 list serialization, its preference summaries and its logging of profile installer
 * results. apk writes a zip file under the cache directory, and splitInstall points the app's
 * ApplicationInfo at a base APK and one split APK. CacheSpec is built with an int kind, and the
 * tests check different behaviour for kinds 0, 3, 12 and 14.
 */
package app.security;

import android.content.pm.ApplicationInfo;
import android.util.Base64;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.loader.NativeLibResult;
import testing.AppTest;

import static org.junit.Assert.*;

public class CacheSpecTest extends AppTest {
    private File apk(String name, String... entries) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry holds the single byte 1, which a later test reads back to prove that
                // the entry was opened from the zip file that was found.
                zip.write(1);
            }
        }
        return file;
    }

    /** The app installed from a base APK with lib/arm64-v8a and lib/x86_64, and a split with lib/armeabi-v7a. */
    private void splitInstall() throws IOException {
        // The test changes the app's own ApplicationInfo in place, so CacheSpec sees these paths
        // on its next lookup.
        ApplicationInfo info = app.getApplicationInfo();
        info.sourceDir = apk("base.apk", "lib/arm64-v8a/libscan.so", "lib/x86_64/libscan.so", "classes.dex").getPath();
        info.splitSourceDirs = new String[]{apk("split.apk", "lib/armeabi-v7a/libscan.so", "lib/arm64-v8a/libscan.so").getPath()};
    }

    @Test
    public void findNativeLibraryTakesTheFirstAbiGivenInTheFirstApk() throws Exception {
        splitInstall();
        List<String> looks = new ArrayList<>();
        // The logger receives a format and its arguments for each place searched. x86_64 is
        // expected on the very first look, which means the base APK is searched for the first ABI
        // before anything else.
        NativeLibResult found = CacheSpec.findNativeLibrary(app, new String[]{"x86_64", "arm64-v8a"}, "libscan.so",
                (format, args) -> looks.add(String.format(format, args)));
        assertEquals("lib/x86_64/libscan.so", found.zipEntry.getName());
        assertEquals(app.getApplicationInfo().sourceDir, found.zipFile.getName());
        assertEquals(1, found.zipFile.getInputStream(found.zipEntry).read());
        assertEquals(List.of("Looking for lib/x86_64/libscan.so in APK " + app.getApplicationInfo().sourceDir + "..."), looks);

        // armeabi-v7a exists only in the split, so the library must come from splitSourceDirs[0].
        NativeLibResult inSplit = CacheSpec.findNativeLibrary(app, new String[]{"armeabi-v7a"}, "libscan.so", (f, a) -> { });
        assertEquals(app.getApplicationInfo().splitSourceDirs[0], inSplit.zipFile.getName());

        looks.clear();
        assertNull(CacheSpec.findNativeLibrary(app, new String[]{"x86_64", "arm64-v8a"}, "libnone.so",
                (format, args) -> looks.add(String.format(format, args))));
        assertEquals(20, looks.size()); // two ABIs, five tries, two APKs
    }

    @Test
    public void listNativeLibAbisNamesEachAbiOnce() throws Exception {
        splitInstall();
        // The results are compared as sets, so order is not checked. arm64-v8a is in both APKs but
        // must appear only once.
        assertEquals(new HashSet<>(Arrays.asList("arm64-v8a", "x86_64", "armeabi-v7a")),
                new HashSet<>(Arrays.asList(CacheSpec.listNativeLibAbis(app, "libscan.so"))));
        // A library that is missing gives an empty array, not null.
        assertEquals(0, CacheSpec.listNativeLibAbis(app, "libnone.so").length);
    }

    @Test
    public void listsGoToBase64AndBack() throws Exception {
        List<String> list = Arrays.asList("one", "два", "");
        // Kinds 3 and 0 must both round-trip Cyrillic text and an empty string.
        for (int kind : new int[]{3, 0}) {
            CacheSpec spec = new CacheSpec(kind);
            assertEquals(list, spec.deserializeList(spec.serializeList(list)));
        }
        // The stream is built by hand with an Integer among the strings, and kind 0 is expected to
        // drop that element.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(Arrays.asList("a", 1, "b")));
        }
        assertEquals(List.of("a", "b"), new CacheSpec(0).deserializeList(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)));
        // Four arbitrary bytes are not a valid serialization stream. Kind 3 wraps the resulting
        // IOException in a RuntimeException, while kind 0 throws it directly.
        String garbage = Base64.encodeToString(new byte[]{1, 2, 3, 4}, Base64.DEFAULT);
        assertTrue(assertThrows(RuntimeException.class, () -> new CacheSpec(3).deserializeList(garbage)).getCause() instanceof IOException);
        assertThrows(IOException.class, () -> new CacheSpec(0).deserializeList(garbage));
    }

    @Test
    public void summaryIsTheStringResourceForItsKindOfPreference() {
        // Both kinds return the same string resource, but kind 12 requires an EditTextPreference
        // and fails with ClassCastException on a ListPreference.
        assertEquals("Не задано", new CacheSpec(0).getSummary(new ListPreference(app)));
        assertEquals("Не задано", new CacheSpec(12).getSummary(new EditTextPreference(app)));
        assertThrows(ClassCastException.class, () -> new CacheSpec(12).getSummary(new ListPreference(app)));
    }

    @Test
    public void profileInstallResultsAreLogged() {
        CacheSpec spec = new CacheSpec(0);
        IOException error = new IOException("disk");
        // Codes 1, 11 and 7 are known results, 99 is not, and kind 14 is expected to log nothing
        // under this tag. That is why five calls through kind 0 produce exactly five entries.
        spec.onProfileInstallResult(1, null);
        spec.onProfileInstallResult(11, null);
        spec.onProfileInstallResult(7, error);
        spec.onProfileInstallResult(99, null);
        spec.logCompressedDiagnostic();
        new CacheSpec(14).onProfileInstallResult(7, error);
        new CacheSpec(14).logCompressedDiagnostic();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals(5, logs.size());
        assertEquals("RESULT_INSTALL_SUCCESS", logs.get(0).msg);
        assertEquals("RESULT_DELETE_SKIP_FILE_SUCCESS", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("RESULT_IO_EXCEPTION", logs.get(2).msg);
        assertEquals(error, logs.get(2).throwable);
        // The unknown code 99 is logged at debug level with an empty message.
        assertEquals(Log.DEBUG, logs.get(3).type);
        assertEquals("", logs.get(3).msg);
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(4).msg);
    }
}
