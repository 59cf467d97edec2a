package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Tracks the cleaner's front/back state from its timestamped broadcast. */
class CleanerFrontReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action == CleanerBridge.ACTION_FRONT)
            // A missing "ts" reads as 0, which setFront rejects. A missing "f" reads as not in
            // front.
            CleanerBridge.setFront(i.getBooleanExtra("f", false), i.getLongExtra("ts", 0))
    }
}
