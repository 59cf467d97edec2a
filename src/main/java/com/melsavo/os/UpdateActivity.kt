/*
 * Runs the update screen: a check on a background thread stores any offered update in found, and a
 * later press of the install button downloads, verifies and hands the file to Updater.install. The
 * busy flag keeps a check and an install from overlapping, and it is only cleared once a result
 * reaches the UI thread. Install outcomes come back through Updater.listener while the screen is
 * resumed, and the last stored outcome is replayed on resume. All view changes go through ui so
 * that work finishing after the screen closes does not touch it.
 */
package com.melsavo.os

import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

// Shows the installed version, checks for an update and drives the download and install.
class UpdateActivity : ScaledActivity() {
    private lateinit var status: TextView
    private lateinit var checkBtn: Button
    private lateinit var installBtn: Button
    private lateinit var permBtn: Button
    /**
     * Set only from an Available check result and cleared at the start of every check; install
     * does nothing while it is null.
     */
    private var found: UpdateInfo? = null
    /**
     * Set while a check or install is running; it stays true through a pending install
     * confirmation until a final status arrives.
     */
    private var busy = false

    /**
     * Converts dp to pixels and truncates, so at density 1.5 dp(18) gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun btn(t: String, f: () -> Unit): Button = Button(this).apply {
        text = t; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
        isFocusable = true; minHeight = 0; minimumHeight = 0
        setPadding(dp(18), dp(10), dp(18), dp(10))
        background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat(); setColor(0x55000000); setStroke(dp(1), 0x44FFFFFF)
        }
        // Builds a new background on every focus change so the focused button shows a 3 dp white
        // border and an accent fill, while unfocused buttons go back to the 1 dp faint border.
        setOnFocusChangeListener { v, hf ->
            v.background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(if (hf) Palette.a(0x66) else 0x55000000)
                setStroke(dp(if (hf) 3 else 1), if (hf) 0xFFFFFFFF.toInt() else 0x44FFFFFF)
            }
        }
        setOnClickListener { f() }
    }

    // The update runs on other threads; the screen may already have gone.
    private fun ui(f: () -> Unit) { runOnUiThread { if (!isFinishing) f() } }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(56), dp(28), dp(56), dp(20))
            background = CoverBackground(context)
        }
        root.addView(TextView(this).apply {
            text = tr("Update"); textSize = 26f; setTextColor(0xFFFFFFFF.toInt())
            setTypeface(null, Typeface.BOLD)
        })
        root.addView(TextView(this).apply {
            text = trf("Installed version: %s", Updater.installedName(this@UpdateActivity))
            textSize = 16f; setTextColor(0xFFB8C4E0.toInt()); setPadding(0, dp(6), 0, dp(10))
        })
        status = TextView(this).apply {
            textSize = 17f; setTextColor(0xFFFFFFFF.toInt()); setPadding(0, dp(6), 0, dp(14))
        }
        root.addView(status)
        checkBtn = btn(tr("Check for update")) { check() }
        installBtn = btn(tr("Install update")) { install() }.apply { visibility = View.GONE }
        permBtn = btn(tr("Open install permission")) {
            // Opens the system page where the user allows installs from this app.
            startActivity(Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ))
        }.apply { visibility = View.GONE }
        for (button in listOf(checkBtn, installBtn, permBtn)) {
            root.addView(button, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) })
        }
        setContentView(ScrollView(this).apply { addView(root) })
        checkBtn.requestFocus()
    }

    // Install results arrive through Updater's listener while the screen is up;
    // a result that came earlier is kept in Updater.last.
    override fun onResume() {
        super.onResume()
        // The listener may be called off the main thread, so it goes through ui, which also drops
        // the result if the screen is finishing.
        Updater.listener = { st, msg -> ui { onInstallStatus(st, msg) } }
        // Replays directly because onResume already runs on the UI thread.
        Updater.last?.let { onInstallStatus(it.first, it.second) }
    }

    override fun onPause() {
        // Cleared so no callback reaches this screen while it is paused.
        Updater.listener = null
        super.onPause()
    }

    // Known failure codes get a readable message; any other is shown as it is.
    private fun reason(code: String): String = when (code) {
        "NO_CODE"  -> tr("The update list has no version number yet")
        "NO_ENTRY" -> tr("The update list has no launcher entry")
        else       -> code
    }

    private fun check() {
        if (busy) return
        busy = true; found = null
        installBtn.visibility = View.GONE
        permBtn.visibility = View.GONE
        // A fresh check discards any stored install result so an old outcome is not replayed on
        // the next resume.
        Updater.last = null
        status.text = tr("Checking...")
        thread {
            val c = Updater.check(this)
            ui {
                busy = false
                when (c) {
                    is Updater.Check.Latest -> status.text = tr("You have the latest version")
                    is Updater.Check.Failed -> status.text = trf("Could not check for updates: %s", reason(c.reason))
                    is Updater.Check.Available -> {
                        found = c.info
                        status.text = trf("Update available: %s", c.info.version) +
                            if (c.info.notes.isNotEmpty()) "\n" + c.info.notes else ""
                        installBtn.visibility = View.VISIBLE
                        installBtn.requestFocus()
                    }
                }
            }
        }
    }

    private fun install() {
        // The found check comes before the busy check, so with no offered update a press does
        // nothing even when idle.
        val info = found ?: return
        if (busy) return
        // From Android 8 the user must allow this app to install packages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()) {
            status.text = tr("Allow Infinity TV to install updates, then press Install update again")
            permBtn.visibility = View.VISIBLE
            permBtn.requestFocus()
            return
        }
        // Hides both buttons so a second install cannot start while this one runs.
        busy = true; installBtn.visibility = View.GONE; permBtn.visibility = View.GONE
        thread {
            try {
                val apk = Updater.download(this, info) { got ->
                    ui { status.text = trf("Downloading: %s MB of %s MB", got / 1048576, info.size / 1048576) }
                }
                ui { status.text = tr("Checking the file...") }
                // A null result means the archive passed, and any string is a failure code. The
                // file is deleted before the failure is reported.
                val bad = Updater.verifyArchive(this, apk, info)
                if (bad != null) {
                    apk.delete()
                    ui {
                        busy = false
                        status.text = when (bad) {
                            "SIGNER" -> tr("This update is signed with a different key and cannot replace the installed app")
                            else     -> trf("Install failed: %s", bad)
                        }
                    }
                    return@thread
                }
                ui { status.text = tr("Waiting for Android to confirm the install") }
                // busy stays true here; the screen learns the outcome only through
                // onInstallStatus.
                Updater.install(this, apk)
            } catch (e: Exception) {
                // Falls back to the exception's class name when there is no message, so the status
                // text is never blank.
                val why = e.message ?: e.javaClass.simpleName
                ui {
                    busy = false
                    // The message "HASH" is the one exception case given its own wording; every
                    // other message is shown as it is.
                    status.text = if (why == "HASH")
                        tr("The download did not match the published file")
                    else
                        trf("Download failed: %s", why)
                    // Shows the install button again so the same found update can be retried
                    // without a new check.
                    installBtn.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun onInstallStatus(st: Int, msg: String?) {
        when (st) {
            PackageInstaller.STATUS_SUCCESS -> { busy = false; status.text = tr("Update installed") }
            // Leaves busy set, because the system confirmation is still open and a final status is
            // yet to come.
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                status.text = tr("Waiting for Android to confirm the install")
            else -> {
                busy = false
                status.text = trf("Install failed: %s", msg ?: st.toString())
                // After a failure, retry is offered only while an update is still known; a failure
                // replayed after a new check has cleared found leaves the button hidden.
                installBtn.visibility = if (found != null) View.VISIBLE else View.GONE
            }
        }
    }
}
