package com.melsavo.os

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

/** PIN gate for launching a locked app. Also gates Settings pages behind the same PIN. */
object AppGuard {
    /** Test seam: a test maps pkg -> lockedness directly. Null (the default) means
     *  requiresPin falls through to the real AppLockStore logic. */
    @Volatile internal var lockedForTest: ((String) -> Boolean)? = null

    /** True when PIN is required to launch [pkg]. The parent PIN is OPTIONAL:
     *  the PIN only ENFORCES when one is set and Pro is active. No PIN => apps launch freely. */
    fun requiresPin(ctx: Context, pkg: String, proActive: Boolean = ProStore(ctx).has(ProFeature.AppLock)): Boolean {
        // A test override decides alone, bypassing the PIN, Pro and lock checks below.
        lockedForTest?.let { return it(pkg) }
        val s = AppLockStore(ctx)
        // All three must hold. With no parent PIN set, or Pro inactive, every app opens freely
        // even if it is marked locked.
        return s.hasPin && s.isLocked(pkg) && proActive
    }

    /** Remote-control gate: null if OK to open [pkg] with the given [pin]; else a reason. */
    fun checkRemote(ctx: Context, pkg: String, pin: String?, proActive: Boolean = ProStore(ctx).has(ProFeature.AppLock)): String? {
        if (requiresPin(ctx, pkg, proActive)) {
            val s = AppLockStore(ctx)
            // A missing or empty PIN is refused before check() is called.
            if (pin.isNullOrEmpty()) return "locked: PIN required"
            // During a wait the caller is refused without trying the PIN at all.
            if (s.waitMs() > 0) return "locked: too many tries, wait ${s.waitMs() / 1000} s"
            val pinValid = s.check(pin)
            // The wait is read again after a failure, so a try that starts the wait reports it at
            // once.
            if (!pinValid) return if (s.waitMs() > 0) "locked: too many tries, wait ${s.waitMs() / 1000} s" else "locked: wrong PIN"
        }
        return null
    }

    /** Does the actual launch (same path the UI uses). */
    fun startRemote(ctx: Context, pkg: String): String =
        if (AppRepository.launch(ctx, pkg, true)) "ok" else "could not open that app"

    /** Unlock-validate + launch — the single path for a REMOTE open.
     *  Returns "ok" or a reason. The local UI uses launch() below. */
    fun launchRemote(ctx: Context, pkg: String, pin: String?, proActive: Boolean = ProStore(ctx).has(ProFeature.AppLock)): String =
        checkRemote(ctx, pkg, pin, proActive) ?: startRemote(ctx, pkg)

    /** Open Settings. When the package behind [action] is locked, the PIN dialog is
     *  shown first and the page opens only after the PIN verifies; returns true then.
     *  Otherwise returns whether Settings could be opened. */
    fun settings(a: Activity, action: String = android.provider.Settings.ACTION_SETTINGS): Boolean {
        val pkg = AppRepository.settingsPackage(a, action)
        if (pkg != null && requiresPin(a, pkg)) {
            val s = AppLockStore(a)
            pin(a, "PIN for Settings") { p ->
                s.check(p).also { ok ->
                    if (ok) AppRepository.openSettings(a, action, true)
                    else Toast.makeText(a, if (s.waitMs() > 0) "Too many tries. Wait ${s.waitMs() / 1000} s" else "Wrong PIN", Toast.LENGTH_SHORT).show()
                }
            }
            // True means the dialog was shown. Settings opens later, only if the PIN verifies.
            return true
        }
        return AppRepository.openSettings(a, action, false)
    }

    fun launch(a: Activity, pkg: String, label: String = pkg) {
        val s = AppLockStore(a)
        // The key only gates APPS WHEN IT EXISTS. No parent PIN set => apps launch freely.
        val locked = s.hasPin && s.isLocked(pkg) && ProStore(a).has(ProFeature.AppLock)
        if (locked) {
            pin(a, "PIN for $label") { p ->
                if (s.check(p)) { open(a, pkg, label); true }
                else { Toast.makeText(a, if (s.waitMs() > 0) "Too many tries. Wait ${s.waitMs() / 1000} s" else "Wrong PIN", Toast.LENGTH_SHORT).show(); false }
            }
        } else open(a, pkg, label)
    }

    private fun open(a: Activity, pkg: String, label: String) {
        if (!AppRepository.launch(a, pkg, true)) Toast.makeText(a, trf("Could not open %s", label), Toast.LENGTH_SHORT).show()
    }

    /** Run `go` only if the shared PIN verifies. Rate-limited + optional. */
    fun pinThen(a: Activity, title: String, go: () -> Unit) {
        val s = AppLockStore(a)
        pin(a, title) { p ->
            if (s.check(p)) { go(); true }
            else { Toast.makeText(a, if (s.waitMs() > 0) "Too many tries. Wait ${s.waitMs() / 1000} s" else "Wrong PIN", Toast.LENGTH_SHORT).show(); false }
        }
    }

    fun pin(a: Activity, title: String, onPin: (String) -> Boolean) {
        // Converts dp to pixels. For example, 80 dp at density 2.0 gives 160 px.
        fun dp(dp: Int) = (dp * a.resources.displayMetrics.density).toInt()
        val entered = StringBuilder()
        val display = TextView(a).apply { textSize = 28f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); text = "—" }
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(16), dp(24), dp(8)); addView(display) }
        // The key handlers refer to the dialog before it is built. It is assigned before show(),
        // so no click can reach it first.
        lateinit var dlg: AlertDialog
        // Listed in row order for the 3-column grid, which puts ⌫ 0 OK on the bottom row.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK")
        val grid = GridLayout(a).apply { columnCount = 3 }
        for (k in keys) {
            val b = pinKey(a, k) {
                // OK dismisses only when onPin returns true, and clears the entry either way so a
                // retry starts empty. Backspace on an empty entry does nothing. Digits past 8 are
                // ignored.
                when (k) {
                    "⌫" -> if (entered.isNotEmpty()) entered.deleteCharAt(entered.length - 1)
                    "OK" -> { if (onPin(entered.toString())) dlg.dismiss(); entered.clear() }
                    else -> if (entered.length < 8) entered.append(k)
                }
                // Shows one dot per digit, never the digits themselves, and a dash when the entry
                // is empty.
                display.text = if (entered.isEmpty()) "—" else "●".repeat(entered.length)
            }
            grid.addView(b, GridLayout.LayoutParams().apply { width = dp(80); height = dp(60); setMargins(dp(4), dp(4), dp(4), dp(4)) })
        }
        root.addView(grid)
        // Cancel only closes the dialog; onPin is not called.
        dlg = AlertDialog.Builder(a).setTitle(title).setView(root).setNegativeButton("Cancel", null).create()
        PinPromptGate.shown(a, dlg)
        dlg.show()
    }

    private fun pinKey(a: Activity, label: String, click: () -> Unit) = Button(a).apply {
        // Focusable, so each key can be reached without touch.
        text = label; isAllCaps = false; textSize = 20f; isFocusable = true; setOnClickListener { click() }
    }
}
