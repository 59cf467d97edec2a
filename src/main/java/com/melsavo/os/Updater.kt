package com.melsavo.os

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Launcher self-update. Integrity comes from two checks run before the
 * installer is handed the file: the sha256 from the apps list and the APK
 * signer matching this install. The installer is Android's own
 * PackageInstaller, which runs its own signer/code comparison on top.
 */
object Updater {
    const val LIST_URL = "https://updates.example/api/apps"
    const val HOST = "updates.example"
    /**
     * 64 MiB (67,108,864 bytes); parse rejects any entry whose declared size is larger.
     */
    const val MAX_APK_BYTES = 64L * 1024 * 1024
    /**
     * 256 KiB cap on the apps-list body; get throws past this.
     */
    internal const val MAX_LIST_BYTES = 262144

    /**
     * Lowercase only, so parse lowercases the sha first; sha256Hex also emits lowercase, so the
     * two compare directly.
     */
    private val hex64 = Regex("[0-9a-f]{64}")

    sealed class Check {
        class Latest(val installed: Long) : Check()
        class Available(val info: UpdateInfo) : Check()
        class Failed(val reason: String) : Check()
    }

    /** The apps-list entry this launcher updates from. */
    const val SLUG = "launcher"

    /** PackageInstaller signals here; a receiver records each result. */
    const val ACTION = "com.melsavo.os.UPDATE_STATUS"

    /**
     * Live UI hook. Null is the normal state -- a status with no listener
     * just waits in [last].
     */
    @Volatile var listener: ((Int, String?) -> Unit)? = null

    /** Last status reported, as (PackageInstaller constant, message). */
    @Volatile var last: Pair<Int, String?>? = null

    /**
     * Only plain https download paths on [HOST] ending in .apk; anything with
     * userinfo, a port, query, fragment, "..", "//" or escapes is rejected.
     */
    fun safeUrl(u: String): Boolean = try {
        // A string URI cannot parse makes this throw, and that reads as false.
        val x = URI(u)
        // An explicit ":443" still fails, since any port other than -1 is refused.
        x.scheme == "https" && x.host == HOST && x.userInfo == null &&
                x.port == -1 && x.rawQuery == null && x.rawFragment == null &&
                x.rawPath.startsWith("/downloads/") && x.rawPath.endsWith(".apk") &&
                !x.rawPath.contains("..") && !x.rawPath.contains("//") &&
                !x.rawPath.contains("%")
    } catch (_: Exception) { false }

    /** org.json reports 0 for a missing integer, so "missing" needs a type check. */
    private fun wholeNumber(o: JSONObject, key: String): Long {
        val v = o.opt(key)
        // Example: 12 gives 12, while "12" or 12.5 gives -1, which the code <= 0 and size <= 0
        // checks then reject.
        return if (v is Int || v is Long) (v as Number).toLong() else -1L
    }

