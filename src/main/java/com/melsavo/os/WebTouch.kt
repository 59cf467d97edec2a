package com.melsavo.os

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.util.HashMap

// Probe-based gate: a package counts as capable only when its probe answers PROBE_OK.
object WebTouch {
    const val PROBE_OK = "web1"
    const val SRC = "web"

    private class Seen(val version: Long, val ok: Boolean, val at: Long)

    private val seen = HashMap<String, Seen>()

    const val NEEDS_UPDATE = "module needs update"

    // Negative answers are re-checked after this long.
    private const val NEG_MS = 30_000L

    @Synchronized
    fun forget() { seen.clear() }

    fun versionOf(ctx: Context, pkg: String): Long {
        return try {
            PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(pkg, 0))
        } catch (_: Exception) { -1L }
    }

    // Cached probe, keyed by package and version code. Negative results
    // expire after NEG_MS.
    fun capable(ctx: Context, pkg: String, now: Long = System.currentTimeMillis(),
                probe: () -> String): Boolean {
        val v = versionOf(ctx, pkg)
        // A package that cannot be looked up returns false and is not cached.
        if (v < 0) return false
        synchronized(this) {
            val s = seen[pkg]
            // A hit needs the same version code, so an update forces a new probe. A positive
            // answer never expires, and a negative one is reused only within NEG_MS.
            if (s != null && s.version == v && (s.ok || now - s.at < NEG_MS)) return s.ok
        }
        // The probe runs outside the lock, so two callers may both probe. A throwing probe counts
        // as not capable.
        val ok = try { probe() == PROBE_OK } catch (_: Exception) { false }
        synchronized(this) { seen[pkg] = Seen(v, ok, now) }
        return ok
    }
}
