/*
 * Lets the user set a launcher PIN and choose which installed apps need it. Each onResume calls
 * render, which clears the root layout and draws exactly one state, checked in order: Pro not
 * active, no PIN saved, PIN not yet entered here, or the app grid. AppLockStore holds the PIN and
 * the locked package set, and every change re-runs render rather than patching views.
 */
package com.melsavo.os

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Pick which apps need the PIN and set the PIN. Editing the list needs the PIN first. */
class AppLockActivity : ScaledActivity() {
    /**
     * Set after a correct PIN or after a new PIN is saved; it lives only in this instance, so a
     * new activity instance asks for the PIN again.
     */
    private var unlocked = false
    private lateinit var root: LinearLayout
    /**
     * Converts dp to pixels with the screen density, truncating; at density 2.0, dp(14) gives 28.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun tv(t: String, sz: Float, bold: Boolean = false, c: Int = 0xFFFFFFFF.toInt()) =
        TextView(this).apply { text = t; textSize = sz; setTextColor(c); if (bold) setTypeface(null, Typeface.BOLD) }

    /**
     * The focused drawable is added before the empty-state one because StateListDrawable uses the
     * first matching state, and the empty set matches every state.
     */
    private fun tile(content: android.view.View, onClick: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0x552F80ED); setStroke(dp(3), Color.WHITE) })
            addState(intArrayOf(), GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0x22FFFFFF) })
        }
        addView(content); setOnClickListener { onClick() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(40), dp(24), dp(40), dp(16))
            background = CoverBackground(context) }
        setContentView(root)
    }

    /**
     * Rebuilding on each resume re-reads Pro status and PIN state, so coming back from
     * AccountActivity shows the state that now applies.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        root.removeAllViews()
        root.addView(tv(tr("App lock"), 26f, true))

        // Locked-behind-Pro gate. Everything below (set PIN / choose apps) is Pro.
        if (!ProStore(this).has(ProFeature.AppLock)) {
            root.addView(tv(tr("App lock is a Pro feature."), 20f).apply { setPadding(0, dp(24), 0, dp(8)) })
            root.addView(tv(tr("Link your Pro account in Account. Your PIN and chosen apps stay saved. While Pro is not active, locked apps open without a PIN."), 15f, c = 0xFFB8C4E0.toInt()))
            tile(tv(tr("Open Account"), 15f, true)) { startActivity(Intent(this, AccountActivity::class.java)) }
                .also { root.addView(it, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(20) }); it.requestFocus() }
            return
        }

        val store = AppLockStore(this)

        // Reached only with Pro active; without a stored hash a PIN must be created before the
        // edit gate appears.
        if (!store.hasPin) {
            root.addView(tv(tr("Choose a PIN (4 to 8 digits). It is asked when you open a locked app from this launcher."), 16f, c = 0xFFB8C4E0.toInt()).apply { setPadding(0, dp(16), 0, dp(12)) })
            tile(tv(tr("Set PIN"), 16f, true)) {
                // Holds the first entry across callback calls: a valid first entry is kept and
                // false returned, and only a matching second entry saves the PIN and returns true.
                var first: String? = null
                AppGuard.pin(this, tr("New PIN")) { p ->
                    if (first == null) {
                        if (p.length in 4..8) { first = p; Toast.makeText(this, tr("Enter it again"), Toast.LENGTH_SHORT).show() }
                        else Toast.makeText(this, tr("4 to 8 digits"), Toast.LENGTH_SHORT).show()
                        false
                    }
                    else if (first == p) { store.setPin(p); unlocked = true; render(); true }
                    else { first = null; Toast.makeText(this, tr("PINs did not match, start again"), Toast.LENGTH_SHORT).show(); false }
                }
            }.also { root.addView(it, LinearLayout.LayoutParams(-2, -2)); it.requestFocus() }
            return
        }

        if (!unlocked) {
            tile(tv(tr("Enter PIN to edit"), 16f, true)) {
                // On the fifth wrong try check starts the lockout, so waitMs is about 60000 and
                // the toast reads "Wait 60 s"; later tries show the seconds left.
                AppGuard.pin(this, "PIN") { p ->
                    if (store.check(p)) { unlocked = true; render(); true }
                    else { Toast.makeText(this, if (store.waitMs() > 0) "Too many tries. Wait ${store.waitMs() / 1000} s" else tr("Wrong PIN"), Toast.LENGTH_SHORT).show(); false }
                }
            }.also { root.addView(it, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(16) }); it.requestFocus() }
            return
        }

        root.addView(tv(tr("Select the apps that need the PIN.  ✔ = locked"), 15f, c = 0xFFB8C4E0.toInt()).apply { setPadding(0, dp(8), 0, dp(8)) })
        val grid = GridLayout(this).apply { columnCount = 5; useDefaultMargins = true }
        AppRepository.installed(this).forEach { app ->
            val locked = store.isLocked(app.pkg)
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                addView(ImageView(context).apply { setImageDrawable(app.icon) }, LinearLayout.LayoutParams(dp(52), dp(52)))
                addView(TextView(context).apply { text = (if (locked) "✔ " else "") + app.label; setTextColor(0xFFFFFFFF.toInt()); textSize = 12f; gravity = Gravity.CENTER; maxLines = 1; width = dp(130) })
            }
            // A tap flips the package in the stored set and redraws the screen, so the check mark
            // follows the saved state.
            grid.addView(tile(cell) { store.toggle(app.pkg); render() })
        }
        // Width -1 matches the parent, and zero height with weight 1 gives the scroll view the
        // space left under the heading.
        root.addView(android.widget.ScrollView(this).apply { addView(grid) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }
}
