/*
 * Shows the device's current network details and lets the user refresh them, test the connection
 * or open Wi-Fi settings. onCreate builds a scrolling vertical layout on a CoverBackground with a
 * title, the info text view and a row of three buttons, then calls render once. render reads a
 * NetInfo snapshot and rewrites the info text. runTest appends a progress line and runs SpeedTest
 * off the UI thread, then re-renders on the UI thread before appending the result, so every result
 * follows fresh details.
 */
package com.melsavo.os

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread

class ConnectionActivity : ScaledActivity() {

    private lateinit var info: TextView

    /**
     * Converts density-independent units to whole pixels, truncating; for example, 14 at density
     * 2.0 gives 28.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun btn(text: String, action: () -> Unit): Button {
        val b = Button(this)
        b.text = text
        b.isAllCaps = false
        b.setTextColor(0xFFFFFFFF.toInt())
        b.textSize = 13f
        b.isFocusable = true
        // Both minimum heights are zeroed so the button's height comes from its padding and text,
        // not a theme minimum.
        b.minHeight = 0
        b.minimumHeight = 0
        b.setPadding(dp(14), dp(7), dp(14), dp(7))
        val border = 0x44FFFFFF
        val plain = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(0x55000000)
            setStroke(dp(1), border)
        }
        b.background = plain
        // Each focus change installs a new drawable: when focused it gets a Palette.a(0x66) fill
        // and a 3dp white border, and when unfocused it returns to the plain fill and 1dp faint
        // border.
        b.setOnFocusChangeListener { v, hasFocus ->
            v.background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(if (hasFocus) Palette.a(0x66) else 0x55000000)
                setStroke(dp(if (hasFocus) 3 else 1), if (hasFocus) 0xFFFFFFFF.toInt() else border)
            }
        }
        b.setOnClickListener { action() }
        return b
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(32), dp(48), dp(24))
            background = CoverBackground(context)
        }
        layout.addView(tv(size = 28f, bold = true).also { it.text = tr("Connection") })
        info = tv(size = 18f).also { it.setPadding(0, dp(16), 0, dp(16)) }
        layout.addView(info)
        layout.addView(LinearLayout(this).apply {
            addView(btn(tr("Refresh")) { render() })
            addView(btn(tr("Test connection quality")) { runTest() })
            addView(btn(tr("Wi-Fi settings")) { TvActions.wifiSettings(this@ConnectionActivity) })
        })
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the layout spans the width and grows
        // with its content, which lets the ScrollView scroll it.
        setContentView(ScrollView(this).apply { addView(layout, ViewGroup.LayoutParams(-1, -2)) })
        render()
    }

    private fun tv(size: Float, bold: Boolean = false) = TextView(this).apply {
        setTextColor(0xFFFFFFFF.toInt())
        textSize = size
        if (bold) setTypeface(null, Typeface.BOLD)
    }

    private fun render() {
        val d = NetInfo.read(this)
        val sb = StringBuilder()
        sb.append(trf("Type: %s", d.type) + (if (d.type == "None") "" else " " + if (d.validated) tr("(internet reachable)") else tr("(no internet confirmed)")) + "\n")
        d.ssid?.let { sb.append(trf("Network: %s", it) + "\n") }
        d.linkMbps?.let { sb.append(trf("Link speed: %s Mbps", it) + "\n") }
        d.rssiDbm?.let { sb.append(trf("Signal: %s dBm", it) + "\n") }
        sb.append(trf("IP address: %s", d.ip ?: tr("not available")) + "\n")
        sb.append(trf("Gateway: %s", d.gateway ?: tr("not available")) + "\n")
        sb.append(trf("DNS: %s", if (d.dns.isEmpty()) tr("not available") else d.dns.joinToString()))
        // Setting the text replaces everything, including any earlier test output.
        info.text = sb.toString()
        if (d.type == "Wi-Fi" && d.ssid == null) {
            info.append("\n" + tr("(Network name hidden: the system needs location permission and location on to reveal it.)"))
        }
    }

    private fun runTest() {
        info.append("\n\nTesting...")
        thread {
            val r = SpeedTest.run(
                "https://www.gstatic.com/generate_204",
                "https://speed.cloudflare.com/__down?bytes=8000000"
            )
            runOnUiThread {
                // render wipes the "Testing..." line and any earlier result before the new result
                // is appended.
                render()
                info.append("\n\n" + tr("Test result (measured now, started by you):"))
                r.latencyMs?.let { info.append("\n" + trf("Latency: %s ms", it)) }
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale; a
                // translated template must still contain %.1f.
                r.mbps?.let { info.append("\n" + String.format(Locale.ROOT, tr("Download: %.1f Mbps (measured now)"), it)) }
                r.error?.let { info.append("\n" + trf("Test failed: %s", it)) }
                info.append("\n" + trf("Rating: %s (rule: Good >=25 Mbps and <100 ms, Fair >=5 Mbps and <250 ms)", SpeedTest.quality(r)))
            }
        }
    }
}
