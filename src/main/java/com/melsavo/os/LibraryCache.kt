package com.melsavo.os

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * LibraryLease cache at filesDir/library/. meta.json is only written after the
 * body it describes is complete on disk. Per-tv lastIat is best-effort
 * anti-downgrade (persisted; tampering removes a guarantee, never grants
 * anything); the persisted high-water clock keeps lease expiry from being
 * undone by setting the wall clock back.
 */
class LibraryCache(private val dir: File) {

    class Meta(val tv: String, val sub: String, val iat: Long, val exp: Long,
               val bh: String, val len: Int, val n: Int)

    private val bodyF get() = File(dir, "body.m3u")
    private val metaF get() = File(dir, "meta.json")
    private val stateF get() = File(dir, "state.json")

    /**
     * The temp file is created inside dir so the rename stays on one filesystem. A failed rename
     * or any exception leaves no temp file behind and returns false.
     */
    private fun atomic(target: File, bytes: ByteArray): Boolean {
        var tmp: File? = null
        return try {
            dir.mkdirs()
            tmp = File.createTempFile("lib", ".tmp", dir)
            tmp.writeBytes(bytes)
            if (tmp.renameTo(target)) true else { tmp.delete(); false }
        } catch (e: Exception) {
            try { tmp?.delete() } catch (e1: Exception) {}
            false
        }
    }

    /**
     * A missing or unparsable state file reads as an empty object, so hw and every per-tv iat fall
     * back to 0.
     */
    private fun state(): JSONObject = try { JSONObject(stateF.readText()) }
        catch (e: Exception) { JSONObject() }

    // Persisted high-water clock; advanced only when it moves >=60s (bounds writes).
    @Synchronized
    fun now(wallMs: Long): Long {
        val st = state()
        val hw = st.optLong("hw", 0L)
        // With hw=1,000,000 and wallMs=1,030,000, eff is 1,030,000, but the 30,000 ms gain is
        // under HW_STEP_MS, so nothing is written and eff is still returned. A wall clock set back
        // below hw yields hw.
        val eff = maxOf(wallMs, hw)
        if (eff - hw >= HW_STEP_MS) atomic(stateF,
            st.put("hw", eff).toString().toByteArray())
        return eff
    }

    @Synchronized
    fun lastIat(tv: String): Long = state().optJSONObject("iat")?.optLong(tv, 0L) ?: 0L

    // Removes body and meta; state (high-water clock, per-tv iat) is kept.
    @Synchronized
    fun clear() {
        bodyF.delete(); metaF.delete()
    }

    // Drops the cache if it belongs to the given tv or has no readable meta.
    @Synchronized
    fun purgeFor(tv: String) {
        val m = readMeta()
        if (m == null || m.tv == tv) clear()
    }

    // Fail-closed: body and meta wiped whenever any write fails.
    @Synchronized
    fun store(ok: LibraryLease.Ok, body: ByteArray): Boolean {
        val st = state()
        val iat = st.optJSONObject("iat") ?: JSONObject()
        // Keeps the larger iat, so storing an older lease never lowers the anti-downgrade floor.
        iat.put(ok.tv, maxOf(ok.iat, iat.optLong(ok.tv, 0L)))
        val meta = JSONObject()
            .put("tv", ok.tv).put("sub", ok.sub).put("iat", ok.iat).put("exp", ok.exp)
            .put("bh", ok.bh).put("len", ok.len).put("n", ok.n)
        // Never publish meta unless the body it refers to is already complete
        // (atomic writes make a torn body impossible); state advanced last.
        val done = atomic(bodyF, body)
                && atomic(metaF, meta.toString().toByteArray())
                && atomic(stateF, st.put("iat", iat).toString().toByteArray())
        // The state write is last, so a failure there still wipes body and meta while older state
        // stays.
        if (!done) clear()
        return done
    }

    private fun readMeta(): Meta? = try {
        val j = JSONObject(metaF.readText())
        Meta(j.getString("tv"), j.getString("sub"), j.getLong("iat"), j.getLong("exp"),
            j.getString("bh"), j.getInt("len"), j.getInt("n"))
    } catch (e: Exception) { null }

    // A usable cache has a non-expired lease (by the high-water clock), a
    // pairing that still exists, an accepted subscriber, and a body that exists
    // with exactly the meta-recorded size. Any check failing purges the
    // body+meta but keeps state.
    @Synchronized
    fun valid(wallMs: Long, pairingExists: (String) -> Boolean,
              subOk: (String) -> Boolean = { true }): Meta? {
        val m = readMeta()
        // Leftover files without parsable meta are a partial cache and are removed.
        if (m == null) { if (bodyF.exists() || metaF.exists()) clear(); return null }
        // exp is in seconds and the clock is in milliseconds. Calling now() may also persist a new
        // high-water mark.
        val ok = now(wallMs) / 1000 < m.exp && pairingExists(m.tv)
                && subOk(m.sub)
                && bodyF.exists() && bodyF.length() == m.len.toLong() && m.len <= LibraryLease.MAX_BODY
        if (!ok) { clear(); return null }
        return m
    }

    @Synchronized
    fun metaJson(wallMs: Long, pairingExists: (String) -> Boolean,
                 subOk: (String) -> Boolean = { true }, tier: String = "free"): String? {
        val m = valid(wallMs, pairingExists, subOk) ?: return null
        // Reports the high-water time in seconds, not the raw wall clock.
        return JSONObject().put("now", now(wallMs) / 1000).put("exp", m.exp)
            .put("bh", m.bh).put("len", m.len).put("n", m.n)
            .put("tier", tier).toString()
    }

    /** Re-verifies the body hash; a mismatch purges meta and body. */
    @Synchronized
    fun bodyFile(wallMs: Long, pairingExists: (String) -> Boolean,
                 subOk: (String) -> Boolean = { true }): File? {
        val m = valid(wallMs, pairingExists, subOk) ?: return null
        val hex = try {
            MessageDigest.getInstance("SHA-256").digest(bodyF.readBytes())
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { "" }
        if (!hex.equals(m.bh, true)) { clear(); return null }
        return bodyF
    }

    companion object {
        private const val HW_STEP_MS = 60_000L
        /**
         * Uses the application context's filesDir, so every caller shares one library directory.
         */
        fun of(ctx: Context) = LibraryCache(File(ctx.applicationContext.filesDir, "library"))
    }
}
