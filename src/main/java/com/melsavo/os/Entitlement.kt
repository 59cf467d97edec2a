/*
 * Plain holder of read-only entitlement fields, with no checks; dev and proUntilMs may be null.
 */
package com.melsavo.os

class Entitlement(
    val sub: String,
    val dev: String?,
    val pro: Boolean,
    val proUntilMs: Long?,
    val lifetime: Boolean,
    val features: Set<String>,
    val kid: String,
    val iat: Long,
    val exp: Long
)
