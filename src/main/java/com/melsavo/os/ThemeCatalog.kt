package com.melsavo.os

import android.content.Context
import java.io.File

/**
 * The remote theme catalog, parsed from JSON and cached in preferences. Strictly
 * validated + bounded: bad entries are skipped silently, the app never crashes on a
 * bad payload.
 */
object ThemeCatalog {
    private val ID = Regex("^[a-z0-9_-]{1,40}$")
    private fun color(s: String?): Int? = try {
        if (s != null && s.matches(Regex("^#[0-9A-Fa-f]{6}$"))) {
            (0xFF000000L or s.substring(1).toLong(16)).toInt()
        } else null
    } catch (_: Exception) { null }

    fun parse(json: String): List<RemoteTheme> {
        val out = ArrayList<RemoteTheme>()
        try {
            val arr = org.json.JSONObject(json).optJSONArray("themes") ?: return emptyList()
            // Only the first 50 array slots are examined, and skipped entries still count toward
            // the 50.
            for (i in 0 until minOf(arr.length(), 50)) {
                val o = arr.optJSONObject(i) ?: continue
                // A missing "published" means shown. Only an explicit false hides the entry.
                if (o.has("published") && !o.optBoolean("published", false)) continue
                // When ids repeat, the first valid entry wins and later ones are dropped.
                val id = o.optString("id"); if (!ID.matches(id) || out.any { it.id == id }) continue
                val colorsArr = o.optJSONArray("colors") ?: continue
                val colors = (0 until colorsArr.length()).mapNotNull { j -> color(colorsArr.optString(j)) }
                // A single unparseable colour rejects the whole entry rather than shortening its
                // list. Exactly 2 or 3 colours are required.
                if (colors.size != colorsArr.length() || colors.size !in 2..3) continue
                val bg = o.optString("bg", "")
                // A missing or unknown tier makes the theme Pro. The overlay defaults to 40 and is
                // clamped to 0..80.
                out.add(
                    RemoteTheme(
                        id,
                        o.optString("name", id).take(40),
                        o.optString("tier") != "free",                                   // pro
                        colors.toIntArray(),
                        color(o.optString("accent")) ?: 0xFF00C8FF.toInt(),              // accent
                        bg.takeIf { it.startsWith("https://") },                         // https only
                        o.optString("title", "").take(60).takeIf { it.isNotEmpty() },
                        o.optString("subtitle", "").take(120).takeIf { it.isNotEmpty() },
                        o.optInt("rev", 0),
                        color(o.optString("textColor")) ?: -1,                           // text colour, white by default
                        o.optInt("overlay", 40).coerceIn(0, 80),
                        o.optString("titleAr", "").take(60).takeIf { it.isNotEmpty() },
                        o.optString("titleEn", "").take(60).takeIf { it.isNotEmpty() },
                        o.optString("subtitleAr", "").take(120).takeIf { it.isNotEmpty() },
                        o.optString("subtitleEn", "").take(120).takeIf { it.isNotEmpty() },
                    )
                )
            }
        } catch (_: Exception) {
            return emptyList()   // any malformed payload = no remote themes, never a crash
        }
        return out
    }

    /** Persist a fresh payload — ONLY if it parsed (a bad payload keeps the last good set). */
    fun save(ctx: Context, json: String) {
        // A payload that yields no themes, even if it is well-formed, leaves the previous cache
        // untouched.
        if (parse(json).isEmpty()) return
        ctx.applicationContext.getSharedPreferences("theme_catalog", Context.MODE_PRIVATE)
            .edit().putString("json", json).commit()
    }

    fun cached(ctx: Context): List<RemoteTheme> {
        val json = ctx.applicationContext
            .getSharedPreferences("theme_catalog", Context.MODE_PRIVATE).getString("json", null)
        // The stored JSON is parsed again on every call.
        val entries = if (json == null) emptyList() else parse(json)
        // The device's own custom theme is appended unless the catalog already has its id.
        val mine = CustomTheme.load(ctx) ?: return entries
        // On an id clash the catalog entry wins over the device's custom theme.
        return if (entries.any { it.id == mine.id }) entries else entries + mine
    }

    /** A Pro theme applies only when [proAllows]; free themes always apply. */
    fun applies(t: RemoteTheme, proAllows: Boolean): Boolean = !t.pro || proAllows

    /**
     * Cache-path for a theme background image. rev in the name = a new revision is a new file.
     */
    fun bgFile(ctx: Context, t: RemoteTheme): File =
        File(File(ctx.applicationContext.filesDir, "themes"), "${t.id}_${t.rev}.img")
}
