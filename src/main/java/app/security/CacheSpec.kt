/*
 * Loads, caches and replaces an antivirus signature database keyed by lowercase SHA-256 hex, and
 * finds native libraries inside the app's installed APKs. loadSignatureDb tries a downloaded JSON
 * file, then each bundled asset path in turn, then falls back to an empty database, and every JSON
 * source goes through parseSignatureDb. getSignatureDb and replaceSignatureDb share the static
 * SignatureDatabase.instance cache and both lock on the SignatureDatabase class. getApkPaths
 * supplies the base-then-splits APK list to findNativeLibrary and listNativeLibAbis. Instance
 * methods branch on kind to choose between list serialization variants, preference summaries and
 * ProfileInstaller result logging.
 */
package app.security

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.JsonReader
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.profileinstaller.ProfileInstaller
import app.collection.IndexedSet
import app.collection.KeyedMap
import app.io.ListenerHost
import app.io.ObjectInputStreamCompat
import app.linker.Logger
import app.loader.NativeLibResult
import app.scan.Severity
import app.scan.SignatureDatabase
import app.scan.SignatureEntry
import app.sync.SignatureListener
import app.widget.ScrollListener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.ObjectOutputStream
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern
import java.util.zip.ZipFile
import ru.caltemex.caltemex_antivirus.R

/**
 * Instance behaviour depends only on kind, which every constructor stores; the other constructor
 * arguments are not kept in any field.
 */
class CacheSpec : ProfileCallback, ScrollListener {
    /**
     * Chooses the branch in deserializeList, getSummary, serializeList and the profile callbacks;
     * it is public and mutable, so changing it after construction changes later calls.
     */
    @JvmField
    var kind: Int

    constructor(kind: Int, tag: Any?) {
        this.kind = kind
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(owner: ListenerHost, kind: Int) {
        this.kind = kind
        CopyOnWriteArrayList<Any>()
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            23 -> {
                IndexedSet(0)
                KeyedMap()
            }
            else -> CopyOnWriteArrayList<Any>()
        }
    }

