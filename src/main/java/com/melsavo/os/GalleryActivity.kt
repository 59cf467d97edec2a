/*
 * Shows a screen of app cards, one for the launcher and one for each allowed app, each with a
 * button that fits the app's install state, and runs downloads and installs off the UI thread.
 * onCreate builds a scrolling column and draws a placeholder at once. onResume subscribes to
 * install status and calls load, which fetches the list and the launcher check on a background
 * thread and then re-renders on the UI thread. render rebuilds every card and hands them, with
 * their version labels, to AppRow. install checks permission, downloads and verifies, then passes
 * the file to Gallery, whose status comes back through onInstallStatus; the shared busy flag
 * blocks load, repair and install while one is running.
 */
package com.melsavo.os

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import kotlin.concurrent.thread

/**
 * The app gallery: the launcher itself plus every app in [Gallery.ALLOWED],
 * one card each, offering Install, Update, Open or Repair as the app's state
 * allows. Apps without a published build show as "coming soon".
 */
class GalleryActivity : ScaledActivity(), RemoteOpen {

    /**
     * The vertical column that render empties and refills; install may also append a permission
     * button to it, which the next render removes.
     */
    private lateinit var col: LinearLayout
    /**
     * Recreated on every render, so any text set before a re-render is lost; it is first assigned
     * by the render call in onCreate, before any install or status path can use it.
     */
    private lateinit var status: TextView
    /**
     * Set when a download starts and cleared on a failed check, an exception, success or any other
     * final status, but not while Android waits for the user; while set, load, confirmRepair and
     * install return at once.
     */
    private var busy = false

    /**
     * Converts dp to pixels and truncates, so at density 1.5 dp(10) is 15 and dp(3) is 4; AppRow
     * uses it too.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Background threads post through here, and the block is dropped if the activity is already
     * finishing.
     */
    private fun ui(f: () -> Unit) = runOnUiThread { if (!isFinishing) f() }

