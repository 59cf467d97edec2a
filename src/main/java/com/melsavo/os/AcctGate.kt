package com.melsavo.os

import java.security.MessageDigest

/**
 * Client-side account comparison gate.
 *
 * Pure, Android-free rules for the comparison states
 *   unknown      – state missing or not recognized,
 *   same         – both subjects are present and identical,
 *   different    – both subjects are present and differ,
 *   unverified   – only one side has a subject,
 *   none         – neither side has a subject.
 */
object AcctGate {
    /** The accepted comparison states. */
    val STATES = setOf("unknown", "same", "different", "unverified", "none")

    /**
     * Empty strings mean no subject.
     */
    fun classify(phoneSub: String, tvSub: String): String = when {
        phoneSub.isEmpty() && tvSub.isEmpty() -> "none"
        phoneSub.isEmpty() || tvSub.isEmpty() -> "unverified"
        phoneSub == tvSub -> "same"
        else -> "different"
    }

    /**
     * The refusal code for a decision, or null when it is allowed.
     */
    fun refusal(acct: String, grant: Boolean, accountPersonal: Boolean): String? = when {
        // Order matters. A mismatch is refused even with a grant. An unverified state passes only
        // with a grant. "none" is refused only for personal accounts. "same" and "unknown" are
        // allowed.
        acct == "different" -> "account_mismatch"
        acct == "unverified" && !grant -> "account_unverified"
        acct == "none" && accountPersonal -> "account_required"
        else -> null
    }

    /** Anything outside the fixed set (or null) counts as unknown. */
    fun clean(s: String?): String = if (s !in STATES) "unknown" else s!!

    /** First 16 hex chars of SHA-256(sub). */
    fun hash(sub: String): String =
        MessageDigest.getInstance("SHA-256").digest(sub.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
}
