/*
 * Turns random 16-byte tokens into 26-character base32 codes and back, and derives separate
 * request and response keys from one master key by HMAC over a fixed label. It seals payloads with
 * AES-GCM, producing the nonce, then the ciphertext, then the 16-byte tag. The associated-data
 * string passed to open must equal the one given to seal, or open returns null; reqAad builds such
 * a string.
 */
package com.melsavo.os

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Remote-control crypto: hex and base32 token codecs, HMAC-SHA256 key
 * derivation and AES-GCM sealing with the 12-byte nonce prefixed.
 */
object Proto {
    private const val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    /**
     * Reads two hex digits per byte, so an odd trailing character is dropped; a non-hex pair
     * throws NumberFormatException.
     */
    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun hmac(key: ByteArray, msg: String): ByteArray =
        Mac.getInstance("HmacSHA256").also { it.init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(msg.toByteArray(Charsets.UTF_8))

    fun newToken(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    /** Base32 (RFC 4648 alphabet, no padding); a 16-byte token gives 26 chars. */
    fun b32(b: ByteArray): String {
        var bits = 0; var value = 0; val out = StringBuilder()
        for (x in b) {
            // Bits are consumed most significant first; high bits that overflow out of the Int are
            // never read, because at most 12 low bits are pending.
            value = (value shl 8) or (x.toInt() and 0xff); bits += 8
            while (bits >= 5) { out.append(ALPHA[(value shr (bits - 5)) and 31]); bits -= 5 }
        }
        // For 16 bytes, 128 bits give 25 full groups plus 3 leftover bits, padded with zeros on
        // the right to form the 26th character.
        if (bits > 0) out.append(ALPHA[(value shl (5 - bits)) and 31])
        return out.toString()
    }

    /** Strict decode: 26 chars, alphabet only, 16 bytes; dashes/spaces ok, everything else null. */
    fun unb32(s: String): ByteArray? {
        val t = s.uppercase().filter { it != '-' && it != ' ' }
        // Exactly 26 characters are 130 bits, enough for 16 bytes.
        if (t.length != 26 || t.any { ALPHA.indexOf(it) < 0 }) return null
        val out = ArrayList<Byte>(); var bits = 0; var value = 0
        for (c in t) {
            value = (value shl 5) or ALPHA.indexOf(c); bits += 5
            // A byte is emitted once 8 bits have gathered, so the last 2 of the 130 bits are
            // dropped without being checked.
            if (bits >= 8) { out.add(((value shr (bits - 8)) and 255).toByte()); bits -= 8 }
        }
        val b = out.toByteArray()
        return if (b.size == 16) b else null
    }

    /**
     * Both return the 32-byte HMAC output; the distinct labels give each direction its own key
     * from the same master.
     */
    fun reqKey(master: ByteArray): ByteArray = hmac(master, "req")
    fun resKey(master: ByteArray): ByteArray = hmac(master, "res")

    fun seal(key: ByteArray, aad: String, plain: ByteArray): ByteArray {
        // A fresh random nonce is drawn for every call, so output length is 12 + plain.size + 16.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return iv + c.doFinal(plain)
    }

    fun open(key: ByteArray, aad: String, data: ByteArray): ByteArray? = try {
        // 28 bytes is the 12-byte nonce plus the 16-byte tag, the smallest valid sealed message.
        if (data.size < 28) null else {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data.copyOfRange(0, 12)))
            c.updateAAD(aad.toByteArray(Charsets.UTF_8))
            // A tag or associated-data mismatch throws, which the catch turns into null.
            c.doFinal(data, 12, data.size - 12)
        }
    } catch (_: Exception) { null }

    /** Hex of the 12-byte nonce prefix of a sealed message. */
    fun nonceHex(sealed: ByteArray): String = hex(sealed.copyOfRange(0, 12))
    fun reqAad(method: String, uri: String, ts: Long, id: String): String = "REQ|$method|$uri|$ts|$id"
}
