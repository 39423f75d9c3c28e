package online.melnevan.game

import java.net.URI
import java.util.Locale

/**
 * Pure, Android-free rules for the signed-manifest self-update.
 *
 * Versions are dotted numeric strings of 1-4 parts, each part at most
 * six digits, so a component can never overflow an Int.
 *
 * Manifest-derived strings ({version}, {file}) are validated before
 * they are accepted - the signature covers BYTES, not safety.
 */
object UpdateRules {

    /** Minimum gap before a paused update check is due again (6h). */
    const val RECHECK_AFTER_MS = 6L * 60L * 60L * 1000L

    /** Upper bound for the offered APK size (200 MiB). */
    const val MAX_BYTES = 200L * 1024L * 1024L

    private val VERSION = Regex("""\d{1,6}(\.\d{1,6}){0,3}""")
    private val FILE = Regex("""[A-Za-z0-9][A-Za-z0-9._-]{0,78}""")
    private val SHA256 = Regex("""[a-f0-9]{64}""")

    /**
     * Parses a dotted numeric version into its integer components. Returns null for anything that is not
     * 1 to 4 numeric components of at most six digits each.
     */
    fun parseVersion(v: String): List<Int>? {
        if (!VERSION.matches(v)) return null
        // This cannot throw, because each part has at most six digits (at most 999999).
        return v.split('.').map { it.toInt() }
    }

    /** -1/0/1 ordering of two dotted versions, or null if either is not
     *  dotted-numeric. Mixing different component counts is fine: the
     *  missing tail counts as 0, so "1.2" sorts below "1.2.1". */
    fun compareVersions(a: String, b: String): Int? {
        val ap = parseVersion(a) ?: return null
        val bp = parseVersion(b) ?: return null
        val n = maxOf(ap.size, bp.size)
        for (i in 0 until n) {
            // A missing tail counts as 0, so "1.2" and "1.2.0" compare equal (0), not newer.
            val c = ap.getOrElse(i) { 0 }.compareTo(bp.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** Whether [remote] is a strictly newer valid version than [installed]. */
    fun isNewer(remote: String, installed: String): Boolean {
        val c = compareVersions(remote, installed)
        // An unparsable version on either side is never treated as newer.
        return c != null && c > 0
    }

    /**
     * Returns whether the name is a plain APK filename: it starts with a letter or digit, has at most
     * 79 characters of letters, digits, '.', '_' or '-', ends in ".apk" (any case), and contains no "..".
     */
    fun isSafeFileName(file: String): Boolean =
        FILE.matches(file) && file.endsWith(".apk", true) && !file.contains("..")

    /**
     * Returns whether the URL is HTTPS, has a host, and has no userinfo.
     */
    fun isHttpsUrl(url: String): Boolean {
        val u = parse(url) ?: return false
        return u.scheme.equals("https", true) && !u.host.isNullOrEmpty() && u.rawUserInfo == null
    }

    /**
     * Derives the APK URL from the validated manifest sibling and rejects any authority change, query,
     * fragment, userinfo, non-HTTPS scheme, port mismatch, or path
     * suffix other than exactly /file.
     */
    fun apkUrl(manifestUrl: String, file: String): String? {
        if (!isSafeFileName(file) || !isHttpsUrl(manifestUrl)) return null
        val base = parse(manifestUrl) ?: return null
        val resolved = try {
            base.resolve(file)
        } catch (_: Exception) {
            return null
        }
        val sameAuthority = resolved.scheme.equals("https", true) &&
            resolved.host.equals(base.host, true) &&
            resolved.port == base.port &&
            resolved.rawQuery == null &&
            resolved.rawFragment == null &&
            resolved.rawUserInfo == null &&
            resolved.rawPath.endsWith("/$file")
        return if (sameAuthority) resolved.toString() else null
    }

    /** The website download page, resolved one directory above the
     *  manifest URL; null unless both are HTTPS. */
    fun downloadPageUrl(manifestUrl: String): String? {
        if (!isHttpsUrl(manifestUrl)) return null
        return try {
            val u = parse(manifestUrl)!!.resolve("../download.html")
            if (u.scheme.equals("https", true)) u.toString() else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The "update held" state: set ONLY for an explicit false open
     * value. A null/absent open value is not "held", just nothing
     * known to report.
     */
    fun isHeld(open: Any?): Boolean = open == false

    /**
     * Validates an APK offer before it is accepted. None of the four fields may be trusted merely
     * because the signed manifest surrounded them: every input must have the expected shape and bounds, and the derived
     * URL must pass the sibling and authority-preservation checks. Any
     * anomaly rejects the whole offer rather than coercing one
     * component.
     */
    fun release(version: Any?, file: Any?, bytes: Any?, sha256: Any?, manifestUrl: String): Release? {
        if (version !is String || parseVersion(version) == null) return null
        if (file !is String || !isSafeFileName(file)) return null
        if (sha256 !is String || !SHA256.matches(sha256)) return null
        if (bytes !is Number) return null
        val size = bytes.toLong()
        // Rejects fractional and non-finite sizes: 1.5 truncates to 1, and 1.0 != 1.5; NaN becomes
        // 0, which never equals NaN.
        if (size.toDouble() != bytes.toDouble() || size < 1 || size > MAX_BYTES) return null
        // The derived URL is checked last, so it is only built from a filename that has already
        // been validated.
        val url = apkUrl(manifestUrl, file) ?: return null
        return Release(version, file, size, sha256, url)
    }

    data class Release(val version: String, val file: String, val bytes: Long, val sha256: String, val url: String)

    /** Human-readable size for the dialog ("18.4 MB" / "640 KB");
     *  locale-pinned, so a decimal comma can never appear. */
    fun sizeText(bytes: Long): String =
        if (bytes >= 1_048_576L) String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        else "${Math.round(bytes / 1024.0)} KB"

    /** Lowercase hex encoding of the bytes, two digits per byte. */
    fun hex(bytes: ByteArray): String =
        buildString(bytes.size * 2) { for (b in bytes) append("%02x".format(Locale.US, b.toInt() and 0xff)) }

    /**
     * Malformed URL syntax yields null instead of throwing, so callers reject it.
     */
    private fun parse(url: String): URI? = try {
        URI(url)
    } catch (_: Exception) {
        null
    }

    /**
     * Whether a check paused at [pausedAt] is due again: only once a
     * pause time was recorded and at least [RECHECK_AFTER_MS] has passed.
     */
    fun shouldRecheck(pausedAt: Long, now: Long): Boolean =
        pausedAt > 0L && now - pausedAt >= RECHECK_AFTER_MS
}
