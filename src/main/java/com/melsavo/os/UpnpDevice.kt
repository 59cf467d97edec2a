package com.melsavo.os

/** A device you can cast TO (renderer) or browse FROM (server). */
data class UpnpDevice(
    val kind: UpnpKind,
    val usn: String,                 // unique service name
    val location: String,            // device-description URL
    val friendlyName: String,
    val avTransportUrl: String?,     // control URL, if RENDERER
    val renderingControlUrl: String?,  // volume / mute, if RENDERER
    val contentDirectoryUrl: String? // control URL, if SERVER
)
