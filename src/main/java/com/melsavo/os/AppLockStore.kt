/*
 * Keeps the PIN as a salted PBKDF2 hash, plus a failure counter, a lockout deadline and the locked
 * package set, in the private "applock" preferences. setPin resets the counter and deadline; check
 * and waitMs read the deadline against the injected clock.
 */
package com.melsavo.os

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * App lock store with an injectable clock. The PIN is stored salted + PBKDF2-HMAC-SHA256
 * (20k iterations), never in plaintext. After 5 wrong tries the store locks out for a minute.
 */
class AppLockStore(ctx: Context, private val clock: () -> Long = { System.currentTimeMillis() }) {
    private val prefs = ctx.applicationContext.getSharedPreferences("applock", Context.MODE_PRIVATE)

    val hasPin: Boolean get() = prefs.getString("h", null) != null

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)).encoded

    /** Set/replace the PIN (4–8 digits). */
    fun setPin(pin: String): Boolean {
        if (pin.length !in 4..8 || !pin.all(Char::isDigit)) return false
        // A fresh salt on each save, so the same PIN saved twice stores different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString("s", Base64.encodeToString(salt, 0))
            .putString("h", Base64.encodeToString(hash(pin, salt), 0))
            .putInt("f", 0).putLong("until", 0).commit()
        return true
    }

    /** ms remaining if locked out, else 0. */
    fun waitMs(): Long = (prefs.getLong("until", 0) - clock()).coerceAtLeast(0)

    /** Verify. 5 fails → 60 s lock. */
    fun check(pin: String): Boolean {
        // A check during lockout returns false without counting as a failure.
        if (waitMs() > 0 || !hasPin) return false
        val salt = Base64.decode(prefs.getString("s", "")!!, 0)
        val stored = Base64.decode(prefs.getString("h", "")!!, 0)
        val ok = MessageDigest.isEqual(hash(pin, salt), stored)
        if (ok) prefs.edit().putInt("f", 0).commit()
        else {
            val f = prefs.getInt("f", 0) + 1
            // Failures 1 to 4 are stored with no deadline; the fifth stores 0 and sets the
            // deadline 60000 ms ahead, so counting restarts from zero.
            prefs.edit().putInt("f", if (f >= 5) 0 else f)
                .putLong("until", if (f >= 5) clock() + 60_000 else 0).commit()
        }
        return ok
    }

    fun locked(): Set<String> = prefs.getStringSet("pk", emptySet())!!.toSet()
    fun isLocked(pkg: String) = pkg in locked()
    fun toggle(pkg: String) {
        // add returns false when the package is already present, and then it is removed instead.
        val s = locked().toMutableSet(); if (!s.add(pkg)) s.remove(pkg)
        prefs.edit().putStringSet("pk", s).commit()
    }
}
