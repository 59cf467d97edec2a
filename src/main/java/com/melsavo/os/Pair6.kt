package com.melsavo.os

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import org.bouncycastle.crypto.agreement.jpake.JPAKEPrimeOrderGroup
import org.bouncycastle.crypto.agreement.jpake.JPAKEPrimeOrderGroups
import org.bouncycastle.crypto.agreement.jpake.JPAKERound1Payload
import org.bouncycastle.crypto.agreement.jpake.JPAKERound2Payload
import org.bouncycastle.crypto.agreement.jpake.JPAKERound3Payload
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * JPAKE pairing over a display code or QR secret: fixed-width encoding of the
 * round payloads and HKDF derivation of the resulting 32-byte key.
 */
object Pair6 {
    const val VERSION = 1
    const val MODE_CODE = "code"
    const val MODE_QR = "qr"
    const val PAIR6_LABEL = "melsavo-pair6-v1"

    val G: JPAKEPrimeOrderGroup = JPAKEPrimeOrderGroups.NIST_3072
    /**
     * Byte width of every group element on the wire; a 3072-bit p gives (3072 + 7) / 8 = 384.
     */
    val L = (G.p.bitLength() + 7) / 8
    val RND = SecureRandom()

    /**
     * Writes v as exactly len big-endian unsigned bytes, left-padded with zeros, so
     * Reader.big(len) can read it back at a fixed offset; negative or oversize values throw
     * instead of being truncated.
     */
    fun big(o: ByteArrayOutputStream, v: BigInteger, len: Int) {
        require(v.signum() >= 0 && v.bitLength() <= len * 8) { "range" }
        val b = v.toByteArray()
        // toByteArray may add a leading sign byte: for v = 255 and len = 1 it returns 00 ff, so
        // src = 1 skips the zero and only ff is copied.
        val src = if (b.size > len) b.size - len else 0
        val fixed = ByteArray(len)
        System.arraycopy(b, src, fixed, len - (b.size - src), b.size - src)
        o.write(fixed, 0, len)
    }
    fun tag(o: ByteArrayOutputStream, v: BigInteger) {
        val b = v.toByteArray()
        require(b.size <= 33) { "range" }
        val fixed = ByteArray(33).also {
            // Negative values are padded with 0xff so that the signed read in Reader.tag returns the
            // same number.
            it.fill(if (v.signum() < 0) 0xff.toByte() else 0)
            System.arraycopy(b, 0, it, 33 - b.size, b.size)
        }
        o.write(fixed, 0, 33)
    }
    fun id(o: ByteArrayOutputStream, s: String) {
        val b = s.toByteArray(StandardCharsets.UTF_8)
        require(b.isNotEmpty() && b.size <= 80) { "id" }
        // A single length byte comes first. The 1..80 limit matches the check in Reader.id, so
        // anything written here can be read back.
        o.write(b.size); o.write(b, 0, b.size)
    }
    /**
     * Layout is the id, gx1, gx2, then every value of each knowledge proof, each number L bytes
     * wide with no separators.
     */
    fun enc1(r: JPAKERound1Payload): ByteArray = ByteArrayOutputStream().also {
        id(it, r.participantId); big(it, r.gx1, L); big(it, r.gx2, L)
        for (v in r.knowledgeProofForX1) big(it, v, L)
        for (v in r.knowledgeProofForX2) big(it, v, L)
    }.toByteArray()
    fun dec1(b: ByteArray): JPAKERound1Payload = Reader(b).run {
        val pid = id()
        // Kotlin evaluates these arguments left to right, so the reads consume fields in the order
        // enc1 wrote them, and each proof is read as exactly two numbers; end() then rejects
        // leftover bytes.
        val v = JPAKERound1Payload(pid, big(L), big(L), arrayOf(big(L), big(L)), arrayOf(big(L), big(L)))
        end(); v
    }
    fun enc2(r: JPAKERound2Payload): ByteArray = ByteArrayOutputStream().also {
        id(it, r.participantId); big(it, r.a, L)
        for (v in r.knowledgeProofForX2s) big(it, v, L)
    }.toByteArray()
    fun dec2(b: ByteArray): JPAKERound2Payload = Reader(b).run {
        val pid = id()
        val v = JPAKERound2Payload(pid, big(L), arrayOf(big(L), big(L)))
        end(); v
    }
    fun enc3(r: JPAKERound3Payload): ByteArray = ByteArrayOutputStream().also {
        id(it, r.participantId); tag(it, r.macTag)
    }.toByteArray()
    fun dec3(b: ByteArray): JPAKERound3Payload = Reader(b).run {
        // The tag is read signed, matching how tag() padded it.
        val pid = id(); val mac = tag(); end()
        JPAKERound3Payload(pid, mac)
    }

