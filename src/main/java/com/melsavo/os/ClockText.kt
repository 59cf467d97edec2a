package com.melsavo.os

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.widget.TextView

/** The wall-clock readout. Its pattern follows the system hour mode, and it ticks once a second. */
class ClockText(ctx: Context) : TextView(ctx) {
    var format12Hour = "hh:mm a"
        set(value) { field = value; refresh() }
    var format24Hour = "HH:mm"
        set(value) { field = value; refresh() }

    private val h = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            // realign just after each second boundary
            h.postDelayed(this, 1000L - System.currentTimeMillis() % 1000L + 5)
        }
    }

    private fun refresh() {
        val millis = System.currentTimeMillis()
        // The hour mode is re-read on each tick, so a system change shows within a second.
        val format = if (DateFormat.is24HourFormat(context)) format24Hour else format12Hour
        text = ClockFmt.format(format, Lang.ar, millis)
    }

    /**
     * Removing first keeps a re-attach from starting a second tick loop.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); h.removeCallbacks(tick); tick.run() }
    override fun onDetachedFromWindow() { h.removeCallbacks(tick); super.onDetachedFromWindow() }
}
