/*
 * Exposes a single hook that returns false for every context passed in.
 */
package com.melsavo.os

import android.content.Context

object TestHooks {
    fun keepPairingOpenOnStop(ctx: Context): Boolean = false
}
