package com.melsavo.os

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Pure-Kotlin Ed25519 signature VERIFICATION (RFC 8032) with zero platform
 * dependency. Equality is compared in *affine* coordinates, and non-canonical
 * encodings (y >= p, or x = 0 with the sign bit set) are rejected as invalid
 * points rather than being normalized into a "passing" result.
 *
 * Verification-only: this class never signs anything.
 */
internal object Ed25519 {
    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    private val L: BigInteger = BigInteger.ONE.shiftLeft(252)
        .add(BigInteger("27742317777372353535851937790883648493"))
    private val D = BigInteger.valueOf(-121665).multiply(
        BigInteger.valueOf(121666).modInverse(P)
    ).mod(P)
    private val I = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    /** Counts verify() calls. */
    @Volatile
    internal var verifyCalls: Int = 0

    private class Point(val x: BigInteger, val y: BigInteger)

    /**
     * Neutral element (0, 1), so mul starts from it.
     */
    private val ZERO = Point(BigInteger.ZERO, BigInteger.ONE)

    private fun add(a: Point, b: Point): Point {
        /**
         * t is shared by both denominators, 1 + t and 1 - t.
         */
        val t = D.multiply(a.x).multiply(b.x).multiply(a.y).multiply(b.y).remainder(P)
        // x = (x1*y2 + x2*y1) / (1 + d*x1*x2*y1*y2)
        val x3 = a.x.multiply(b.y).add(b.x.multiply(a.y)).remainder(P)
            .multiply(BigInteger.ONE.add(t).modInverse(P)).remainder(P)
        // y = (y1*y2 + x1*x2) / (1 - d*x1*x2*y1*y2)
        val y3 = a.y.multiply(b.y).add(a.x.multiply(b.x)).remainder(P)
            .multiply(BigInteger.ONE.subtract(t).mod(P).modInverse(P)).remainder(P)
        return Point(x3, y3)
    }

    /**
     * Double-and-add from the low bit: k = 5 (binary 101) adds d and 4d, giving 5p; k = 0 yields
     * ZERO.
     */
    private fun mul(p: Point, k: BigInteger): Point {
        var q = ZERO
        var n = k
        var d = p
        while (n.signum() > 0) {
            if (n.testBit(0)) q = add(q, d)
            d = add(d, d)
            n = n.shiftRight(1)
        }
        return q
    }

    // Returns bytes[offset..offset+len) interpreted as a little-endian integer.
    private fun fromLittleEndian(b: ByteArray, offset: Int, len: Int): BigInteger {
        val r = b.copyOfRange(offset, offset + len)
        return BigInteger(1, r.reversedArray())
    }

    private fun decode(b: ByteArray): Point? {
        if (b.size != 32) return null
        val bytes = b.copyOf()
        val signBit = (bytes[31].toInt() shr 7) and 1
        bytes[31] = (bytes[31].toInt() and 0x7f).toByte()
        val y = BigInteger(1, bytes.reversedArray())
        if (y >= P) return null
        val u = y.multiply(y).subtract(BigInteger.ONE).mod(P)
        val v = D.multiply(y).multiply(y).add(BigInteger.ONE).mod(P)
        // candidate square root: x = (u/v)^((p+3)/8); if x^2 != u/v then x *= 2^((p-1)/4)
        var x = u.multiply(v.modInverse(P)).mod(P)
            .modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
        val uOverV = u.multiply(v.modInverse(P)).remainder(P)
        if (x.multiply(x).remainder(P) != uOverV) {
            x = x.multiply(I).remainder(P)
            if (x.multiply(x).remainder(P) != uOverV) return null
        }
        if (x.signum() == 0 && signBit == 1) return null
        // Pick the root whose low bit matches the sign bit; p - x keeps the result in [0, p).
        if (x.testBit(0) != (signBit == 1)) x = P.subtract(x).remainder(P)
        return Point(x, y)
    }

    private val B: Point by lazy {
        // y = 4/5 mod p is below 2^255, so reversing its big-endian bytes gives the 32-byte
        // encoding with sign bit 0.
        val y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).remainder(P)
        val enc = y.toByteArray().let {
            val r = ByteArray(32)
            val src = it.reversedArray()
            System.arraycopy(src, 0, r, 0, minOf(32, src.size))
            r
        }
        // A fixed constant that always decodes, so !! cannot fire.
        decode(enc)!!
    }

    /**
     * Ed25519 verify. sig is 64 bytes (R||S), pub is 32 bytes, msg arbitrary.
     * Returns true only if the equation holds. Strictly rejects non-canonical
     * encodings so that malformed signatures never accidentally verify.
     */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        try {
            // Counts every call, including rejected ones.
            verifyCalls++
            if (pub.size != 32 || sig.size != 64) return false
            val A = decode(pub) ?: return false
            val R = decode(sig.copyOfRange(0, 32)) ?: return false
            val s = fromLittleEndian(sig, 32, 32)
            // S must be below L, otherwise the signature is non-canonical.
            if (s >= L) return false
            val h = MessageDigest.getInstance("SHA-512")
            // Hash input order is R, then A, then msg.
            h.update(sig, 0, 32)
            h.update(pub)
            h.update(msg)
            val hBytes = h.digest()
            val k = BigInteger(1, hBytes.reversedArray()).mod(L)
            val left = mul(B, s)
            val right = add(R, mul(A, k))
            // Checks [s]B == R + [k]A.
            return left.x == right.x && left.y == right.y
        } catch (_: Exception) {
            return false
        } catch (_: LinkageError) {
            return false
        }
    }
}
