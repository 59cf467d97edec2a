package com.melsavo.os

/** A Content Directory entry: a folder (a further [id] to browse) or a playable file (a [resUrl]). */
data class UpnpItem(
    val id: String,
    val title: String,
    val isContainer: Boolean,
    val resUrl: String?,
    val mime: String?
)