    fun pub(y: BigInteger) {
        // Accepts y only when 1 < y < p - 1 and y^q mod p is 1, i.e. y lies in the order-q
        // subgroup; otherwise throws IllegalArgumentException.
        val p = G.p; require(y > BigInteger.ONE && y < p - BigInteger.ONE && y.modPow(G.q, p) == BigInteger.ONE) { "group" }
    }
    fun checkR1(r: JPAKERound1Payload) { pub(r.gx1); pub(r.gx2) }

    fun normalizeDigits(s: String?): String? {
        if (s == null) return null
        val b = StringBuilder()
        for (ch in s) {
            var c = ch.code
            // Spaces and dashes are dropped, so "123 456" and "123-456" both normalize to
            // "123456".
            if (c == ' '.code || c == '-'.code) continue
            when {
                // Digits in these two code point ranges are shifted down to ASCII, e.g. 0x663
                // becomes '3'; any other non-digit makes the whole input invalid.
                c in 0x660..0x669 -> c -= 0x660 - '0'.code
                c in 0x6F0..0x6F9 -> c -= 0x6F0 - '0'.code
                c !in 0x30..0x39 -> return null
            }
            b.append(c.toChar())
        }
        // Only exactly six digits after stripping are accepted; null in, null out.
        if (b.length != 6) return null
        return b.toString()
    }

    /** Fixed-width big integer bytes, for HKDF input. */
    fun fixed(v: BigInteger, len: Int): ByteArray = ByteArrayOutputStream().also { big(it, v, len) }.toByteArray()

    /** Hex encoding helper. */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    fun hexRand(n: Int): String = ByteArray(n).also { RND.nextBytes(it) }.let { hex(it) }

    @Throws(NoSuchAlgorithmException::class)
    fun derive(km: BigInteger, sn: String, idTv: String, idPh: String, mode: String, vararg transcript: ByteArray): ByteArray {
        // The transcript parts are hashed in the order passed, so both sides must supply them in
        // the same order to get the same key.
        val tr = MessageDigest.getInstance("SHA-256")
        for (t in transcript) tr.update(t)
        // HKDF info: the label, then length-prefixed mode, idTv and idPh, then the 32-byte
        // transcript hash; id() throws on an empty or over-80-byte string.
        val info = ByteArrayOutputStream().also { s ->
            s.write(PAIR6_LABEL.toByteArray(StandardCharsets.UTF_8), 0, PAIR6_LABEL.toByteArray(StandardCharsets.UTF_8).size)
            id(s, mode); id(s, idTv); id(s, idPh)
            tr.digest().let { s.write(it, 0, it.size) }
        }.toByteArray()
        val h = HKDFBytesGenerator(SHA256Digest())
        // km is padded to L bytes as input key material, so its BigInteger encoding length cannot
        // vary; sn's UTF-8 bytes are the salt.
        h.init(HKDFParameters(fixed(km, L), sn.toByteArray(StandardCharsets.UTF_8), info))
        val out = ByteArray(32)
        h.generateBytes(out, 0, 32)
        return out
    }

    /**
     * Draws 0..999999 and zero-pads, so 42 becomes "000042"; Locale.ROOT keeps ASCII digits, which
     * normalizeDigits accepts.
     */
    fun newCode(): String = String.format(Locale.ROOT, "%06d", RND.nextInt(1_000_000))
    fun newQrSecret(): String = Proto.b32(Proto.newToken())

    class Reader(val d: ByteArray) {
        var p = 0
        fun id(): String {
            require(p < d.size) { "short" }
            val len = d[p++].toInt() and 0xff
            require(len in 1..80 && p + len <= d.size) { "id" }
            val s = String(d, p, len, StandardCharsets.UTF_8)
            p += len
            return s
        }
        fun big(len: Int): BigInteger {
            require(p + len <= d.size) { "short" }
            // Signum 1 reads the bytes as unsigned, the inverse of Pair6.big.
            val v = BigInteger(1, d.copyOfRange(p, p + len))
            p += len
            return v
        }
        fun tag(): BigInteger {
            require(p + 33 <= d.size) { "short" }
            val v = BigInteger(d.copyOfRange(p, p + 33))
            p += 33
            return v
        }
        fun end() { require(p == d.size) { "trailing" } }
    }

    class Refuse(m: String) : Exception(m)
}
