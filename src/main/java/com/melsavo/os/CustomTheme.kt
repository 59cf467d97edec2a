/*
 * Validates a user-written theme JSON, stores it in private preferences with a revision counter,
 * and rebuilds a RemoteTheme from it on load. It also keeps an optional background image file,
 * plus a soft-cached decoded bitmap that is cleared whenever the image or its on/off flag changes.
 * Syncing with an account copy runs on three keys: "rrev" (the newest account revision taken or
 * dismissed), "dirty" (local edits not yet uploaded) and "pending" (an account revision held back
 * by a conflict). Callers run applyAccount first; on Conflict they call resolveUseAccount or
 * resolveKeepLocal, and after uploading a local theme they call markUploaded.
 */
package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.SoftReference

import org.json.JSONArray
import org.json.JSONObject

internal object CustomTheme {
    const val ID = "custom_mine"
    const val MIN_CONTRAST = 4.5
    const val MIN_ACCENT_CONTRAST = 3.0

    /**
     * Skips the leading '#' and forces full alpha, so "#00C8FF" becomes 0xFF00C8FF; input must
     * already match HEX.
     */
    private fun col(s: String): Int = (s.substring(1).toLong(16) or 0xFF000000L).toInt()

    private val HEX = Regex("^#[0-9A-Fa-f]{6}$")
    /**
     * Linearizes one 0–255 sRGB channel; small values scale linearly and the rest follow the 2.4
     * power curve.
     */
    private fun lumChannel(c: Int): Double {
        val s = c / 255.0
        return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
    }

    // Relative luminance of an RGB color (alpha ignored).
    private fun lum(c: Int): Double =
        0.2126 * lumChannel((c shr 16) and 255) + 0.7152 * lumChannel((c shr 8) and 255) + 0.0722 * lumChannel(c and 255)

    /**
     * Symmetric ratio from 1.0 to 21.0; white against black gives (1.0 + 0.05) / (0.0 + 0.05) =
     * 21.
     */
    fun contrast(a: Int, b: Int): Double {
        val la = lum(a);
        val lb = lum(b)
        val hi = if (la > lb) la else lb
        val lo = if (la > lb) lb else la
        return (hi + 0.05) / (lo + 0.05)
    }

    /**
     * On success theme and json are set and error is null; on failure only error is set, holding a
     * short code for the failing field.
     */
    class Parsed(val theme: RemoteTheme?, val json: JSONObject?, val error: String?)

    /**
     * Checks run in a fixed order and the first failure decides the error code; rev is only copied
     * into the resulting theme.
     */
    fun parse(json: String, rev: Int = 1): Parsed {
        val o = try {
            JSONObject(json)
        } catch (e: Exception) {
            return Parsed(null, null, "json")
        }
        val name = o.optString("name", "").trim()
        if (name.isEmpty() || name.length > 40) return Parsed(null, null, "name")
        val arr = o.optJSONArray("colors") ?: return Parsed(null, null, "colors")
        if ((arr.length() !in 2..3)) return Parsed(null, null, "colors")
        val hex = (0 until arr.length()).map { arr.optString(it) }
        if (hex.any { !HEX.matches(it) }) return Parsed(null, null, "colors")
        val accentStr = o.optString("accent", "#00C8FF")
        if (!HEX.matches(accentStr)) return Parsed(null, null, "accent")
        val textStr = o.optString("textColor", "#FFFFFF")
        if (!HEX.matches(textStr)) return Parsed(null, null, "textColor")
        /**
         * Overlay is a percentage and defaults to 40 when absent.
         */
        val overlay = o.optInt("overlay", 40)
        if (overlay !in 0..80) return Parsed(null, null, "overlay")
        val titleAr: String?
        val titleEn: String?
        val subtitleAr: String?
        val subtitleEn: String?
        try {
            titleAr = parseText(o, "titleAr", 60)
            titleEn = parseText(o, "titleEn", 60)
            subtitleAr = parseText(o, "subtitleAr", 120)
            subtitleEn = parseText(o, "subtitleEn", 120)
        } catch (e: IllegalArgumentException) {
            return Parsed(null, null, "text_too_long")
        }
        val argb = hex.map { col(it) }.toIntArray()
        val text = col(textStr)
        /**
         * Every background color must reach 4.5:1 against the text; white text on #777777 gives
         * about 1.05 / 0.2345 ≈ 4.48, so it is rejected as "low_contrast".
         */
        if (argb.any { contrast(text, it) < MIN_CONTRAST }) return Parsed(null, null, "low_contrast")
        val accent = col(accentStr)
        if (argb.any { contrast(accent, it) < MIN_ACCENT_CONTRAST }) return Parsed(null, null, "low_accent_contrast")
        /**
         * The stored form is rebuilt only from validated values, so unknown keys are dropped and
         * texts are saved trimmed.
         */
        val canon = JSONObject().put("name", name).put("colors", JSONArray(hex))
            .put("accent", accentStr).put("textColor", textStr).put("overlay", overlay)
        if (titleAr != null) canon.put("titleAr", titleAr)
        if (titleEn != null) canon.put("titleEn", titleEn)
        if (subtitleAr != null) canon.put("subtitleAr", subtitleAr)
        if (subtitleEn != null) canon.put("subtitleEn", subtitleEn)
        val theme = RemoteTheme(
            ID, name, true, argb, accent, null, null, null
            , rev = rev,
            textColor = text, overlay = overlay, titleAr = titleAr, titleEn = titleEn,
            subtitleAr = subtitleAr, subtitleEn = subtitleEn
        )
        return Parsed(theme, canon, null)
    }