    companion object {
        @JvmField
        var defaultInstance: CacheSpec? = null

        @JvmField
        var alternateInstance: CacheSpec? = null

        /**
         * A null closeable is a no-op and an IOException from close is swallowed, while unchecked
         * exceptions still propagate.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (_: IOException) {
                }
            }
        }

        /**
         * Searches every APK for `lib/<abi>/<libName>` for each of the
         * supplied `abis` and returns the first match, or null.
         */
        @JvmStatic
        fun findNativeLibrary(
            context: Context,
            abis: Array<String>,
            libName: String,
            logger: Logger,
        ): NativeLibResult? {
            // APKs are visited base first, then splits, so a library present in the base APK wins
            // over a split.
            for (sourceDir in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                // Opening is tried up to five times with no delay between tries; if every try
                // throws, zipFile stays null and this APK is skipped.
                var attempts = 5

                while (attempts-- > 0) {
                    try {
                        zipFile = ZipFile(File(sourceDir), ZipFile.OPEN_READ)
                        break
                    } catch (_: IOException) {
                    }
                }
                if (zipFile == null) continue

                // ABIs are tried in array order within each pass, so an earlier ABI in abis takes
                // precedence over a later one in the same APK.
                var attempts2 = 5
                while (attempts2-- > 0) {
                    for (abi in abis) {
                        // File.separatorChar is '/' on Android, which matches zip entry names,
                        // e.g. abi "arm64-v8a" and libName "libfoo.so" give
                        // "lib/arm64-v8a/libfoo.so".
                        val entryPath =
                            "lib${File.separatorChar}$abi${File.separatorChar}$libName"
                        logger.log("Looking for %s in APK %s...", entryPath, sourceDir)
                        val entry = zipFile.getEntry(entryPath) ?: continue
                        // On a hit the ZipFile is returned open inside the result, so whoever
                        // receives it must close it.
                        return NativeLibResult(8, false).apply {
                            this.zipFile = zipFile
                            zipEntry = entry
                        }
                    }
                }
                // Reached only when no ABI matched in this APK; a failure to close is ignored and
                // the next APK is tried.
                try {
                    zipFile.close()
                } catch (_: IOException) {
                }
            }
            return null
        }

        /** Maps a severity string to the Severity enum; unknown values map to CLEAN. */
        @JvmStatic
        fun parseSeverity(value: String?): Severity =
            when (value?.lowercase()) {
                "critical" -> Severity.CRITICAL
                "high" -> Severity.HIGH
                "medium" -> Severity.MEDIUM
                "low" -> Severity.LOW
                else -> Severity.CLEAN
            }

        /**
         * Lists the ABI directory names under `lib<Sep><abi><Sep><libName>`
         * across every APK.
         */
        @JvmStatic
        fun listNativeLibAbis(context: Context, libName: String): Array<String> {
            // The group captures one path segment with no separator in it, so
            // "lib/x86_64/libfoo.so" yields "x86_64"; libName is inserted as regex text, so a '.'
            // in it matches any character.
            val pattern = Pattern.compile(
                "lib${File.separatorChar}([^\\${File.separatorChar}]*)${File.separatorChar}$libName"
            )
            // The set merges ABIs found in several APKs into one entry each, and the returned
            // array has no defined order.
            val seen = HashSet<String>()
            for (sourceDir in getApkPaths(context)) {
                // An APK that cannot be opened is skipped at once, with no retries as in
                // findNativeLibrary.
                val zipFile = try {
                    ZipFile(File(sourceDir), ZipFile.OPEN_READ)
                } catch (_: IOException) {
                    continue
                }
                // use closes the zip even if reading the entries throws.
                zipFile.use {
                    for (entry in zipFile.entries()) {
                        val matcher = pattern.matcher(entry.name)
                        if (matcher.matches()) {
                            seen.add(matcher.group(1))
                        }
                    }
                }
            }
            return seen.toTypedArray()
        }

        /**
         * Always returns a database, trying the downloaded file, then the asset paths, then an
         * empty one.
         */
        @JvmStatic
        fun loadSignatureDb(context: Context): SignatureDatabase {
            // Try the last-downloaded copy first.
            try {
                val downloaded = File(context.filesDir, "signatures.downloaded.json")
                // A missing or zero-length file goes straight to the assets; any exception while
                // opening or parsing a present file is logged and also falls back.
                if (downloaded.isFile && downloaded.length() > 0) {
                    FileInputStream(downloaded).use { stream ->
                        return parseSignatureDb(
                            stream,
                            source = "file://${downloaded.name}"
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(
                    "CaltemexSigDb",
                    "downloaded db unreadable, falling back to assets",
                    e
                )
            }
            // Kept only so the final error log can attach the cause of the last failed asset
            // attempt.
            var lastError: Throwable? = null
            // Paths are tried in order: FileNotFoundException moves on to the next path, but any
            // other exception breaks out, so later paths are not tried after an unparsable one.
            for (path in SignatureDatabase.signaturePaths) {
                try {
                    return loadAssetSignatureDb(context, path)
                } catch (e: FileNotFoundException) {
                    Log.d("CaltemexSigDb", "asset not found at $path")
                    lastError = e
                } catch (e: Exception) {
                    Log.e("CaltemexSigDb", "failed to parse signature db at $path", e)
                    lastError = e
                    break
                }
            }
            Log.e("CaltemexSigDb", "signature db unavailable, using empty", lastError)
            // Version "0" and source "empty" mark the fallback, and the empty map makes every
            // lookup miss.
            return SignatureDatabase("0", emptyMap<String, SignatureEntry>(), "empty")
        }

        /**
         * Exceptions propagate to the caller; loadSignatureDb treats FileNotFoundException as a
         * cue to try the next path.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun loadAssetSignatureDb(context: Context, path: String): SignatureDatabase =
            context.assets.open(path).use { input ->
                parseSignatureDb(input, source = "assets://$path")
            }

        /**
         * Streams the JSON payload into a `HashMap<sha256hex, SignatureEntry>`.
         * Entries whose trimmed `sha256` is not 64 characters long are
         * dropped and counted.
         *
         * Used for both the bundled asset and the downloaded copy under
         * `Context.filesDir`.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parseSignatureDb(input: InputStream, source: String): SignatureDatabase {
            // Stays "0" when the JSON has no "version" key; top-level keys may come in any order.
            var schemaVersion = "0"
            // Pre-sized so a large payload can be filled without repeated rehashing.
            val byHash = HashMap<String, SignatureEntry>(131072)
            var skipped = 0

            JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    // "generatedAt" is read and discarded; any other unknown top-level key is
                    // skipped as a whole value.
                    when (reader.nextName()) {
                        "version" -> schemaVersion = reader.nextString()
                        "generatedAt" -> reader.nextLong()
                        "entries" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                // Defaults are reset for every element so a missing field never
                                // inherits the previous entry's value; a missing severity gives
                                // MEDIUM, while an unrecognised severity string gives CLEAN via
                                // parseSeverity.
                                var sha256 = ""
                                var threatName = "Unknown"
                                var family = "unknown"
                                var severity = Severity.MEDIUM
                                var reference = ""
                                reader.beginObject()
                                // Unknown fields go through skipValue, which also skips nested
                                // objects or arrays and keeps the reader aligned.
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "sha256" -> sha256 = reader.nextString()
                                        "threatName" -> threatName = reader.nextString()
                                        "family" -> family = reader.nextString()
                                        "severity" -> severity = parseSeverity(reader.nextString())
                                        "reference" -> reference = reader.nextString()
                                        else -> reader.skipValue()
                                    }
                                }
                                // The object is closed before the length check so that continue
                                // leaves the reader at the next array element.
                                reader.endObject()
                                // Only the length is checked, not the characters, e.g. " ABC…"
                                // with 64 characters after trimming is stored as "abc…", and a
                                // 63-character value is counted in skipped.
                                val lower = sha256.trim().lowercase()
                                if (lower.length != 64) {
                                    skipped++
                                    continue
                                }
                                // A hash that appears twice keeps the later entry.
                                byHash[lower] = SignatureEntry(
                                    lower,
                                    threatName,
                                    family,
                                    severity,
                                    reference,
                                )
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            // Logged only when at least one entry was dropped.
            if (skipped > 0) android.util.Log.w(
                "CaltemexSigDb",
                "skipped $skipped entries with malformed sha256"
            )
            android.util.Log.i(
                "CaltemexSigDb",
                "Loaded ${byHash.size} signatures from $source, version $schemaVersion"
            )
            return SignatureDatabase(schemaVersion, byHash, source)
        }

        /**
         * Returns every APK on the install path: base APK first, then any
         * splits.
         */
        @JvmStatic
        fun getApkPaths(context: Context): Array<String> {
            // splitSourceDirs is null or empty when the app has no split APKs.
            val info = context.applicationInfo
            val splits = info.splitSourceDirs
            if (splits.isNullOrEmpty()) return arrayOf(info.sourceDir)
            // With two splits the array has size 3: the base at index 0 and the splits at 1 and 2.
            val all = arrayOfNulls<String>(splits.size + 1)
            all[0] = info.sourceDir
            System.arraycopy(splits, 0, all, 1, splits.size)
            // The two writes above fill every slot, so the cast sees no null left from
            // arrayOfNulls.
            @Suppress("UNCHECKED_CAST")
            return all as Array<String>
        }
    }

    /**
     * Both branches Base64-decode and read one serialized object; a decode failure throws
     * IllegalArgumentException in either branch, and no stream is closed.
     */
    fun deserializeList(serialized: String): List<String> {
        when (kind) {
            3 -> {}
            else -> {
                val data = Base64.decode(serialized, Base64.DEFAULT)
                // For any kind except 3, the object must be a List or a ClassCastException is
                // thrown; non-String elements are dropped, e.g. ["a", 1] gives ["a"], and IO and
                // class errors propagate unwrapped.
                val list = ObjectInputStreamCompat(ByteArrayInputStream(data)).readObject() as List<*>
                return list.filterIsInstance<String>()
            }
        }
        // Only for kind 3: IOException and ClassNotFoundException are wrapped in RuntimeException.
        return try {
            val stream =
                ObjectInputStreamCompat(
                    ByteArrayInputStream(Base64.decode(serialized, Base64.DEFAULT))
                )
            // The element type is not checked here, so a non-String element fails only where a
            // caller uses it as a String.
            @Suppress("UNCHECKED_CAST")
            stream.readObject() as List<String>
        } catch (e: IOException) {
            throw RuntimeException(e)
        } catch (e: ClassNotFoundException) {
            throw RuntimeException(e)
        }
    }

    fun getSignatureDb(context: Context, forceRefresh: Boolean): SignatureDatabase {
        val cached = SignatureDatabase.instance
        // forceRefresh bypasses the cached copy even when one exists.
        if (cached != null && !forceRefresh) {
            return cached
        }
        // The cache is checked again under the lock, so concurrent callers that both missed load
        // it only once. The cache is shared by every instance, and so is the lock.
        synchronized(SignatureDatabase::class.java) {
            var cached2 = SignatureDatabase.instance
            // With forceRefresh, each waiting caller reloads again in turn once it gets the lock.
            if (cached2 == null || forceRefresh) {
                cached2 = loadSignatureDb(context)
                SignatureDatabase.instance = cached2
            }
            return cached2
        }
    }

    /**
     * Because default is null, isEmpty is true and the string resource is returned; kind 12 needs
     * an EditTextPreference and any other kind needs a ListPreference, or the cast throws
     * ClassCastException.
     */
    fun getSummary(preference: Preference): CharSequence? {
        when (kind) {
            12 -> {}
            else -> {
                val default: CharSequence? = null
                val listPreference = preference as ListPreference
                val signature =
                    if (TextUtils.isEmpty(default)) listPreference.context
                        .getString(R.string.describe_profile_activity_scroll_position_0) else null
                return signature
            }
        }
        val default: CharSequence? = null
        val editTextPreference = preference as EditTextPreference
        val signature =
            if (TextUtils.isEmpty(default)) editTextPreference.context
                .getString(R.string.describe_profile_activity_scroll_position_0) else null
        return signature
    }

    /**
     * The listener is called before the cache is swapped and outside the lock, so it may still see
     * the previous SignatureDatabase.instance.
     */
    fun replaceSignatureDb(version: String, generatedAt: Long, entries: ArrayList<SignatureEntry>, target: SignatureListener) {
        target.onSignaturesUpdated(version, generatedAt, entries)
        synchronized(SignatureDatabase::class.java) {
            // Sized for the entry count at the default load factor.
            val expected =
                if (entries.size < 3) entries.size + 1 else (entries.size / 0.75f + 1.0f).toInt()
            val initialCap = if (expected < 16) 16 else expected
            val byHash = LinkedHashMap<String, SignatureEntry>(initialCap)
            for (entry in entries) {
                // Keys are lowercased but neither trimmed nor length-checked, unlike
                // parseSignatureDb; a repeated hash keeps the last entry but its first insertion
                // position.
                byHash[entry.sha256.lowercase()] = entry
            }
            // The whole map is replaced under the same lock getSignatureDb uses, so readers get
            // either the old or the new database, with source "downloaded".
            SignatureDatabase.instance =
                SignatureDatabase(version, byHash, "downloaded")
        }
    }

    /**
     * The list must be serializable or ObjectOutputStream throws NotSerializableException;
     * Base64.DEFAULT adds line breaks, which deserializeList's DEFAULT decode accepts.
     */
    fun serializeList(list: List<String>): String {
        when (kind) {
            // Only kind 3 wraps an IOException in RuntimeException; other kinds let it propagate
            // as is.
            3 -> {
                try {
                    val baos2 = ByteArrayOutputStream()
                    val oos2 = ObjectOutputStream(baos2)
                    oos2.writeObject(list)
                    oos2.flush()
                    return Base64.encodeToString(
                        baos2.toByteArray(),
                        Base64.DEFAULT
                    )
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }
            else -> {
                val baos = ByteArrayOutputStream()
                val oos = ObjectOutputStream(baos)
                oos.writeObject(list)
                oos.flush()
                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
            }
        }
    }

    /**
     * Kind 14 logs nothing; every other kind writes a debug line.
     */
    override fun logCompressedDiagnostic() {
        when (kind) {
            14 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    /**
     * Kind 14 ignores the result; for other kinds each known code is logged by its constant name
     * and an unknown code gives an empty message.
     */
    override fun onProfileInstallResult(code: Int, error: Any?) {
        when (kind) {
            14 -> {}
            else -> {
                val message =
                    when (code) {
                        ProfileInstaller.RESULT_INSTALL_SUCCESS -> {
                            "RESULT_INSTALL_SUCCESS"
                        }
                        ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> {
                            "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                        }
                        ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> {
                            "RESULT_DELETE_SKIP_FILE_SUCCESS"
                        }
                        ProfileInstaller.RESULT_ALREADY_INSTALLED -> {
                            "RESULT_ALREADY_INSTALLED"
                        }
                        ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> {
                            "RESULT_UNSUPPORTED_ART_VERSION"
                        }
                        ProfileInstaller.RESULT_NOT_WRITABLE -> {
                            "RESULT_NOT_WRITABLE"
                        }
                        ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> {
                            "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                        }
                        ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> {
                            "RESULT_BASELINE_PROFILE_NOT_FOUND"
                        }
                        ProfileInstaller.RESULT_IO_EXCEPTION -> {
                            "RESULT_IO_EXCEPTION"
                        }
                        ProfileInstaller.RESULT_PARSE_EXCEPTION -> {
                            "RESULT_PARSE_EXCEPTION"
                        }
                        else -> ""
                    }
                // These three failure codes log at error level with error as the throwable; a
                // non-null error that is not a Throwable makes the cast throw ClassCastException.
                if (
                    code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND ||
                    code == ProfileInstaller.RESULT_IO_EXCEPTION ||
                    code == ProfileInstaller.RESULT_PARSE_EXCEPTION
                ) {
                    Log.e("ProfileInstaller", message, error as Throwable?)
                } else {
                    Log.d("ProfileInstaller", message)
                }
            }
        }
    }

    /**
     * Scroll callbacks are accepted and have no effect.
     */
    override fun onScrollProgress(guideType: Int, progress: Int, scrollProgress: Int, progressWithOverscroll: Int) {
    }

    override fun onScrollLimit(guideType: Int, startVirtualLine: Int, endVirtualLine: Int, fillScrollTrack: Boolean) {
    }

    private fun release() {
    }

    private fun configure(retryCount: Int, delayMs: Any?) {
    }
}
