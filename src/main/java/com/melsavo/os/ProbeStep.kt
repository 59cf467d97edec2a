package com.melsavo.os

/** One step of a probe: its key, outcome and optional values. */
data class ProbeStep(val key: String, val ok: Boolean, val n: Int? = null, val ms: Int? = null)
