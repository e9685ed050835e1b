/*
 * Tests how the signature database is parsed from JSON, loaded from the downloaded file or the
 * bundled asset, and refreshed from a hash list server. serve starts a local HttpServer that
 * records each request path and answers every request with one fixed status and body, then stores
 * the server's address in the update_server preference before the activity is launched. stopServer
 * shuts the server down after each test. Most checks go through the channel methods getSigDbInfo
 * and reloadSigDb using AppTest.call. Setting SignatureDatabase.instance to null stands for a
 * restart of the app.
 */
package app.scan;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.security.CacheSpec;
import ru.caltemex.caltemex_antivirus.MainActivity;
import testing.AppTest;

import static org.junit.Assert.*;

public class SignatureDbTest extends AppTest {
    /**
     * A, B and C are each 64 characters long, the length of a SHA-256 hex digest, and each repeats
     * one letter so the three are easy to tell apart in the assertions.
     */
    private static final String A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    private static final String B = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
    private static final String C = "cccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccc";
    private HttpServer server;
    /**
     * Holds the path of every request the server received, in order; tests count it to see how
     * many downloads were tried.
     */
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** A hash list server on this machine; its address goes into the update-server setting. */
    private void serve(int status, String body, String setting) throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back below to fill
        // the setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body length is sent in the headers, so the response is fixed-length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        app.getSharedPreferences("caltemex_update_prefs", 0).edit()
                .putString("update_server", String.format(setting, server.getAddress().getPort())).commit();
    }

    /**
     * "test" is the source label that the parsed database reports back as its source.
     */
    private static SignatureDatabase parse(String json) throws Exception {
        return CacheSpec.parseSignatureDb(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "test");
    }

    @Test
    public void parseRules() throws Exception {
        // The entries cover these cases: a hash in upper case with spaces around it, a
        // 63-character hash, an entry without a hash, B given twice and a hash with no other
        // fields. The unknown top-level keys "generatedAt" and "extra" and the entry key "x" are
        // expected to be ignored.
        SignatureDatabase db = parse("{\"version\":\"7\",\"generatedAt\":5,\"extra\":[1],\"entries\":["
                + "{\"sha256\":\"  " + A.toUpperCase() + " \",\"threatName\":\"First\",\"severity\":\"critical\"},"
                + "{\"sha256\":\"" + A.substring(1) + "\"},{\"threatName\":\"NoHash\"},"
                + "{\"sha256\":\"" + B + "\",\"threatName\":\"Old\",\"family\":\"f\",\"severity\":\"LOW\",\"reference\":\"r\",\"x\":1},"
                + "{\"sha256\":\"" + B + "\",\"threatName\":\"New\",\"severity\":\"weird\"},"
                + "{\"sha256\":\"" + C + "\"}]}");
        Map<?, ?> entries = (Map<?, ?>) db.signatures;
        assertEquals("7", db.version);
        assertEquals("test", db.source);
        // Only A, B and C remain, because the 63-character hash and the entry without a hash are
        // dropped.
        assertEquals(3, entries.size());
        // The upper-case, padded hash is expected under its trimmed lower-case key. "critical"
        // maps to CRITICAL, and the missing family and reference become "unknown" and "".
        assertEquals(new SignatureEntry(A, "First", "unknown", Severity.CRITICAL, ""), entries.get(A));
        // The later B entry replaces the earlier one completely, so family "f" and reference "r"
        // are lost. The unrecognised severity "weird" becomes CLEAN.
        assertEquals(new SignatureEntry(B, "New", "unknown", Severity.CLEAN, ""), entries.get(B));
        // An entry with only a hash gets the defaults: name "Unknown", family "unknown", severity
        // MEDIUM.
        assertEquals(new SignatureEntry(C, "Unknown", "unknown", Severity.MEDIUM, ""), entries.get(C));
    }

    @Test
    public void downloadedCopyFirstThenTheBundledAsset() throws Exception {
        // launch marks today's update as done, so the three bundled entries are what is loaded.
        MainActivity activity = launch();
        assertEquals("{size=3, version=caltemex-bundled-1, source=assets://signatures.json}",
                call(activity, "getSigDbInfo", null).value.toString());
        File downloaded = new File(app.getFilesDir(), "signatures.downloaded.json");
        Files.write(downloaded.toPath(), ("{\"version\":\"d1\",\"entries\":[{\"sha256\":\"" + A + "\"}]}").getBytes());
        assertEquals(3, call(activity, "getSigDbInfo", null).map().get("size")); // kept in memory
        // The answer from reloadSigDb carries size and version but no source, so the source is
        // read separately below.
        assertEquals("{size=1, version=d1}", call(activity, "reloadSigDb", null).value.toString());
        assertEquals("file://signatures.downloaded.json", call(activity, "getSigDbInfo", null).map().get("source"));

        // An empty downloaded file and a truncated one both make the reload fall back to the
        // bundled asset.
        Files.write(downloaded.toPath(), new byte[0]);
        assertEquals("{size=3, version=caltemex-bundled-1}", call(activity, "reloadSigDb", null).value.toString());
        Files.write(downloaded.toPath(), "{\"entries\":[{".getBytes());
        assertEquals("{size=3, version=caltemex-bundled-1}", call(activity, "reloadSigDb", null).value.toString());
    }

    @Test
    public void brokenAssetStopsTheSearchAndNoAssetGivesTheEmptyDatabase() throws Exception {
        // The APK holds a broken copy under flutter_assets and a good copy at the plain assets
        // path.
        File apk = new File(app.getCacheDir(), "assets.apk");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apk))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("assets/flutter_assets/signatures.json"));
            zip.write("{\"entries\":[".getBytes());
            zip.putNextEntry(new java.util.zip.ZipEntry("assets/signatures.json"));
            zip.write(("{\"version\":\"good\",\"entries\":[{\"sha256\":\"" + A + "\"}]}").getBytes());
        }
        // Reflection is needed because the constructor and addAssetPath are not part of the public
        // SDK.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        assertEquals("good", CacheSpec.loadAssetSignatureDb(withAssets(assets), "signatures.json").version);
        // loadSignatureDb reaches the broken flutter_assets copy and returns version "0" instead
        // of moving on to the good copy.
        assertEquals("0", CacheSpec.loadSignatureDb(withAssets(assets)).version);
        SignatureDatabase none = CacheSpec.loadSignatureDb(withAssets(AssetManager.class.getDeclaredConstructor().newInstance()));
        assertEquals("0", none.version);
        assertEquals("empty", none.source);
        assertTrue(((Map<?, ?>) none.signatures).isEmpty());
    }

    private Context withAssets(AssetManager assets) {
        // Every call is delegated to app except getAssets, which returns the given manager.
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void dailyUpdateInstallsTheServersHashesOnce() throws Exception {
        // The body contains a comment line, A in upper case, B padded with spaces, B repeated, C,
        // a non-hash line, a 62-character A and a 64-character string with 'z'. Only A, B and C
        // are expected to survive. The setting also has surrounding spaces and a trailing "//".
        serve(200, "# recent\n" + A.toUpperCase() + "\n  " + B + "  \n" + B + "\n" + C + "\nnot a hash\n"
                + A.substring(2) + "\n" + A.replace('a', 'z') + "\n", " http://127.0.0.1:%d// ");
        MainActivity activity = launchAsIs();
        // The expected version uses the current UTC date in yyyyMMdd form, with the US locale so
        // the digits are ASCII.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("{size=3, version=caltemex-" + day.format(new Date()) + ", source=downloaded}",
                call(activity, "getSigDbInfo", null).value.toString());
        assertEquals(List.of("/api/v1/signatures"), requests);
        // launchAsIs sets no timestamp, so a positive value here must have been stored by the
        // update.
        assertTrue(app.getSharedPreferences("caltemex_update_prefs", 0).getLong("last_sig_update_utc", 0) > 0);

        SignatureDatabase saved;
        try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), "signatures.downloaded.json"))) {
            saved = CacheSpec.parseSignatureDb(in, "file");
        }
        // A hash downloaded from the plain list gets the defaults Trojan.Generic, generic and HIGH
        // when it is saved.
        assertEquals(new SignatureEntry(B, "Trojan.Generic", "generic", Severity.HIGH, ""), ((Map<?, ?>) saved.signatures).get(B));
        assertEquals(3, ((Map<?, ?>) saved.signatures).size());

        SignatureDatabase.instance = null; // the app starts again the same day
        activity = launchAsIs();
        // The timestamp stored on the same day stops a second download.
        assertEquals(1, requests.size());
        assertEquals("file://signatures.downloaded.json", call(activity, "getSigDbInfo", null).map().get("source"));
    }

    @Test
    public void failedDownloadKeepsTheDatabase() throws Exception {
        // The body is a valid hash, but with status 500 it is expected to be ignored.
        serve(500, A + "\n", "http://127.0.0.1:%d");
        MainActivity activity = launchAsIs();
        assertEquals(1, requests.size());
        assertEquals("caltemex-bundled-1", call(activity, "getSigDbInfo", null).map().get("version"));
        assertEquals(0, app.getSharedPreferences("caltemex_update_prefs", 0).getLong("last_sig_update_utc", 0));
        assertFalse(new File(app.getFilesDir(), "signatures.downloaded.json").exists());
        int port = server.getAddress().getPort();
        server.stop(0);
        // Setting server to null keeps stopServer from stopping it again.
        server = null;
        // With nothing listening on the port, downloadHashes is expected to return false rather
        // than throw.
        assertFalse(HashListUpdater.downloadHashes("http://127.0.0.1:" + port + "/", new java.util.HashSet<>()));
    }
}
