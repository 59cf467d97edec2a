/*
 * Runs the screen that pairs a phone with the TV: it shows the TV's network address, the current
 * pairing code with a QR code, and one button per paired device. onStart starts ControlService and
 * then waits on a background thread for ControlService.server to appear. Once the server exists,
 * the UI thread opens pairing, sets the pairing and wallpaper callbacks, and renders the screen.
 * While the screen is resumed, a main-looper handler calls show again every 2 s. onStop closes
 * pairing (unless a test hook says otherwise) and clears both shared callbacks, so
 * ControlService.server and WallpaperReceiver.onApplied no longer point back at this activity.
 */
package com.melsavo.os

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle

/** Shows the pairing QR + address + paired devices, and starts the local control server. */
class PhoneWallpaperActivity : ScaledActivity() {

    private lateinit var info: TextView
    private lateinit var pairQr: QrView
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts to pixels through dp, so the 48 dp side padding scales with screen density.
        val pad = dp(48)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(32), pad, dp(24))
        }
        root.background = CoverBackground(root.context)
        root.addView(TextView(this).apply {
            text = tr("Connect your phone"); setTextColor(Color.WHITE); textSize = 28f
        })
        info = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 20f; setTextIsSelectable(false)
            setPadding(0, dp(16), 0, dp(16))
        }
        root.addView(info)
        // Pairing QR code, hidden initially.
        pairQr = QrView(this).apply { visibility = View.GONE; contentDescription = tr("Pairing QR code") }
        root.addView(pairQr, LinearLayout.LayoutParams(dp(220), dp(220)))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        root.addView(Button(this).apply {
            text = tr("Reset wallpaper to default"); isAllCaps = false
            setOnClickListener { WallpaperReceiver.clear(this@PhoneWallpaperActivity); Toast.makeText(context, tr("Reset"), Toast.LENGTH_SHORT).show() }
        })
        root.addView(Button(this).apply {
            text = tr("Optional: allow Home/Back over other apps (accessibility)"); isAllCaps = false
            setOnClickListener {
                // startActivity throws when no app handles the accessibility-settings intent, so
                // the catch shows a toast instead of crashing.
                try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                catch (_: Exception) { Toast.makeText(context, tr("Accessibility settings unavailable"), Toast.LENGTH_SHORT).show() }
            }
        })
        setContentView(root)
    }

    override fun onStart() {
        super.onStart()
        val ip = NetInfo.read(this).ip
        // Without an address, the method returns before ControlService.start, so no server is
        // started and pairing stays closed.
        if (ip == null) {
            info.text = tr("No network address. Connect the TV to Wi-Fi/Ethernet first.")
            return
        }
        // The server is created asynchronously; poll briefly for the instance.
        ControlService.start(this)
        Thread {
            var tries = 0
            var s = ControlService.server
            // tries++ compares the value before it is incremented, so the loop sleeps at most 30
            // times (about 3 s) before giving up.
            while (s == null && tries++ < 30) { Thread.sleep(100); s = ControlService.server }
            runOnUiThread {
                val srv = s
                // A null server after the wait means the service never published an instance, and
                // the message names ControlService.PORT.
                if (srv == null) { info.text = trf("Could not start the phone receiver (port %s busy or blocked).", ControlService.PORT); return@runOnUiThread }
                // A screen left during the wait opens no pairing; the next onStart waits again.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@runOnUiThread
                onServerReady(ip, srv)
            }
        }.start()
    }

    private fun onServerReady(
        ip: String,
        s: ControlServer,
    ) {
        s.openPairing()
        // Both callbacks are wrapped in runOnUiThread, so whichever thread calls them, the toasts
        // and view changes run on the main thread; onPaired also re-renders so the new device
        // appears in the list.
        s.onPaired = { name -> runOnUiThread { show(ip, s); Toast.makeText(this, trf("Paired with %s", name), Toast.LENGTH_LONG).show() } }
        WallpaperReceiver.onApplied = { runOnUiThread { Toast.makeText(this, tr("Wallpaper received"), Toast.LENGTH_SHORT).show() } }
        show(ip, s)
    }

    // Re-render every 2 s while visible so a changed pairing code shows up.
    private val refresher = Handler(Looper.getMainLooper())
    private val refreshTick = object : Runnable {
        override fun run() {
            val ip = NetInfo.read(this@PhoneWallpaperActivity).ip
            val server = ControlService.server
            if (ip != null && server != null) show(ip, server)
            // The runnable posts itself again, so it repeats every 2 s until onPause removes it.
            refresher.postDelayed(this, 2_000)
        }
    }

    override fun onResume() { super.onResume(); refresher.postDelayed(refreshTick, 2_000) }
    /**
     * Removing the callback here stops the refresh loop, and onResume starts it again with a fresh
     * 2 s delay.
     */
    override fun onPause() { refresher.removeCallbacks(refreshTick); super.onPause() }

    /** The code shown last, so a new one can be highlighted. */
    private var lastShownCode: String? = null

    /** Reflects the pairing window's state: open with a live code, or resting after failed tries. */
    @SuppressLint("SetTextI18n")
    fun show(ip: String, s: ControlServer) {
        // The open state needs both the code and the QR payload; if either is null, the resting
        // message is shown.
        val code = s.pair6Code
        val payload = s.pair6Qr
        if (code != null && payload != null) {
            info.text = tr("In the Infinity TV phone app (same Wi-Fi) enter:") +
                "\n   " + tr("TV address:") + "  " + ip +
                "\n   " + tr("Pairing code:") + "  " + code.chunked(3).joinToString(" ") +
                "\n\n" + tr("Pairing is open only while this screen is shown. The code changes every 2 minutes and each code is single-use. After pairing, everything the phone sends is encrypted.")
            // Briefly fade the text and QR in when the code changes.
            pairQr.setRaw(PairQr.payload(ip, payload))
            // No fade on the first render or right after the resting state, because lastShownCode
            // is null then.
            if (lastShownCode != null && code != lastShownCode) {
                info.alpha = 0.2f; pairQr.alpha = 0.2f
                info.animate().alpha(1f).setDuration(800).start()
                pairQr.animate().alpha(1f).setDuration(800).start()
            }
            lastShownCode = code
        } else {
            info.text = tr("Pairing is resting after several failed tries. It re-opens on its own in a few minutes.")
            pairQr.setRaw("")
            lastShownCode = null
        }
        // The device list is rebuilt from PairStore on every call, including each 2 s refresh.
        list.removeAllViews()
        PairStore(this).list().forEach { d ->
            list.addView(Button(this).apply {
                text = trf("Paired: %s   (select to remove)", d.name); isAllCaps = false
                // After a device is removed, show runs again so its button disappears at once.
                setOnClickListener { PairStore(this@PhoneWallpaperActivity).remove(d.id); show(ip, s) }
            })
        }
    }

    override fun onStop() {
        // Pairing is only open while this screen is shown, unless the test hook keeps it open.
        if (!TestHooks.keepPairingOpenOnStop(this)) ControlService.server?.closePairing()
        // Clearing these shared callbacks stops a pairing or wallpaper event from touching this
        // stopped activity.
        ControlService.server?.onPaired = null
        WallpaperReceiver.onApplied = null
        super.onStop()
    }

    /**
     * Multiplies by display density and truncates: with density 2.0, dp(48) gives 96 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
