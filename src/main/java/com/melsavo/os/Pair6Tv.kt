/*
 * Runs the TV side of a J-PAKE pairing using Bouncy Castle. openWindow issues a short code and a
 * QR secret valid for two minutes. start then opens a session whose password is one of the two.
 * r1, r2, r3tv and r3 must run in that order, moving the phase from 1 to 5; a wrong phase or an
 * attempt older than ATTEMPT_MS is refused. Every round 2 that is accepted uses one of the
 * window's consumes. The consume timestamps are written to stateFile, so the hourly cooldown still
 * applies after a restart.
 */
package com.melsavo.os

import com.melsavo.os.Pair6.Refuse

import java.io.File
import java.math.BigInteger
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import org.bouncycastle.crypto.agreement.jpake.JPAKEParticipant
import org.bouncycastle.crypto.agreement.jpake.JPAKERound3Payload

class Pair6Tv(private val stateFile: File) {
    private var code: String? = null
    private var qrSecret: String? = null
    private var winExp = 0L
    private var consumedWin = 0
    private var locked = false
    private var preFailures = 0
    private var prevCode: String? = null
    private val times = ArrayList<Long>()

    private var participant: JPAKEParticipant? = null
    private var sessionId: String? = null
    private var mode: String? = null
    private var phase = 0
    private var startedAt = 0L
    private var keyingMaterial: BigInteger? = null
    private var recvRound1: ByteArray? = null
    private var sentRound1: ByteArray? = null
    private var recvRound2: ByteArray? = null
    private var sentRound2: ByteArray? = null
    private var heldRound3: JPAKERound3Payload? = null
    private var lastKm: BigInteger? = null
    private var key: ByteArray? = null
    private var crashAfterConsume = false
    private var garbageTag = false

    init {
        if (stateFile.exists()) {
            for (l in stateFile.readLines()) {
                // The length check skips a bare "t=" line, which would otherwise split into one
                // empty entry that toLong cannot parse.
                if (l.startsWith("t=") && l.length > 2) {
                    for (v in l.substring(2).split(",")) times.add(v.toLong())
                }
            }
        }
    }

    fun getCode() = code
    fun getQrSecret() = qrSecret
    fun getWinExp() = winExp
    fun getLastKm() = lastKm
    fun getKey() = key
    fun getCrashAfterConsume() = crashAfterConsume
    fun getGarbageTag() = garbageTag
    fun setCode(c: String?) { code = c }
    fun setQrSecret(s: String?) { qrSecret = s }
    fun setWinExp(e: Long) { winExp = e }
    fun setLastKm(k: BigInteger?) { lastKm = k }
    fun setKey(k: ByteArray?) { key = k }
    fun setCrashAfterConsume(v: Boolean) { crashAfterConsume = v }
    fun setGarbageTag(v: Boolean) { garbageTag = v }

