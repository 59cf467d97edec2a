package com.melsavo.os

import android.util.Base64
import java.security.MessageDigest

/** Fuente única de la anchor de producción: clave pública Ed25519 en SPKI
 *  (base64) y su kid. */
object Anchor {
    const val SPKI_B64 = "MCowBQYDK2VwAyEAT8ssR3aEc5DNwR5DiLgE9ap5cAnNBzLWK2GYSsdqAow="
    const val KID = "0b537b8bba2f"
    private val PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    fun raw(spkiB64: String = SPKI_B64): ByteArray? {
        val spki = try { Base64.decode(spkiB64, Base64.DEFAULT) }
        catch (_: Exception) { return null }
        // A valid key is 44 bytes: the fixed 12-byte Ed25519 SPKI prefix plus the 32-byte raw key.
        // Any other shape returns null.
        if (spki.size != 44 || !spki.copyOfRange(0, 12).contentEquals(PREFIX)) return null
        return spki.copyOfRange(12, 44)
    }

    /** kid derivable de la propia clave: primeros 12 hex de sha256(spki). */
    fun kidOf(spkiB64: String): String? = try {
        val d = MessageDigest.getInstance("SHA-256")
            .digest(Base64.decode(spkiB64, Base64.DEFAULT))
        // Twelve hex characters are the first 6 bytes of the SHA-256 digest.
        d.joinToString("") { "%02x".format(it) }.take(12)
    } catch (_: Exception) { null }
}
