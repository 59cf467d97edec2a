package com.melsavo.os

/** A release: version name and code, download URL, SHA-256 checksum, size and `notes`. */
data class UpdateInfo(
    val version: String,
    val code: Long,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
)
