package app.scan;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/** Downloads lists of SHA-256 hashes for the daily signature update. */
public final class HashListUpdater {
    public static final HashListUpdater INSTANCE = new HashListUpdater();

    /** Public lists of recent malware SHA-256 hashes, used when no update server is set. */
    public static final List<String> sourceUrls = CollectionsKt.listOf("https://bazaar.abuse.ch/export/txt/sha256/recent/");

    private HashListUpdater() {
    }

    /** The update server set in the "caltemex_update_prefs" preferences, or null. */
    public static String getUpdateServer(Context context) {
        return context.getSharedPreferences("caltemex_update_prefs", 0).getString("update_server", null);
    }

    /**
     * Adds every SHA-256 hash of the list at url to hashes: one per line, '#' lines are comments.
     * True when the server answered 200 and the whole body was read.
     */
    public static boolean downloadHashes(String url, Set<String> hashes) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != 200) {
                Log.w("CaltemexSigUpd", url + " ответил " + code);
                return false;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String hash = line.trim().toLowerCase(Locale.ROOT);
                    if (hash.matches("[0-9a-f]{64}")) { // a comment line never matches
                        hashes.add(hash);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.w("CaltemexSigUpd", "не удалось скачать " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
