package com.melsavo.os

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Decoded theme-picture cache for the studio grid, capped at 12 MiB of bitmap bytes.
 */
internal class StudioCache : LruCache<String, Bitmap>(12 * 1024 * 1024) {
    /**
     * Sizes entries in bytes, so the 12 MiB cap limits bitmap memory.
     */
    override fun sizeOf(k: String, v: Bitmap) = v.byteCount
}
