package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Applies Radio's FRONT broadcasts (flag "f", timestamp "ts") to
 * RadioBridge's front gate.
 */
class RadioFrontReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Other actions are ignored; setFront rejects a missing ts, which defaults to 0.
        if (i.action == RadioBridge.ACTION_FRONT) {
            RadioBridge.setFront(i.getBooleanExtra("f", false), i.getLongExtra("ts", 0L))
        }
    }
}
