/*
 * Keeps parental-control settings in one private preferences file. The PIN is stored only as a
 * salted SHA-256 hash, and failed checks are counted toward a timed lockout. Channel ids go into
 * three string sets: locked, hidden and top. The locked set only takes effect while a PIN exists.
 * A per-day seconds counter, keyed by the local date string, is compared against an optional
 * minute limit. Every write uses commit(), so it is on disk before the call returns.
 */
package com.melsavo.os

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Parental controls: a local PIN (salted SHA-256, never stored in
// plain text), per-channel Locked, Hidden and Top sets, and a daily
// watch limit, all persisted in one SharedPrefs file.
class ChannelRules(ctx: Context, private val clock: () -> Long = { System.currentTimeMillis() }) {
    // Keys used here are pin, salt, tries, until, locked, hidden, top, limit, day and used.
    private val sp = ctx.applicationContext.getSharedPreferences("channel_rules", Context.MODE_PRIVATE)

    val hasPin: Boolean get() = sp.getString("pin", null) != null

    // Works on a mutable copy, because the set returned by getStringSet must not be modified in
    // place.
    private fun set(key: String): MutableSet<String> = sp.getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()
    private fun flip(key: String, id: String, on: Boolean) {
        val s = set(key)
        if (on) s.add(id) else s.remove(id)
        sp.edit().putStringSet(key, s).commit()
    }

    // Hashes the text "salt:pin" and returns it as 64 lowercase hex characters, so the same PIN
    // gives different hashes under different salts.
    private fun hash(pin: String, salt: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    fun setPin(pin: String): Boolean {
        if (!pin.matches(Regex("\\d{4,8}"))) return false
        // Eight random bytes become a 16-character hex salt. A new salt is made every time the PIN
        // is set.
        val salt = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // Resetting tries and until means a new PIN also ends any running lockout.
        sp.edit().putString("salt", salt).putString("pin", hash(pin, salt)).putInt("tries", 0).putLong("until", 0).commit()
        return true
    }

    fun clearPin() { sp.edit().remove("pin").remove("salt").putStringSet("locked", emptySet()).commit() }

    enum class PinResult { Ok, Wrong, LockedOut, NoPin }

    fun checkPin(pin: String): PinResult {
        val stored = sp.getString("pin", null) ?: return PinResult.NoPin
        val now = clock()
        // While locked out, even the correct PIN returns LockedOut without being hashed.
        if (now < sp.getLong("until", 0)) return PinResult.LockedOut
        val salt = sp.getString("salt", "") ?: ""
        // A match clears the failure count.
        if (hash(pin, salt) == stored) { sp.edit().putInt("tries", 0).commit(); return PinResult.Ok }
        val tries = sp.getInt("tries", 0) + 1
        // On the fifth wrong PIN in a row, the count resets and a 60 s lockout starts. For
        // example, a failure at now = 1,000,000 sets until to 1,060,000.
        if (tries >= MAX_TRIES) { sp.edit().putInt("tries", 0).putLong("until", now + LOCKOUT_MS).commit(); return PinResult.LockedOut }
        sp.edit().putInt("tries", tries).commit()
        return PinResult.Wrong
    }

    // Without a PIN, nothing reads as locked, even if ids remain in the set.
    fun isLocked(id: String): Boolean = hasPin && set("locked").contains(id)
    fun setLocked(id: String, on: Boolean): Boolean {
        // Locking needs a PIN; without one nothing can be locked.
        if (on && !hasPin) return false
        flip("locked", id, on)
        return true
    }
    fun isHidden(id: String): Boolean = set("hidden").contains(id)
    fun setHidden(id: String, on: Boolean) = flip("hidden", id, on)
    fun isTop(id: String): Boolean = set("top").contains(id)
    fun setTop(id: String, on: Boolean) = flip("top", id, on)

    // Max minutes allowed per day (0 = unlimited).
    var limitMinutes: Int
        get() = sp.getInt("limit", 0)
        set(v) { sp.edit().putInt("limit", v.coerceIn(0, 1440)).commit() }

    // Uses the default time zone, so the day rolls over at local midnight.
    private fun day(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(clock()))
    // When the stored day is not today, this returns 0 without writing, so the counter resets
    // lazily.
    fun usedSeconds(): Int = if (sp.getString("day", "") == day()) sp.getInt("used", 0) else 0
    fun addSeconds(s: Int) {
        // The first add on a new day starts from 0 and overwrites the previous day's total.
        val d = day(); val base = if (sp.getString("day", "") == d) sp.getInt("used", 0) else 0
        sp.edit().putString("day", d).putInt("used", base + s).commit()
    }
    // For example, a limit of 30 minutes is reached once usedSeconds() hits 1800.
    fun limitReached(): Boolean = limitMinutes > 0 && usedSeconds() >= limitMinutes * 60

    companion object {
        const val MAX_TRIES = 5
        const val LOCKOUT_MS = 60_000L
    }
}