    // Trimmed optional text; null when empty, throws when longer than max.
    private fun parseText(o: JSONObject, key: String, max: Int): String? {
        val s = o.optString(key, "").trim()
        if (s.length > max) throw IllegalArgumentException(key)
        return s.ifEmpty { null }
    }

    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("custom_theme", Context.MODE_PRIVATE)

    /**
     * Returns an error code or null; success bumps the local rev and marks the theme local and
     * dirty, so a newer account revision later raises a conflict instead of overwriting it.
     */
    fun save(c: Context, json: String): String? {
        val p = parse(json)
        if (p.error != null) return p.error
        sp(c).edit()
            .putString("json", p.json.toString()).putInt("rev", sp(c).getInt("rev", 0) + 1)
            .putString("src", "local").putBoolean("dirty", true).commit()
        return null
    }

    /**
     * Re-parses the stored JSON; returns null when nothing is stored or the stored text no longer
     * validates.
     */
    fun load(c: Context): RemoteTheme? {
        val p = sp(c)
        val j = p.getString("json", null) ?: return null
        return parse(j, p.getInt("rev", 1)).theme
    }

    /**
     * Wipes every key, including the account link and sync state, and deletes the image.
     */
    fun clear(c: Context) {
        sp(c).edit().clear().commit()
        imageFile(c).delete(); cache = null
    }

    fun imageFile(c: Context): File = File(c.filesDir, "custom_theme_bg.jpg")
    fun hasImage(c: Context): Boolean = imageFile(c).exists()
    fun imageRev(c: Context) = sp(c).getLong("irev", 0L)

    fun activeBg(c: Context) = sp(c).getBoolean("abg", false)
    fun setActiveBg(c: Context, on: Boolean) {
        sp(c).edit().putBoolean("abg", on).commit()
        cache = null
    }