    // Writes the consume timestamps to a temp file, syncs it and atomically replaces the state file.
    private fun persist() {
        val tmp = File(stateFile.path + ".tmp")
        tmp.writeText("t=" + times.joinToString(",") + "\n")
        FileChannel.open(tmp.toPath(), StandardOpenOption.WRITE).use { it.force(true) }
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Synchronized
    fun openWindow(now: Long = System.currentTimeMillis()): Pair<String, String> {
        // Only timestamps in (now - HOUR, now] count. With six consumes in the last hour, no new
        // window opens.
        val recent = times.count { it > now - HOUR && it <= now }
        if (recent >= COOLDOWN_N) throw Refuse("cooldown")
        var c: String
        // Repeats the draw so that a new window never reuses the previous window's code.
        do {
            c = Pair6.newCode()
        } while (c == prevCode)
        code = c.also { prevCode = it }
        val s = Pair6.newQrSecret()
        qrSecret = s
        winExp = now + WINDOW_MS
        consumedWin = 0
        locked = false
        preFailures = 0
        // Drops any session in progress, so it cannot go on with the old password.
        abort()
        return c to s
    }

    @Synchronized
    fun tryConsume(now: Long): Boolean {
        // With MAX_CONSUMED = 3, the first two consumes succeed, the third succeeds and locks the
        // window, and any later call returns false.
        if (locked || consumedWin >= MAX_CONSUMED) return false
        consumedWin++
        times.add(now)
        if (consumedWin >= MAX_CONSUMED) locked = true
        // Only the timestamps are persisted. The per-window counter is lost on restart, but the
        // cooldown is not.
        persist()
        return true
    }

    private fun abort() {
        participant = null
        sessionId = null
        mode = null
        phase = 0
        keyingMaterial = null
        heldRound3 = null
    }

    @Synchronized
    fun start(m: String, now: Long = System.currentTimeMillis()): String {
        if (m != Pair6.MODE_CODE && m != Pair6.MODE_QR) throw Refuse("mode")
        val c = code
        val s = qrSecret
        if (c == null || s == null || now > winExp) throw Refuse("no window")
        if (locked || consumedWin >= MAX_CONSUMED) throw Refuse("locked")
        // A started session blocks a new start for ATTEMPT_MS (20 s). After that it can be
        // replaced.
        if (participant != null && now - startedAt <= ATTEMPT_MS) throw Refuse("busy")
        abort()
        val sid = Pair6.hexRand(16)
        sessionId = sid
        mode = m
        // The partner's payloads must carry "ph|sid". In QR mode the shared password is the QR
        // secret, otherwise the code.
        participant = JPAKEParticipant("tv|$sid", (if (m == Pair6.MODE_QR) s else c).toCharArray(), Pair6.G)
        startedAt = now
        phase = 1
        return sid
    }

    private fun need(ph: Int, now: Long) {
        if (participant == null || phase != ph) throw Refuse("order")
        if (now - startedAt > ATTEMPT_MS) {
            abort()
            throw Refuse("timeout")
        }
    }

    // Failures before a window is consumed count towards MAX_PRE; past it the window is dropped.
    private fun bad(consumed: Boolean) {
        abort()
        if (!consumed) {
            preFailures++
            if (preFailures > MAX_PRE) {
                code = null
                qrSecret = null
            }
        }
    }

    @Synchronized
    fun r1(m: ByteArray, now: Long = System.currentTimeMillis()): ByteArray {
        need(1, now)
        return try {
            // Refuse errors are rethrown unchanged. Any other failure counts as a pre-consume
            // failure for the window.
            val r1 = Pair6.dec1(m)
            require(r1.participantId == "ph|$sessionId") { "partner id" }
            Pair6.checkR1(r1)
            // The encoded round-1 messages in both directions are kept, because r3 feeds them into
            // the key derivation.
            val mine = participant!!.createRound1PayloadToSend()
            participant!!.validateRound1PayloadReceived(r1)
            recvRound1 = m
            val enc = Pair6.enc1(mine)
            sentRound1 = enc
            phase = 2
            enc
        } catch (e: Refuse) {
            throw e
        } catch (e: Exception) {
            bad(false)
            throw Refuse("r1:${e.javaClass.simpleName}")
        }
    }

    @Synchronized
    fun r2(m: ByteArray, now: Long = System.currentTimeMillis()): ByteArray {
        need(2, now)
        // Format and identity errors are rejected before consuming, so malformed input never uses
        // up an attempt.
        val r2 = try {
            val p = Pair6.dec2(m)
            require(p.participantId == "ph|$sessionId") { "partner id" }
            Pair6.pub(p.a)
            p
        } catch (e: Exception) {
            bad(false)
            throw Refuse("r2 format")
        }
        // An attempt is consumed before any J-PAKE computation with the partner's data, so each
        // password guess costs one of the three consumes.
        if (!tryConsume(now)) {
            abort()
            throw Refuse("locked")
        }
        return try {
            // Catching Throwable means even an Error here goes through bad(true): the session is
            // dropped and the attempt stays consumed.
            if (crashAfterConsume) throw Error("simulated crash")
            val mine = participant!!.createRound2PayloadToSend()
            participant!!.validateRound2PayloadReceived(r2)
            val km = participant!!.calculateKeyingMaterial()
            keyingMaterial = km
            lastKm = km
            recvRound2 = m
            val enc = Pair6.enc2(mine)
            sentRound2 = enc
            // The round-3 MAC is built now and held until r3tv sends it.
            heldRound3 = participant!!.createRound3PayloadToSend(km)
            phase = 3
            enc
        } catch (e: Throwable) {
            bad(true)
            throw Refuse("r2:${e.javaClass.simpleName}")
        }
    }

    @Synchronized
    fun cancel(s: String?) {
        // A null or stale session id leaves the current session untouched.
        if (s != null && s == sessionId) abort()
    }

    @Synchronized
    fun r3tv(now: Long = System.currentTimeMillis()): ByteArray {
        need(3, now)
        // Moving to phase 4 is what lets r3 run, so r3tv must be called first.
        phase = 4
        val out = if (garbageTag) {
            // This sends a random 255-bit value in place of the held MAC tag.
            JPAKERound3Payload(heldRound3!!.participantId, BigInteger(255, Pair6.RND))
        } else {
            heldRound3!!
        }
        return Pair6.enc3(out)
    }

    @Synchronized
    fun r3(m: ByteArray, now: Long = System.currentTimeMillis()): ByteArray {
        need(4, now)
        return try {
            val r3 = Pair6.dec3(m)
            require(r3.participantId == "ph|$sessionId") { "partner id" }
            participant!!.validateRound3PayloadReceived(r3, keyingMaterial)
            val sid = sessionId!!
            // The key is bound to the session id, both participant ids, the mode and all four
            // round messages.
            key = Pair6.derive(keyingMaterial!!, sid, "tv|$sid", "ph|$sid", mode!!,
                recvRound1!!, sentRound1!!, recvRound2!!, sentRound2!!)
            phase = 5
            // After a successful pairing the code and the QR secret are cleared, so this window
            // cannot pair again.
            code = null
            qrSecret = null
            participant = null
            byteArrayOf(1)
        } catch (e: Throwable) {
            bad(true)
            throw Refuse("r3:${e.javaClass.simpleName}:${e.message}")
        }
    }

    internal fun consumedCount() = consumedWin
    /**
     * This also counts the timestamps loaded from stateFile, not only those from this window.
     */
    internal fun persistedCount() = times.size
    internal fun stateFileForTest() = stateFile
    internal fun forceCode(c: String) { code = c }

    companion object {
        /**
         * All durations below are in milliseconds, for example WINDOW_MS = 120000 (two minutes).
         */
        const val COOLDOWN_N = 6
        const val HOUR = 3600000L
        const val WINDOW_MS = 120000L
        const val ATTEMPT_MS = 20000L
        const val MAX_CONSUMED = 3
        const val MAX_PRE = 20
    }
}
