/*
 * Lists media servers found by a network scan or a typed address, then browses a chosen server's
 * folders in pages and hands a picked item to a viewer screen. Every screen change rebuilds the
 * rows of one scrolling column through fill, and each row's click leads into search, showManual,
 * runProbe, open or load. Blocking network calls run one at a time on a background thread and post
 * their results back to the main thread. Each async step takes a fresh value of gen and drops its
 * result when gen has moved on, so a late reply from an abandoned scan, probe or page never
 * overwrites the current screen. Back unwinds manual entry, then the folder stack, then the server
 * list.
 */
package com.melsavo.os

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import java.util.concurrent.Executors

/**
 * DLNA / UPnP media server browser. Finds servers on the local network,
 * browses their folders page by page and opens an item in the viewer.
 *
 * Text direction follows the UI language (RTL only for Arabic).
 */
class DlnaActivity : ScaledActivity(), RemoteOpen {

    /**
     * Marked volatile so a replacement written from another thread is seen when a new screen is
     * built.
     */
    companion object {
        /** Creates the UPnP client used by the screen; replaceable. */
        @Volatile
        var clientFactory: () -> UpnpClient = { UpnpClient() }
    }

    private lateinit var heading: TextView
    private lateinit var status: TextView
    private lateinit var scroll: ScrollView
    private lateinit var list: LinearLayout

    /**
     * The factory is read once, when the activity instance is constructed, so replacing it only
     * affects screens created afterwards.
     */
    private val client: UpnpClient = clientFactory()
    private var server: UpnpDevice? = null
    /** Folder stack: object id and display title. */
    internal val stack = ArrayList<Pair<String, String>>()
    /**
     * A single thread means scan, probe and browse tasks queue and run in the order they were
     * submitted; a stale task still runs to its end, and only its posted result is discarded.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Generation counter: every async start stores ++gen and its posted callback returns early
     * unless gen still matches, e.g. a search at gen 3 is ignored if the user opened manual entry
     * (gen 4) before the scan ended.
     */
    private var gen = 0

    /**
     * Holds only the last address that led to a successful manual connect.
     */
    private fun prefs(): SharedPreferences = getSharedPreferences("melsavo_dlna", MODE_PRIVATE)

    /** UI text follows Arabic vs default LTR. */
    private val textDir: Int
        get() = if (Lang.ar) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR

    /** Converts dp to pixels. */
    private fun dpToPx(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** A rounded rectangle with an optional outline. */
    private fun roundedDrawable(fill: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            cornerRadius = dpToPx(12).toFloat()
            setColor(fill)
            if (stroke != null) setStroke(dpToPx(3), stroke)
        }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(56), dpToPx(32), dpToPx(56), dpToPx(24))
            layoutDirection =
                if (Lang.ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            background = CoverBackground(context)
        }

        heading = TextView(this).apply {
            textSize = 26f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.START
            textDirection = textDir
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        status = TextView(this).apply {
            textSize = 16f
            setTextColor(0xFFB9C6E4.toInt())
            gravity = Gravity.START
            textDirection = textDir
            setPadding(0, dpToPx(6), 0, dpToPx(10))
        }
        // A plain vertical stack of rows inside a scroller.
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply {
            isFillViewport = false
            addView(list)
        }
        root.addView(heading)
        root.addView(status)
        // Height 0 with weight 1 makes the scroller take all the height left below heading and
        // status, so long lists scroll inside it.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Every back press goes through goBack, which picks between the screens and leaving the
        // activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })

        search()
    }

    override fun onDestroy() {
        // Bumping gen first makes callbacks already queued on the main thread return early;
        // shutdownNow interrupts the running task and drops queued ones.
        gen++
        io.shutdownNow()
        super.onDestroy()
    }

    // -------------------------------------------------------------- nav

    /** Back steps through manual entry, then folders, then servers, then exit. */
    internal fun goBack() {
        when {
            // gen++ discards a probe still in flight; runProbe's callback also checks the manual
            // flag for the same reason.
            manual -> { manual = false; gen++; edit = null; showServers() }
            // The parent folder is reloaded from its first page, so pages loaded earlier in it are
            // not kept and the list starts at the top again.
            server != null && stack.size > 1 -> { stack.removeAt(stack.size - 1); load(0) }
            // The server list reuses the devices from the last scan; no new scan is started.
            server != null -> { server = null; stack.clear(); showServers() }
            else -> finish()
        }
    }

    // -------------------------------------------------------------- views