    /**
     * A first bounds-only decode rejects non-images; the sample size then doubles until the result
     * fits, so 4000x3000 gives s=4 and 1000x750.
     */
    fun saveImage(c: Context, data: ByteArray): String? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return "not an image"
        // Downsample by powers of two until it fits within 1920x1080.
        var s = 1
        while (opts.outWidth / s > 1920 || opts.outHeight / s > 1080) s *= 2
        val bmp = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = s })
            ?: return "not an image"
        // Writing to a temp file and renaming it keeps a half-written file from replacing the
        // current image; if the rename fails, the old file is deleted and the rename retried.
        val tmp = File(c.filesDir, "custom_theme_bg.tmp")
        FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (!tmp.renameTo(imageFile(c))) {
            imageFile(c).delete()
            if (!tmp.renameTo(imageFile(c))) return "save_failed"
        }
        // The timestamp gives each saved image a new imageRev, and saving an image also switches
        // the background on.
        sp(c).edit().putInt("irev", 0).putLong("irev", System.currentTimeMillis()).putBoolean("abg", true).commit()
        cache = null
        return null
    }

    fun removeImage(c: Context) {
        imageFile(c).delete(); sp(c).edit().remove("irev").remove("abg").commit(); cache = null
    }

    /**
     * A soft reference lets the system reclaim the bitmap under memory pressure; it is then
     * decoded again on the next call.
     */
    @Volatile
    private var cache: SoftReference<Bitmap>? = null

    /**
     * RGB_565 drops alpha and uses half the memory of ARGB_8888; the black overlay's alpha is
     * overlay*255/100, so 40 gives 102, i.e. 0x66000000.
     */
    @Synchronized
    fun background(c: Context, res: Resources, overlay: Int): Drawable? {
        if (!hasImage(c) || !activeBg(c)) return null
        var bmp = cache?.get()?.takeUnless { it.isRecycled }
        if (bmp == null) {
            bmp = BitmapFactory.decodeFile(
                imageFile(c).path,
                BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
            ) ?: return null
            cache = SoftReference(bmp)
        }
        return LayerDrawable(
            arrayOf(
                BitmapDrawable(res, bmp),
                ColorDrawable((overlay * 255 / 100) shl 24)
            )
        )
    }

    sealed class Sync {
        object None : Sync()
        object Cleared : Sync()
        class Saved(val rev: Long) : Sync()
        class Conflict(val accountRev: Long) : Sync()
        class Rejected(val why: String) : Sync()
    }

    /**
     * Linking a different account first runs onUnlink; revisions no newer than rrev are ignored,
     * e.g. rrev 5 with rev 5 returns None.
     */
    fun applyAccount(c: Context, resp: JSONObject?, acct: String): Sync {
        if (resp == null || acct.isEmpty()) return Sync.None
        val p = sp(c)
        val prev = p.getString("acct", "") ?: ""
        if (prev.isNotEmpty() && prev != acct) {
            onUnlink(c)
            p.edit().putString("acct", acct).commit()
        } else if (prev.isEmpty()) {
            p.edit().putString("acct", acct).commit()
        }
        val rev = resp.optLong("rev", 0L)
        if (rev <= 0L || rev <= p.getLong("rrev", 0L)) return Sync.None
        // Unsynced local edits: remember the account revision and report a conflict.
        if (p.getBoolean("dirty", false)) {
            p.edit().putLong("pending", rev).commit()
            return Sync.Conflict(rev)
        }
        return takeAccount(c, p, resp)
    }

    /**
     * A missing "theme" means the account has none: the local theme and sync flags are dropped,
     * rrev advances, and the background is turned off.
     */
    private fun takeAccount(c: Context, p: SharedPreferences, resp: JSONObject): Sync {
        val rev = resp.optLong("rev", 0L)
        val theme = resp.optJSONObject("theme")
            ?: return p.edit().remove("json").remove("src").remove("dirty").remove("pending")
                .putLong("rrev", rev).commit().let { setActiveBg(c, false); Sync.Cleared }
        val json = theme.toString()
        val parsed = parse(json)
        // Rejection leaves rrev unchanged, so the same revision is tried again next time. The
        // local background stays as it is until a theme is taken.
        if (parsed.error != null) return Sync.Rejected(parsed.error)
        // The background is turned off before the account theme is stored.
        setActiveBg(c, false)
        p.edit()
            .putString("json", parsed.json.toString()).putInt("rev", p.getInt("rev", 0) + 1)
            .putString("src", "account").putBoolean("dirty", false)
            .remove("pending").putLong("rrev", rev).commit()
        return Sync.Saved(rev)
    }

    /**
     * Unsynced local edits survive unlinking, losing only the link keys and the image; in every
     * other case all state is wiped.
     */
    fun onUnlink(c: Context) {
        val p = sp(c)
        if ((p.getString("src", "") ?: "") == "local" && p.getBoolean("dirty", false)) {
            p.edit().remove("acct").remove("rrev").remove("pending").commit()
            removeImage(c)
        } else {
            p.edit().clear().commit()
            imageFile(c).delete(); cache = null
        }
    }

    /**
     * Clearing dirty first lets takeAccount overwrite the local theme.
     */
    fun resolveUseAccount(c: Context, resp: JSONObject?): Sync {
        if (resp == null) return Sync.None
        val p = sp(c)
        p.edit().putBoolean("dirty", false).commit()
        return takeAccount(c, p, resp)
    }

    /**
     * Advancing rrev to the held-back revision stops it from being reported again; dirty stays
     * set, so the local theme is still due for upload.
     */
    fun resolveKeepLocal(c: Context) {
        val p = sp(c)
        val pr = p.getLong("pending", 0L)
        if (pr > 0L) p.edit().putLong("rrev", pr).remove("pending").commit()
    }

    fun hasConflict(c: Context): Boolean = sp(c).getLong("pending", 0L) > 0L && sp(c).getBoolean("dirty", false)

    /**
     * The uploaded revision becomes the new baseline, so applyAccount skips it when it comes back.
     */
    fun markUploaded(c: Context, accountRev: Long) {
        sp(c).edit().putBoolean("dirty", false).putString("src", "account")
            .putLong("rrev", accountRev).remove("pending").commit()
    }

    /**
     * "local", "account", or "" when nothing is stored.
     */
    fun source(c: Context) = sp(c).getString("src", "") ?: ""
}