    /**
     * A height below 48 gives a compact button: one line, text auto-sized from 9 to 14 sp and 4dp
     * vertical padding; otherwise 16 sp text and 10dp padding.
     */
    private fun btn(t: String, h: Int = 48, onClick: () -> Unit) = Button(this).apply {
        if (h < 48) {
            maxLines = 1
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 9, 14, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        text = t; isAllCaps = false; setTextColor(0xffffffff.toInt()); textSize = if (h < 48) 14f else 16f
        // minHeight = 0 clears the text view's own minimum height, so dp(h) is the only floor.
        isFocusable = true; minHeight = 0; minimumHeight = dp(h)
        setPadding(dp(12), dp(if (h < 48) 4 else 10), dp(12), dp(if (h >= 48) 10 else 4))
        background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0x55000000); setStroke(dp(1), 0x44ffffff) }
        // Focus redraws the background with a 3dp white stroke and a stronger fill, so the D-pad
        // position is visible; losing focus restores the plain look.
        setOnFocusChangeListener { v, f ->
            v.background = GradientDrawable().apply { cornerRadius = dp(18).toFloat()
                setColor(if (f) Palette.a(0x66) else 0x55000000); setStroke(dp(if (f) 3 else 1), if (f) 0xffffffff.toInt() else 0x44ffffff) } }
        setOnClickListener { onClick() }
    }

    /**
     * A null t is accepted, as for the description of cards that have none.
     */
    private fun text(t: String?, size: Float, color: Int = 0xffffffff.toInt(), bold: Boolean = false) =
        TextView(this).apply { text = t; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            // Side padding is 16dp on screens narrower than 900dp and 32dp otherwise; both sides
            // of the comparison are in pixels.
            setPadding(if (resources.displayMetrics.widthPixels < dp(900)) dp(16) else dp(32), dp(28),
                       if (resources.displayMetrics.widthPixels < dp(900)) dp(16) else dp(32), dp(20))
            layoutDirection = if (Lang.ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR }
        // fillViewport lets the column reach the full screen height, which the weighted app row
        // needs in order to take the remaining space.
        setContentView(ScrollView(this).apply { isFillViewport = true; background = CoverBackground(context)
            addView(col, ViewGroup.LayoutParams(-1, -2)) })
        render(null, null, first = true)   // show the layout right away, before the list arrives
    }

    override fun onResume() {
        super.onResume()
        // Status is only delivered between resume and pause, and each call is posted through ui.
        Gallery.listener = { st, msg -> ui { onInstallStatus(st, msg) } }
        // Replays the last recorded status, so a result that arrived while the screen was paused
        // still shows on return.
        Gallery.last?.let { (st, msg) -> onInstallStatus(st, msg) }
        load()
    }
    override fun onPause() { Gallery.listener = null; super.onPause() }

    /**
     * Skipped while busy, because a reload rebuilds the status line and cards in the middle of an
     * install.
     */
    private fun load() {
        if (busy) return
        thread {
            val list = Gallery.source()
            // A launcher check that throws becomes a Failed result named after the exception
            // class, so the card still renders.
            val lc = try { Gallery.launcherCheck(this) } catch (e: Exception) { Updater.Check.Failed(e.javaClass.simpleName) }
            ui { render(list, lc, first = false) }
        }
    }

    /**
     * Always rebuilds the whole screen; with first set, list and launcher are null and the status
     * reads "Loading...".
     */
    private fun render(list: List<Gallery.Entry>?, launcher: Updater.Check?, first: Boolean) {
        col.removeAllViews()
        col.addView(text(tr("More apps"), 26f, bold = true))
        col.addView(text(tr("Apps from Infinity TV"), 16f, 0xffB8C4E0.toInt()).apply { setPadding(0, dp(4), 0, dp(10)) })
        status = text(
            when {
                first -> tr("Loading...")
                list == null -> tr("Could not load the list. Check the connection.")
                else -> ""
            }, 17f).apply { setPadding(0, dp(4), 0, dp(10)) }
        col.addView(status)
        var firstFocus: View? = null
        val cards = ArrayList<View>()
        val verTexts = HashMap<TextView, Pair<String, String>>()   // each version line: full text and short text

        // Builds one cell and stores it in cards rather than adding it to the layout; the "icon"
        // and "desc" tags are what AppRow hides and shows.
        fun card(slug: String, name: String, icon: Drawable?, info: String, desc: String?, primary: Pair<String, () -> Unit>?,
                 repair: Pair<String, () -> Unit>? = null): View =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(10), dp(12), dp(10), dp(10))
                tag = "gallery:$slug"   // one tag per app
                contentDescription = name
                background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0x33000000); setStroke(dp(1), 0x33ffffff) }
                // Apps without an icon get a gradient tile carrying their first letter.
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; this.tag = "icon"
                    if (icon == null) {
                        // The letter tile is a top-left to bottom-right gradient with rounded
                        // corners behind a LetterDrawable of the name's first character.
                        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xff1F5FD6.toInt(), 0xff0B1B3F.toInt())).apply { cornerRadius = dp(12).toFloat() }
                        setImageDrawable(LetterDrawable(name.take(1)))
                    } else setImageDrawable(icon)
                }, LinearLayout.LayoutParams(dp(40), dp(40)))
                // The name stays on one line and shrinks from 16 down to 10 sp before it is cut
                // with an ellipsis.
                addView(text(name, 16f, bold = true).apply { gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(4), 0, 0)
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP) }, LinearLayout.LayoutParams(-1, -2))
                // Each version line also gets a short form ("Now:", "New:") that
                // the row switches to when the cells are narrow.
                val pre = trf("Installed version: %s", "")
                val post = trf("New version: %s", "")
                // Each info line gets a short form: a line starting with the translated "Installed
                // version" prefix becomes "Now:" plus the rest, a "New version" line becomes
                // "New:", and any other line keeps the same text in both forms.
                for (line in info.split("\n")) {
                    val short = when {
                        line.startsWith(pre) -> trf("Now: %s", line.removePrefix(pre))
                        line.startsWith(post) -> trf("New: %s", line.removePrefix(post))
                        else -> line
                    }
                    // verTexts maps this view to its full and short text, which AppRow picks
                    // between by cell width.
                    addView(text(line, 12f, 0xffB8C4E0.toInt()).apply { tag = "ver"; gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, 12, 1, TypedValue.COMPLEX_UNIT_SP); verTexts[this] = line to short },
                        LinearLayout.LayoutParams(-1, -2))
                }
                // Starts limited to three lines; AppRow hides it and then resets its line count
                // and visibility to fit the cell.
                addView(text(desc, 12f, 0xffD8E0F2.toInt()).apply { tag = "desc"; gravity = Gravity.CENTER; maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(4), 0, 0) },
                    LinearLayout.LayoutParams(-1, 0, 1f))   // fills what is left, so the buttons stay pinned to the bottom
                // Without a primary action the card has no button row, as for hidden apps and the
                // launcher when no update is offered.
                if (primary != null) {
                    addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL
                        isBaselineAligned = false
                        val button = btn(primary.first, 40, primary.second)
                        addView(button, LinearLayout.LayoutParams(0, -2, 1f))
                        // The first primary button gets the initial D-pad focus.
                        if (firstFocus == null) firstFocus = button
                        if (repair != null) {
                            // With a repair button both buttons share the width equally, so each
                            // gets 4dp padding to fit its label.
                            button.setPadding(dp(4), dp(4), dp(4), dp(4))
                            addView(btn(repair.first, 40, repair.second).apply {
                                this.tag = "repair:$slug"
                                setPadding(dp(4), dp(4), dp(4), dp(4))
                            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(4) })
                        }
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
                }
                // Cards are kept in creation order: launcher first, then the order of
                // Gallery.ALLOWED.
                cards.add(this)
            }

        val installed = Gallery.installedName(this, packageName)
        val installedLine = if (installed.isNotEmpty()) trf("Installed version: %s", installed.ltr()) else tr("Installed")
        // Any failure to load the icon gives null, and the card falls back to the letter tile.
        val appIcon = try { packageManager.getApplicationIcon(packageName) } catch (e: Exception) { null }
        // Counts apps that are not hidden; the launcher card is not counted.
        var shown = 0

        // The launcher itself comes first; its status comes from the Updater
        // check, not from the list.
        when (launcher) {
            is Updater.Check.Available -> card("launcher", tr("Infinity TV"), appIcon,
                installedLine + "\n" + launcher.info.let { if (it.version.isNotEmpty()) trf("New version: %s", it.version.ltr()) else tr("Update available") }, launcher.info.notes,
                tr("Update") to { startActivity(Intent(this, UpdateActivity::class.java)) })
            is Updater.Check.Latest -> card("launcher", tr("Infinity TV"), appIcon, installedLine + "\n" + tr("Up to date"), "", null)
            is Updater.Check.Failed -> card("launcher", tr("Infinity TV"), appIcon, installedLine + "\n" + tr("Update status unavailable"), "", null)
            // Before the check has run, the launcher card shows only its installed version and no
            // button.
            null -> card("launcher", tr("Infinity TV"), appIcon, installedLine, "", null)
        }

        for (app in Gallery.ALLOWED) {
            val installedCode = Gallery.installedOf(this, app.pkg)
            // The entry is matched by identity with the allowed app object, not by package name.
            val mine = list?.firstOrNull { it.app === app }
            val state = Gallery.stateOf(app, mine, installedCode)
            // Hidden apps still get a card, reading "Coming soon", with no button.
            if (state is Gallery.State.Hidden) {
                card(app.slug, tr(app.name), null, tr("Coming soon"), "", null); continue }
            shown++
            val mayIns = state is Gallery.State.Install
            // Install and Update carry their own entry; other states fall back to the list entry,
            // which may be null.
            val show = when (state) {
                is Gallery.State.Install -> state.e
                is Gallery.State.Update -> state.e
                else -> mine
            }
            val have = Gallery.installedName(this, app.pkg)
            // For Update with 1.0 installed and 1.1 published this gives two lines, "Installed
            // version: 1.0" and "New version: 1.1"; for an installed app, "Up to date" is added
            // only when the list code is positive and not above the installed code, so code 5 over
            // installed 5 qualifies but code 0 does not.
            val version = when (state) {
                is Gallery.State.Install -> if (state.e.version.isNotEmpty()) trf("Version: %s", state.e.version.ltr())
                                            else tr("Not installed")
                is Gallery.State.Update -> buildString {
                    if (have.isNotEmpty()) append(trf("Installed version: %s", have.ltr())).append("\n")
                    append(if (state.e.version.isNotEmpty()) trf("New version: %s", state.e.version.ltr()) else tr("Update available"))
                }
                else -> (if (have.isNotEmpty()) trf("Installed version: %s", have.ltr()) else tr("Installed")) +
                            if (mine != null && mine.code > 0 && mine.code <= installedCode) "\n" + tr("Up to date") else ""
            }
            // The tagline is used if it is not blank, otherwise the notes, otherwise an empty
            // string, which AppRow leaves hidden.
            val info = show?.tagline?.takeIf { it.isNotBlank() } ?: show?.notes ?: ""
            // Only installed apps have an icon; the others get the letter tile.
            val icon = if (installedCode >= 0) try { packageManager.getApplicationIcon(app.pkg) } catch (e: Exception) { null } else null
            // Install, then Update, then Open for anything else, which goes through
            // AppGuard.launch.
            val primary = when {
                mayIns -> tr("Install") to { install((state as Gallery.State.Install).e) }
                state is Gallery.State.Update -> tr("Update") to { install(state.e) }
                else -> tr("Open") to { AppGuard.launch(this, app.pkg, app.name) }
            }
            // The repair button appears only when Gallery.canRepair allows it, and it opens a
            // confirmation before reinstalling.
            card(app.slug, tr(app.name), icon, version, info, primary,
                if (Gallery.canRepair(mine, installedCode)) tr("Repair") to { confirmRepair(mine!!) } else null)
        }

        // The 120dp size and 8dp margins are only starting values; AppRow's measuring replaces
        // both from the available width.
        AppRow(this, verTexts).also { row ->
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER
            for (c in cards) row.addView(c, LinearLayout.LayoutParams(dp(120), dp(120)).apply {
                setMargins(dp(8), 0, dp(8), 0) })
            col.addView(row, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        // No app could be offered: say whether the list failed or was empty.
        if (shown == 0 && !first)
            // Shown only after a real load: a null list means the fetch failed, otherwise nothing
            // could be offered.
            status.text = if (list == null) tr("Could not load the list. Check the connection.") else tr("No Infinity apps are available to install yet.")
        // Move keyboard/D-pad focus onto the grid once the buttons exist.
        firstFocus?.requestFocus()
    }

    // Isolate a version as left-to-right so it reads correctly in right-to-left layouts.
    private fun String.ltr() = "\u2066$this\u2069"

    /**
     * Asks before reinstalling the same version; confirming runs install in repair mode.
     */
    private fun confirmRepair(e: Gallery.Entry) {
        if (busy) return
        AlertDialog.Builder(this)
            .setTitle(tr("Repair"))
            .setMessage(tr("Repair puts the same version back over the app. Your lists and settings are kept. Android will ask you to confirm. If it cannot, nothing is changed."))
            .setPositiveButton(tr("Repair")) { _, _ -> install(e, repair = true) }
            .setNegativeButton(tr("Cancel"), null)
            .show()
    }

    /**
     * On Android 8 and later, without permission to install packages, it only explains and offers
     * a settings shortcut; nothing is downloaded.
     */
    private fun install(e: Gallery.Entry, repair: Boolean = false) {
        if (busy) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            status.text = tr("Allow Infinity TV to install apps, then press Install again")
            // One permission button, however often Install is pressed.
            if (col.findViewWithTag<View>("perm") == null) col.addView(btn(tr("Open install permission")) {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }.apply { tag = "perm" },
                LinearLayout.LayoutParams(-2, -2))
            return
        }
        // busy is set before the thread starts, so repeated presses return at once.
        busy = true; status.text = tr("Downloading") + "..."
        thread {
            try {
                // Byte counts are divided as integers by 1048576, so 5,500,000 of 12,000,000 bytes
                // reads "5 MB of 11 MB".
                val f = Gallery.download(this, e) { n ->
                    ui { status.text = trf("Downloading: %s MB of %s MB", n / 1048576, e.size / 1048576) } }
                ui { status.text = tr("Checking the file...") }
                // A non-null result names the check the file failed.
                when (val bad = Gallery.verifyArchive(this, f, e, repair)) {
                    // On a passing check busy stays set, because the outcome arrives later through
                    // onInstallStatus.
                    null -> { ui { status.text = tr("Waiting for Android to confirm the install") }; Gallery.install(this, f, e) }
                    else -> { f.delete(); ui { busy = false; status.text = when (bad) {
                        "DOWNGRADE" -> tr("This is an older version than the installed one and was not installed")
                        "NOTSAME" -> tr("This file is not the same version as the installed app, so nothing was changed")
                        "SIGNER" -> tr("This app is not signed with the Infinity key and was not installed")
                        else -> trf("Install failed: %s", bad) } } }
                }
            } catch (ex: Exception) {
                // A message of "HASH" means the download did not match the published file; any
                // other message, or the class name, is shown as is.
                val m = ex.message ?: ex.javaClass.simpleName
                ui { busy = false; status.text = if (m == "HASH")
                    tr("The download did not match the published file") else trf("Download failed: %s", m) }
            }
        }
    }

    private fun onInstallStatus(st: Int, msg: String?) {
        when (st) {
            // Clearing Gallery.last stops this success from being replayed on the next resume.
            PackageInstaller.STATUS_SUCCESS -> { busy = false; Gallery.last = null; load() }   // reload so the card shows the new state
            // busy stays set while Android waits for the user's answer.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> status.text = tr("Waiting for Android to confirm the install")
            else -> { busy = false; status.text = trf("Install failed: %s", msg ?: st.toString()) }
        }
    }
}
