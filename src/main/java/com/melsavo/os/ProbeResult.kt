package com.melsavo.os

/** One probe pass: per-step results plus the device, if one was found. */
data class ProbeResult(val steps: List<ProbeStep>, val device: UpnpDevice?)