    private fun row(title: String, sub: String?, enabled: Boolean = true,
                    go: () -> Unit): View {
        val lay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
            // A disabled row stays focusable for D-pad movement, but the click handler below
            // ignores it and the dimmed alpha marks it.
            alpha = if (enabled) 1f else 0.5f
            addView(TextView(context).apply {
                text = title; textSize = 20f; setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.START
                textDirection = textDir; isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            })
            if (sub != null) {
                addView(TextView(context).apply {
                    text = sub; textSize = 13f; setTextColor(0xFF9FB3D9.toInt())
                    gravity = Gravity.START
                    textDirection = textDir
                })
            }
        }
        // The focused state is added first because StateListDrawable uses the first matching
        // entry, and the empty state array matches every state.
        lay.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused),
                roundedDrawable(Palette.a(60), 0xFF02C8F9.toInt()))
            addState(intArrayOf(), roundedDrawable(0x1AFFFFFF))
        }
        lay.isFocusable = true
        lay.isClickable = true
        lay.contentDescription = title
        lay.setOnClickListener { if (enabled) go() }
        lay.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dpToPx(8) }
        return lay
    }

    private fun fill(rows: List<View>) {
        list.removeAllViews()
        for (r in rows) list.addView(r)
        // Reset scroll and focus to the first row (TV/D-pad can't use a touch).
        scroll.scrollTo(0, 0)
        // Focus goes to the first row handed in, so views added to list after fill do not take it.
        rows.firstOrNull()?.requestFocus()
    }

    // ---------------------------------------------------------- discover

    /** Items of the current folder loaded so far. */
    private var shown = ArrayList<UpnpItem>()
    /** Report of the last scan, shown when no server was found. */
    private var report = DiscoveryReport()
    /** Media servers found by the last scan. */
    private var found = emptyList<UpnpDevice>()

    private fun search() {
        // Starting a search resets the server, folder stack and manual flag, so any earlier browse
        // or probe result is dropped.
        val g = ++gen
        server = null
        stack.clear()
        manual = false
        heading.text = tr("Media servers")
        status.text = tr("Searching your network...")
        fill(emptyList())

        val appContext = applicationContext
        io.execute {
            var devices: List<UpnpDevice> = emptyList()
            var scanReport = DiscoveryReport()
            // Hold a multicast lock during the scan; it is released when
            // the scan ends.
            var lock: WifiManager.MulticastLock? = null
            // The outer try ensures the lock is released in finally whether or not the scans
            // throw.
            try {
                try {
                    (appContext.getSystemService(Context.WIFI_SERVICE)
                        as? WifiManager)?.createMulticastLock("melsavo-dlna")
                        ?.let { it.setReferenceCounted(false); it.acquire(); lock = it }
                } catch (_: Exception) { /* no Wi-Fi service: scan without it */ }

                // Search a second time when no device offering folders answered.
                try {
                    // A 4-second scan runs first; only if none of its devices has a content
                    // directory URL does a 3-second scan with the boolean set run, whose devices
                    // replace the first list and whose report counts are added to the first report
                    // via plus.
                    val servers = client.scan(UpnpKind.SERVER, 4000, false)
                    devices = servers.first
                    scanReport = servers.second
                    if (devices.none { it.contentDirectoryUrl != null }) {
                        val broad = client.scan(UpnpKind.SERVER, 3000, true)
                        devices = broad.first
                        scanReport = scanReport.plus(broad.second)
                    }
                } catch (_: Exception) {
                    // If the second scan throws, scanReport keeps the first scan's report; if the first
                    // throws, the report stays empty.
                    devices = emptyList()
                }
            } finally {
                // A failing release is swallowed so the result is still posted to the screen.
                lock?.let { try { it.release() } catch (_: Exception) {} }
            }

            ui.post {
                if (g != gen || isFinishing) return@post
                report = scanReport
                // Only devices with a content directory URL become rows, sorted by name ignoring
                // case.
                found = devices.filter { it.contentDirectoryUrl != null }
                    .sortedBy { it.friendlyName.lowercase() }
                showServers()
            }
        }
    }

    /** A read-only result card on the panel colour. */
    private fun card(t: String): TextView =
        TextView(this).apply {
            text = t
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.START
            textDirection = textDir
            setPadding(dpToPx(20), dpToPx(14), dpToPx(20), dpToPx(14))
            setLineSpacing(0f, 1.15f)
            background = StateListDrawable().apply {
                val panel = 0xF20B1630.toInt()
                addState(intArrayOf(android.R.attr.state_focused),
                    roundedDrawable(panel, 0xFF02C8F9.toInt()))
                addState(intArrayOf(), roundedDrawable(panel))
            }
            // Focusable but not clickable, so a D-pad can move onto the card and scroll it into
            // view without it reacting to a press.
            isFocusable = true
            isClickable = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(8); bottomMargin = dpToPx(8) }
        }

    private fun showServers() {
        heading.text = tr("Media servers")
        status.text = if (found.isEmpty())
            tr(
                "No media server was found on this network. Make sure the " +
                    "server is on and connected to the same network."
            )
        else ""
        val rows = ArrayList<View>()
        // The two fixed rows always follow the servers, so the list is never empty and focus
        // always has a first row.
        found.forEach { d -> rows.add(row(d.friendlyName, null) { open(d) }) }
        rows.add(row(tr("Connect manually"), null) { showManual() })
        rows.add(row(tr("Search again"), null) { search() })
        fill(rows)
        // When nothing shows, say what the scan heard.
        if (found.isEmpty()) list.addView(card(facts()))
    }

    /** What the scan heard, phrased so "No" is never certainty. */
    private fun facts(): String {
        // With zero replies every other count is zero too, so a plain message replaces the
        // breakdown.
        if (report.replies == 0) {
            return tr(
                "No device replied to the search. This does not show " +
                    "whether a server exists. You can try Connect manually."
            )
        }
        return trf(
            "Search replies: %d. Other type: %d. Outside the local " +
                "network: %d. Description not readable: %d. Not a media " +
                "server: %d. No folders offered: %d.",
            report.replies, report.stMismatch, report.nonLan,
            report.descFailed, report.notMediaServer,
            report.noContentDirectory
        )
    }

    // ----------------------------------------------------------- manual

    private var manual = false
    private var edit: EditText? = null
    private lateinit var result: TextView

    private fun showManual() {
        // gen++ drops any search or folder load still running, so it cannot replace the manual
        // form.
        manual = true
        gen++
        heading.text = tr("Connect manually")
        status.text = tr(
            "Enter the server address: an IP such as 192.168.1.1, or a " +
                "full address such as http://192.168.1.1:8200/desc.xml. " +
                "Local network only."
        )
        val field = EditText(this).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
            textSize = 20f
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF9FB3D9.toInt())
            hint = "192.168.1.1"
            // An address is LTR whatever the script.
            textDirection = View.TEXT_DIRECTION_LTR
            gravity = Gravity.START
            setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12))
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    roundedDrawable(Palette.a(60), 0xFF02C8F9.toInt()))
                addState(intArrayOf(), roundedDrawable(0x1AFFFFFF))
            }
            contentDescription = tr("Server address")
            isFocusable = true
            // The field is prefilled with the last address that connected, or left empty.
            setText(prefs().getString("last_address", "") ?: "")
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(8) }
        }
        edit = field
        // The result card stays hidden until the first probe; it is assigned only here, and
        // runProbe is reached only from rows built here.
        result = card("").apply { visibility = View.GONE }
        fill(listOf(
            field,
            row(tr("Connect to this address"), null) { runProbe(true) },
            row(tr("Test connection"), null) { runProbe(false) },
            row(tr("Back"), null) { goBack() }
        ))
        // Added after fill so initial focus lands on the address field.
        list.addView(result)
    }

    /** One status line per probe step, prefixed with a check or cross mark. */
    internal fun stepText(s: ProbeStep): String {
        val mark = if (s.ok) "\u2713 " else "\u2717 "
        val body = when (s.key) {
            "reply" -> if (s.ok)
                // A missing timing is shown as 0 ms.
                trf("Server answered the direct search in %d ms", s.ms ?: 0)
            else
                tr(
                    "No answer to the direct search. Some servers do not " +
                        "answer it, so this does not show the server is missing."
                )
            "desc" -> if (s.ok)
                trf("Device description read in %d ms", s.ms ?: 0)
            else tr("Could not read the device description")
            "addr" -> tr(
                if (s.ok) "Address accepted"
                else "Address not accepted. Use a local IP or a full http address."
            )
            "cd" -> tr(
                if (s.ok) "It is a media server that offers folders"
                else "This device does not offer a media server folder service"
            )
            else -> if (s.ok)
                // Any key other than the four above is reported as the top-folder step, with
                // missing counts and timings shown as 0.
                trf("Top folder returned %d entries in %d ms", s.n ?: 0, s.ms ?: 0)
            else tr("The server did not return its top folder")
        }
        return mark + body
    }

    /** Validate (and on [connect], open) the typed address. */
    private fun runProbe(connect: Boolean) {
        val raw = edit?.text?.toString() ?: ""
        val g = ++gen
        result.text = tr("Testing...")
        result.visibility = View.VISIBLE
        io.execute {
            // A thrown probe becomes a single failed address step with no device, which shows as
            // "Address not accepted".
            val probe = try { client.probe(raw) } catch (_: Exception) {
                ProbeResult(listOf(ProbeStep("addr", false)), null)
            }
            ui.post {
                // The manual check drops the result if the user left the form, even if gen
                // happened not to move.
                if (g != gen || isFinishing || !manual) return@post
                result.text = probe.steps.joinToString("\n") {
                    stepText(it)
                }
                // Focus moves to the result so a D-pad user sees the steps.
                result.requestFocus()
                val device = probe.device
                // Test connection only shows the steps; Connect also opens the server, and only
                // when the probe returned a device.
                if (connect && device != null) {
                    prefs().edit()
                        .putString("last_address", raw.trim().take(200)).apply()
                    manual = false
                    edit = null
                    open(device)
                }
            }
        }
    }

    private fun open(d: UpnpDevice) {
        server = d
        stack.clear()
        // The root folder uses object id "0" with the server name as title; while a server is open
        // the stack always has this entry, so stack.last() in load finds one.
        stack.add("0" to d.friendlyName)
        load(0)
    }

    /** Append a folder page to the current list and re-render. */
    internal fun load(start: Int) {
        // Without an open server there is nothing to browse, so the call does nothing.
        val dev = server ?: return
        val (id, title) = stack.last()
        val g = ++gen
        heading.text = title
        // start 0 means a new folder: loaded items and total are cleared; for a later page the
        // current rows stay until it arrives.
        if (start == 0) {
            shown = ArrayList()
            total = 0
            status.text = tr("Loading...")
            fill(emptyList())
        }
        io.execute {
            // Asks for at most 100 entries from start; an exception becomes a failed result
            // handled below.
            val res = try { client.browse(dev, id, start, 100) } catch (_: Exception) { UpnpResult.bad("error") }
            ui.post {
                if (g != gen || isFinishing) return@post
                val v = res.value
                // A failure replaces the whole list, pages already shown included, with a single
                // Back row.
                if (!res.ok || v == null) {
                    status.text = tr("Could not read this folder")
                    fill(listOf(row(tr("Back"), null) { goBack() }))
                    return@post
                }
                // New items are appended and total takes the count from the latest page.
                shown.addAll(v.items)
                total = v.total
                status.text = if (shown.isEmpty()) tr("This folder is empty") else ""
                showFolder()
            }
        }
    }

    private fun showFolder() {
        val rows = ArrayList<View>()
        val typeLabels = mapOf(
            DlnaMedia.Type.FOLDER to "Folder",
            DlnaMedia.Type.VIDEO to "Video",
            DlnaMedia.Type.AUDIO to "Audio",
            DlnaMedia.Type.IMAGE to "Photo",
            DlnaMedia.Type.OTHER to "Other file"
        )
        // The whole loaded list is re-sorted on every render, so items from a new page can land
        // among earlier ones.
        DlnaMedia.sorted(shown).forEach { item ->
            val t = DlnaMedia.typeOf(item)
            val title = item.title.ifBlank { "-" }
            val sub = tr(typeLabels.getValue(t))
            val playable = t == DlnaMedia.Type.VIDEO || t == DlnaMedia.Type.AUDIO ||
                t == DlnaMedia.Type.IMAGE
            // Enabled means folders always, video, audio and photo only with a resource URL, and
            // other files never; && binds before ||.
            rows.add(row(title, sub, t == DlnaMedia.Type.FOLDER || playable && item.resUrl != null) {
                if (t == DlnaMedia.Type.FOLDER) {
                    stack.add(item.id to item.title)
                    load(0)
                } else {
                    // The item is handed to the viewer through DlnaSession before the viewer
                    // activity is started.
                    DlnaSession.item = item
                    startActivity(Intent(this, DlnaViewActivity::class.java))
                }
            })
        }
        // E.g. total 250 with 100 loaded adds More, which calls load(100); after 200 it calls
        // load(200), and at 250 the row disappears.
        if (shown.size < total) {
            rows.add(row(tr("More"), null) { load(shown.size) })
        }
        // Only an empty folder reaches here, since any item or More row makes rows non-empty.
        if (rows.isEmpty()) rows.add(row(tr("Back"), null) { goBack() })
        // fill scrolls to the top, so the old offset is saved first.
        val keepY = scroll.scrollY
        fill(rows)
        // After a later page (e.g. 200 items loaded) the old offset is restored in a post, after
        // layout, so the user stays near where More was instead of jumping to the top.
        if (shown.size > 100) scroll.post { scroll.scrollTo(0, keepY) }
    }

    /**
     * Item count reported by the server for the current folder; reset to 0 when a folder is loaded
     * from its first page.
     */
    private var total = 0
}
