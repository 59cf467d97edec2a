/*
 * Result of checking an alerts document: Ok carries messages, iat, exp in seconds and verification
 * time in ms; Bad carries a reason.
 */
package com.melsavo.os

sealed class AlertsVerdict {
    class Ok(
        val msgs: List<AlertMsg>,
        val iat: Long,
        val exp: Long,
        val verifiedAtMs: Long
    ) : AlertsVerdict()

    class Bad(val reason: String) : AlertsVerdict()
}
