package com.melsavo.os

import android.util.Log

// Breadcrumb trail (last four notes) for the HDMI paths; suffix() renders it for a message.
object HdmiDiag {
    @Volatile var lockedPkg: String? = null
    private val trail = ArrayList<String>()
    /**
     * A reset also clears lockedPkg.
     */
    @Synchronized fun reset() { trail.clear(); lockedPkg = null }
    @Synchronized fun note(s: String) {
        // The oldest note is dropped first, so the suffix reads like "  [a>b>c>d]".
        trail.add(s); while (trail.size > 4) trail.removeAt(0)
        Log.i("HdmiDiag", s)
    }
    @Synchronized fun suffix(): String =
        if (trail.isEmpty()) "" else "  [" + trail.joinToString(">") + "]"
}
