/*
 * One alert message; expSec is an optional expiry in epoch seconds, with null meaning only the
 * document expiry applies.
 */
package com.melsavo.os

class AlertMsg(
    val id: String,
    val rev: Int,
    val kind: String,
    val title: String,
    val body: String,
    val expSec: Long?,
    val severity: String
)
