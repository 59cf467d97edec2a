package com.melsavo.os

// Alert poll interval in milliseconds.
const val ALERT_POLL_MS = 60_000L
