package com.melsavo.os

/** Shared no-op action. */
val NOOP: () -> Unit = {}
