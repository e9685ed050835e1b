/*
 * Bundles several background jobs behind Function0, chosen by kind. Kind 0 wraps the activity in
 * an ActivityHolder, and any other kind except 1 invokes the target as another Function0. Kind 1
 * logs the cached signature database and then refreshes it while holding the HashListUpdater
 * instance lock. The refresh is throttled by a seconds timestamp in preferences and merges hashes
 * from every source URL. It replaces the database only when at least one hash arrived, and it
 * records the timestamp only after that write succeeds.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import callbacks.ContextCallback;
import ru.caltemex.caltemex_antivirus.MainActivity;
import app.security.CacheSpec;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class WarmupTask implements Function0 {
    public final int kind;
    public final Object target;

    public WarmupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                return new ActivityHolder(activity);
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                CacheSpec store = SignatureDatabase.CACHE;
                Context appContext = activity.getApplicationContext();
                // The log line reports the size and version of the database that this call
                // returns.
                SignatureDatabase sigs = store.getSignatureDb(appContext, false);
                Log.i("CaltemexSigDb", "warmup: " + sigs.signatures.size() + " signatures, version " + sigs.version);
                HashListUpdater upd = HashListUpdater.INSTANCE;
                Context applicationContext = activity.getApplicationContext();
                // Warmups that reach this block through the same updater instance run it one at a
                // time.
                synchronized (upd) {
                    Context appContext2 = applicationContext.getApplicationContext();
                    try {
                        SharedPreferences prefs = appContext2.getSharedPreferences("caltemex_update_prefs", 0);
                        // Times are in whole seconds, so 86400 is one day. A stored 0 means no
                        // recorded update, which never throttles.
                        long nowSec = System.currentTimeMillis() / 1000;
                        long lastUpdate = prefs.getLong("last_sig_update_utc", 0L);
                        // at most one update per day
                        if (lastUpdate != 0 && nowSec - lastUpdate < 86400) {
                            Log.d("CaltemexSigUpd", "throttle: прошлое обновление " + ((nowSec - lastUpdate) / 3600) + " ч назад");
                        } else {
                            String base = HashListUpdater.getUpdateServer(appContext2);
                            String base2 = base != null ? StringsKt.trim((CharSequence) base).toString() : null;
                            // A null or whitespace-only server setting ends up empty, which
                            // selects the built-in source list instead.
                            if (base2 == null) {
                                base2 = "";
                            }
                            List<String> sources;
                            if (base2.length() > 0) {
                                // drop trailing slashes from the server address
                                int end = base2.length();
                                // For example, a base of host// trims to host, so the single
                                // source becomes host/api/v1/signatures.
                                while (end > 0 && base2.charAt(end - 1) == '/') {
                                    end--;
                                }
                                sources = CollectionsKt.listOf(base2.substring(0, end) + "/api/v1/signatures");
                            } else {
                                sources = HashListUpdater.sourceUrls;
                            }
                            // The capacities only pre-size the sets. The outer set removes hashes
                            // that appear in several sources.
                            HashSet<String> hashes = new HashSet<>(262144);
                            int failures = 0;
                            Iterator<String> it = sources.iterator();
                            while (it.hasNext()) {
                                String url = it.next();
                                // Each source fills its own set, which is merged only if
                                // downloadHashes reports success. A source that fails midway
                                // therefore adds nothing to the result.
                                HashSet<String> fileHashes = new HashSet<>(65536);
                                if (HashListUpdater.downloadHashes(url, fileHashes)) {
                                    hashes.addAll(fileHashes);
                                } else {
                                    failures++;
                                }
                            }
                            // With no hashes at all, the old database stays and the timestamp is
                            // not written, so the next warmup retries instead of waiting a day.
                            if (hashes.isEmpty()) {
                                Log.w("CaltemexSigUpd", "не удалось получить хеши (неудач " + failures + "/" + sources.size() + "), старая база сохранена");
                            } else {
                                DateFormat nameFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                                nameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // The version is caltemex- followed by the current UTC date as
                                // yyyyMMdd, so two updates on one UTC day share a version.
                                String version = "caltemex-" + nameFormat.format(new Date());
                                ArrayList entries = new ArrayList(hashes.size());
                                Iterator hashIterator = hashes.iterator();
                                while (hashIterator.hasNext()) {
                                    Object hash = hashIterator.next();
                                    // Every downloaded hash gets the same name, family, HIGH
                                    // severity and empty final field, because the sources supply
                                    // hashes only.
                                    entries.add(new SignatureEntry((String) hash, "Trojan.Generic", "generic", Severity.HIGH, ""));
                                }
                                ContextCallback callback = new ContextCallback(3, appContext2);
                                try {
                                    SignatureDatabase.CACHE.replaceSignatureDb(version, nowSec, entries, callback);
                                } catch (Exception e) {
                                    Log.e("CaltemexSigUpd", "запись базы не удалась, старая сохранена", e);
                                    // Returning here skips the timestamp write, so a failed
                                    // database write is retried on the next run.
                                    return Unit.INSTANCE;
                                }
                                prefs.edit().putLong("last_sig_update_utc", nowSec).apply();
                                Log.i("CaltemexSigUpd", "установлено " + entries.size() + " сигнатур, версия " + version);
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure, including one reading preferences or the server
                        // setting, is logged and swallowed. The job still returns Unit.
                        Log.e("CaltemexSigUpd", "обновление базы прервано", e);
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                // The fallback case simply runs the wrapped function and discards its result.
                Function0 action = (Function0) this.target;
                action.invoke();
                return Unit.INSTANCE;
            }
        }
    }
}
