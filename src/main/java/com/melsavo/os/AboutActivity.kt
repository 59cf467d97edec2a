/*
 * Reads the about text asset for the current language, splits it with AboutText.parse into a title
 * and blocks, and lays it out as one scrolling vertical column. Each body line becomes an e-mail
 * action, a WhatsApp action or plain text. Both actions open through a guard that checks for a
 * handling app and a PIN lock. A licenses action always ends the list, and the first action added
 * gets initial focus.
 */
package com.melsavo.os

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * About screen built from a bundled text asset. E-mail and WhatsApp lines become
 * focusable actions that open the contact, or copy it on long press; contact values
 * are kept left-to-right on an Arabic screen.
 */
class AboutActivity : ScaledActivity() {
    /**
     * Converts dp to pixels and truncates, so 16 at density 2.0 gives 32 and 3 at density 1.5
     * gives 4.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun tv(t: String, sz: Float, bold: Boolean = false, c: Int = Color.WHITE): TextView =
        TextView(this).apply {
            text = t
            textSize = sz
            setTextColor(c)
            if (bold) setTypeface(null, Typeface.BOLD)
            textDirection = if (Lang.ar) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
            gravity = Gravity.START
            setLineSpacing(0f, 1.15f)
        }

    /**
     * Any clipboard failure shows a toast instead of crashing.
     */
    private fun copy(v: String) {
        try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("contact", v))
            Toast.makeText(this, tr("Copied"), Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, tr("Could not copy"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The long-click listener returns true so a long press only copies and does not also fire the
     * click.
     */
    private fun action(label: String, copyText: String, go: () -> Unit): TextView =
        TextView(this).apply {
            text = label
            contentDescription = label
            textDirection = if (Lang.ar) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
            textSize = 16f
            setTextColor(Color.WHITE)
            isFocusable = true
            // On touch devices a tap clicks at once. Without a touchscreen, the row can take focus
            // for remote or D-pad use.
            isFocusableInTouchMode = !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
            isClickable = true
            setPadding(dp(16), dp(12), dp(16), dp(12))
            gravity = Gravity.CENTER_VERTICAL
            // The focused state is listed before the catch-all empty state so it matches first.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat(); setColor(0x552F80ED); setStroke(dp(3), Color.WHITE)
                })
                addState(intArrayOf(), GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat(); setColor(0x22FFFFFF)
                })
            }
            setOnClickListener { go() }
            setOnLongClickListener { copy(copyText); true }
        }

    /**
     * When TvActions.lockedHandler names a package, the launch waits behind AppGuard's PIN prompt
     * and is limited to that package.
     */
    private fun open(i: Intent) {
        try {
            if (i.resolveActivity(packageManager) == null) {
                Toast.makeText(this, tr("No app on this device can open this"), Toast.LENGTH_LONG).show()
                return
            }
            val locked = TvActions.lockedHandler(this, i)
            if (locked != null) AppGuard.pinThen(this, "PIN for ${TvActions.appLabel(this, locked)}") { startActivity(Intent(i).setPackage(locked)) }
            else startActivity(i)
        } catch (_: Exception) {
            Toast.makeText(this, tr("Could not open it"), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A missing or unreadable asset becomes an empty string, which parses to an empty title
        // and no blocks.
        val raw = try {
            assets.open(if (Lang.ar) "about.txt" else "about-en.txt").bufferedReader().use { it.readText() }
        } catch (_: Exception) { "" }
        val (title, blocks) = AboutText.parse(raw)
        val first = mutableListOf<View>()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = if (Lang.ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            setPadding(dp(56), dp(28), dp(56), dp(24))
            addView(tv(title, 30f, true))
        }
        blocks.forEach { block ->
            val hasContact = block.body.any { it.contains("@") || AboutText.whatsappDigits(it) != null }
            block.heading?.let { root.addView(tv(it, 20f, true, Palette.ACCENT).apply { setPadding(0, dp(18), 0, dp(4)) }) }
            block.body.forEach { line ->
                val mail = Regex("[\\w.+-]+@[\\w.-]+\\.[A-Za-z]{2,}").find(line)?.value
                // Only text after the first '+' is used. For example, "WhatsApp: +20 100 123 4567"
                // yields "201001234567".
                val digits = if (line.contains("+") && hasContact) AboutText.whatsappDigits(line.substringAfter("+")) else null
                when {
                    mail != null -> action(AboutText.ltr(line, mail), mail) {
                        open(Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:$mail")))
                    }.also { if (first.isEmpty()) first.add(it); root.addView(it, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) }) }
                    digits != null -> {
                        // The shown token runs from the '+' to the end of the line, so ltr keeps
                        // that whole number left-to-right.
                        val number = line.substring(line.indexOf('+'))
                        val phone = "+$digits"
                        action(AboutText.ltr(line, number), phone) {
                            open(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://wa.me/$digits")))
                        }.also { if (first.isEmpty()) first.add(it); root.addView(it, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) }) }
                    }
                    else -> root.addView(tv(line, 17f, c = 0xFFD5DEF2.toInt()).apply { setPadding(0, dp(2), 0, dp(2)) })
                }
            }
        }
        // Licenses is always added, with empty copy text, so the focus list has at least one
        // entry.
        root.addView(action(tr("Open-source licenses"), "") {
            startActivity(Intent(this, LicensesActivity::class.java))
        }.also { if (first.isEmpty()) first.add(it) }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(18) })
        val sv = ScrollView(this).apply { background = CoverBackground(context); addView(root) }
        setContentView(sv)
        // Focuses the first contact action, or licenses when there is none.
        first[0].requestFocus()
    }
}
