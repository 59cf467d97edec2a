package com.melsavo.os

/**
 * One host to probe, optionally with the sample URL it was found on.
 */
data class ProbeTarget(val host: String, val url: String?)
