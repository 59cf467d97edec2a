package com.melsavo.os

// Request and connection caps for the web remote server.
class WebCaps(
    val pageMax: Int = 60,       // page/manifest loads
    val pingMax: Int = 120,      // /me polls
    val pairMax: Int = 60,       // pairing attempts
    val sealedMax: Int = 3600,   // sealed commands
    val pageInflight: Int = 4, val pagePerIp: Int = 2, // simultaneous page-fetching sockets overall / per IP
    val connMax: Int = 32, val connPerIp: Int = 8,     // simultaneous sockets overall / per IP
)
