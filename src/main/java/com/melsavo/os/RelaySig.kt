package com.melsavo.os

import java.math.BigInteger
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey

/**
 * The signature/encoding glue: SPKI DER, the raw uncompressed EC point, the
 * P-256 raw (r||s) signature format, and the DER conversion for
 * java.security.Signature.
 */
object RelaySig {

    /** 65-byte uncompressed point (0x04 || X || Y). */
    fun rawPoint(pub: PublicKey): ByteArray {
        // A key that is not EC throws ClassCastException here.
        val w = (pub as ECPublicKey).w
        // BigInteger.toByteArray can be 33 bytes when the MSB is set;
        // the wire format needs exactly 32 per coordinate.
        val out = ByteArray(65)
        // The point is 1 + 32 + 32 = 65 bytes.
        out[0] = 0x04
        fixed(w.affineX, 32).copyInto(out, 1)
        fixed(w.affineY, 32).copyInto(out, 33)
        return out
    }

    /** SubjectPublicKeyInfo DER. */
    fun spki(pub: PublicKey): ByteArray = pub.encoded

    /** DER ECDSA signature → r||s (P-256: 64 bytes). Strict about the
     *  exact structure. */
    fun derToRaw(der: ByteArray, size: Int = 32): ByteArray {
        var i = 0
        fun byte(): Int {
            if (i >= der.size) throw IllegalArgumentException("short")
            return der[i++].toInt() and 0xff
        }
        fun len(): Int {
            val b = byte()
            if (b < 0x80) return b
            val n = b and 0x7f
            // Only 1- or 2-byte long-form lengths are accepted, up to 65535.
            if (n !in 1..2) throw IllegalArgumentException("len")
            var l = 0
            repeat(n) { l = (l shl 8) or byte() }
            return l
        }
        fun int(): BigInteger {
            if (byte() != 0x02) throw IllegalArgumentException("int")
            val l = len()
            // An empty INTEGER is rejected, as is one running past the buffer.
            if (l < 1 || i + l > der.size) throw IllegalArgumentException("intlen")
            // The value is read unsigned, so a leading 0x00 sign pad adds nothing.
            val v = BigInteger(1, der.copyOfRange(i, i + l))
            i += l
            return v
        }
        if (byte() != 0x30) throw IllegalArgumentException("seq")
        val total = len()
        // The SEQUENCE length must cover exactly the rest of the input.
        if (i + total != der.size) throw IllegalArgumentException("seqlen")
        val r = int()
        val s = int()
        if (i != der.size) throw IllegalArgumentException("trail")
        // This throws if r or s needs more than size bytes.
        return fixed(r, size) + fixed(s, size)
    }

    /** r||s → DER ECDSA signature. */
    fun rawToDer(raw: ByteArray): ByteArray {
        if (raw.size % 2 != 0 || raw.isEmpty()) throw IllegalArgumentException("raw")
        val half = raw.size / 2
        fun enc(v: ByteArray): ByteArray {
            // strip leading zeros (keep one byte), add 0x00 if high bit set
            var s = v.dropWhile { it == 0.toByte() }.toByteArray()
            if (s.isEmpty()) s = byteArrayOf(0)
            // The high bit is set, so 0x00 is prepended to keep the INTEGER positive. For example,
            // 32 bytes starting 0x80 become 33.
            if (s[0] < 0) s = byteArrayOf(0) + s
            return byteArrayOf(0x02, s.size.toByte()) + s
        }
        val body = enc(raw.copyOfRange(0, half)) + enc(raw.copyOfRange(half, raw.size))
        // Single-byte lengths hold while the body stays under 128 bytes. For P-256 that is at most
        // 2 × 35 = 70.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /** SHA256withECDSA verification of a DER signature; false on any error. */
    fun verifyDer(pub: PublicKey, message: ByteArray, der: ByteArray): Boolean =
        try {
            val v = Signature.getInstance("SHA256withECDSA")
            v.initVerify(pub)
            v.update(message)
            v.verify(der)
        } catch (e: Exception) {
            // Malformed DER, a wrong key type and a bad signature all give false.
            false
        }

    private fun fixed(v: BigInteger, size: Int): ByteArray {
        var b = v.toByteArray()
        // This drops the sign byte from toByteArray, so 33 bytes become 32.
        if (b.size > 1 && b[0] == 0.toByte()) b = b.copyOfRange(1, b.size)
        require(b.size <= size) { "too big" }
        // The value is left-padded with zeros to exactly size bytes.
        return ByteArray(size - b.size) + b
    }
}