    /**
     * The first available entry for [slug] from an apps-list body, or null
     * when that entry is malformed or absent.
     */
    fun parse(json: String, slug: String = SLUG): UpdateInfo? = try {
        val arr = JSONObject(json).getJSONArray("apps")
        var found: UpdateInfo? = null
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // Only the first matching entry counts; if it is invalid, the loop breaks and null is
            // returned even when a later entry would pass.
            if (a.optString("slug") == slug && a.optString("status") == "available") {
                val code = wholeNumber(a, "versionCode")
                val size = wholeNumber(a, "size")
                val sha = a.optString("sha256").lowercase()
                val url = a.optString("url")
                // The cache file name is built from this code, so reject
                // anything a normal release can never be.
                if (code <= 0 || size <= 0 || size > MAX_APK_BYTES ||
                    !sha.matches(hex64) || !safeUrl(url)) break
                // Version and notes are cut to 40 and 300 characters.
                found = UpdateInfo(a.optString("version").take(40), code, url, sha, size,
                    a.optString("notes").take(300))
                break
            }
        }
        found
    } catch (_: Exception) { null }

    /** Pure: strictly-newer comparison. Equal code is not an update. */
    fun decide(installedCode: Long, info: UpdateInfo?): Check =
        when {
            info == null -> Check.Failed("no usable launcher entry")
            // Example: installed 41 with offered 42 is Available, while 42 with 42 is Latest.
            info.code > installedCode -> Check.Available(info)
            else -> Check.Latest(installedCode)
        }

    fun installedCode(ctx: Context): Long =
        codeOf(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    fun installedName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    @Suppress("DEPRECATION")
    internal fun codeOf(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else p.versionCode.toLong()

    /** Network. Call off the main thread. */
    fun check(ctx: Context): Check {
        val bytes = try {
            get(LIST_URL, MAX_LIST_BYTES.toLong())
        } catch (e: Exception) {
            // The class name identifies the failure; Exception.message is never
            // surfaced here.
            return Check.Failed(e.javaClass.simpleName)
        }
        val body = bytes.toString(Charsets.UTF_8)
        val info = parse(body)
        // Entries with a non-integer versionCode still report NO_ENTRY.
        return if (info == null) {
            // Say exactly why there is no usable entry.
            Check.Failed(if (hasLauncherWithoutCode(body)) "NO_CODE" else "NO_ENTRY")
        } else decide(installedCode(ctx), info)
    }

    /** Diagnostic: is there a launcher entry whose versionCode is missing or null? */
    private fun hasLauncherWithoutCode(json: String): Boolean = try {
        val arr = JSONObject(json).getJSONArray("apps")
        var found = false
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // isNull is true both for a missing key and for an explicit JSON null.
            if (a.optString("slug") == SLUG && a.isNull("versionCode")) { found = true; break }
        }
        found
    } catch (_: Exception) { false }

    private fun open(u: String): HttpURLConnection {
        // LIST_URL is exempt because its path is /api/apps, which safeUrl would refuse.
        if (u != LIST_URL && !safeUrl(u)) throw IllegalArgumentException("unsafe url")
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        // Never follow a redirect off the allow-listed URL.
        c.instanceFollowRedirects = false
        c.setRequestProperty("User-Agent", "InfinityTVOS/update")
        return c
    }

    internal fun get(u: String, max: Long): ByteArray {
        val c = open(u)
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            val buf = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            var total = 0L
            c.inputStream.use { input ->
                while (true) {
                    // read returns -1 at end of stream; the cap is checked before the chunk is
                    // kept.
                    val n = input.read(chunk)
                    if (n <= 0) break
                    total += n
                    if (total > max) throw IOException("too large")
                    buf.write(chunk, 0, n)
                }
            }
            return buf.toByteArray()
        } finally { c.disconnect() }
    }

    fun sha256Hex(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val chunk = ByteArray(8192)
            while (true) {
                val n = input.read(chunk)
                if (n <= 0) break
                md.update(chunk, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Deterministic: the code is part of the name, so restaging the same
     * release lands on the same path.
     */
    fun cacheFile(ctx: Context, info: UpdateInfo): File =
        File(File(ctx.cacheDir, "update"), "infinity-launcher-${info.code}.apk")

    /**
     * Download with server-declared length and total checked against the
     * manifest, then the sha. Runs [progress] with bytes so far.
     *
     * The cache directory is cleared of everything else first, and a file
     * that fails any check is deleted.
     */
    fun download(ctx: Context, info: UpdateInfo, progress: (Long) -> Unit): File {
        val dir = File(ctx.cacheDir, "update")
        dir.mkdirs()
        // Clears files staged for any earlier release, so only one APK is kept at a time.
        dir.listFiles()?.forEach { it.delete() }
        return fetch(cacheFile(ctx, info), info, progress)
    }

    /** The download and its checks into [out]; Gallery stages its apps through this too. */
    internal fun fetch(out: File, info: UpdateInfo, progress: (Long) -> Unit): File {
        val c = open(info.url)
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            // A missing, unparsable or non-positive Content-Length skips this check; the byte
            // count below still applies.
            c.getHeaderField("Content-Length")?.trim()?.toLongOrNull()?.let {
                if (it > 0 && it != info.size) throw IOException("SIZE")
            }
            var total = 0L
            c.inputStream.use { input ->
                FileOutputStream(out).use { os ->
                    val chunk = ByteArray(16384)
                    while (true) {
                        val n = input.read(chunk)
                        if (n <= 0) break
                        total += n
                        // Stops a stream that is longer than declared, without writing past
                        // info.size.
                        if (total > info.size) throw IOException("SIZE")
                        os.write(chunk, 0, n)
                        // Called once per chunk with the running total, which is at most
                        // info.size.
                        progress(total)
                    }
                }
            }
            if (total != info.size) throw IOException("SIZE")
        } catch (e: Exception) {
            // A partial or oversized file is never left in the cache.
            out.delete()
            throw e
        } finally { c.disconnect() }
        // The hash is taken only after the stream and file are closed and the length matches
        // exactly.
        if (sha256Hex(out) != info.sha256) {
            out.delete()
            throw IOException("HASH")
        }
        return out
    }

    /**
     * The second trust check, before the installer ever sees the file: the
     * archive must be this package, at exactly the offered code, signed by
     * this install's exact signer set. Returns null when it passes, else a
     * short reason.
     */
    @Suppress("DEPRECATION")
    fun verifyArchive(ctx: Context, f: File, info: UpdateInfo): String? {
        val pm = ctx.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val p = Gallery.readArchive(flags) { pm.getPackageArchiveInfo(f.path, it) }
            ?: return "UNREADABLE"
        return when {
            p.packageName != ctx.packageName -> "PACKAGE"
            // A matching package name at a different code is still refused.
            codeOf(p) != info.code -> "CODE"
            else -> signerCheck(pm.getPackageInfo(ctx.packageName, flags), p)
        }
    }

    /** Null when archive [p] is signed by exactly [installed]'s signer set, else a short reason. */
    internal fun signerCheck(installed: PackageInfo, p: PackageInfo): String? {
        val want = signers(installed)
        val got = signers(p)
        return when {
            got.isEmpty() -> "UNSIGNED"
            // With no installed signers to compare against, the
            // installer's own check is left to decide.
            want.isEmpty() -> null
            // Set comparison ignores order but needs the exact same members, so an extra
            // or missing signer fails.
            want != got -> "SIGNER"
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    internal fun signers(p: PackageInfo): Set<Signature> {
        val a =
            if (Build.VERSION.SDK_INT >= 28)
                // An empty or absent signingInfo falls back to the signatures field.
                p.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
                    ?: p.signatures
            else p.signatures
        return if (a == null) emptySet() else a.toSet()
    }

    fun report(status: Int, message: String?) {
        // last is set first, so a listener that reads it sees this status.
        last = status to message
        listener?.invoke(status, message)
    }

    /** Hand a verified file to the system installer. */
    fun install(ctx: Context, f: File) =
        install(ctx, f, ctx.packageName, Intent(ctx, UpdateReceiver::class.java).setAction(ACTION))

    /** The same session for [pkg]; its result is broadcast to the receiver [result] names. */
    internal fun install(ctx: Context, f: File, pkg: String, result: Intent) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(pkg)
        // Must match the bytes written below, which are f.length() bytes.
        params.setSize(f.length())
        // Silent where the device grants it; a confirmation screen otherwise.
        if (Build.VERSION.SDK_INT >= 31)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = pi.createSession(params)
        pi.openSession(id).use { session ->
            session.openWrite("infinity-launcher.apk", 0, f.length()).use { os ->
                f.inputStream().use { input -> input.copyTo(os); session.fsync(os) }
            }
            // From API 31 a PendingIntent must state its mutability; mutable lets the installer
            // add its status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // The session id is the request code, so sessions do not overwrite each other's
            // PendingIntent under FLAG_UPDATE_CURRENT.
            val sender = PendingIntent.getBroadcast(
                ctx, id, result, flags)
            // The result is delivered to UpdateReceiver (GalleryReceiver for Gallery's apps).
            session.commit(sender.intentSender)
        }
    }
}
