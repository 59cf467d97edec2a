/*
 * Builds a TV settings screen entirely in code, with a left column of categories and a right pane
 * listing the selected category's rows, each row having an optional value shown at its right edge.
 * `cats` holds each category with a lambda that rebuilds its rows, so labels re-read the stored
 * preferences every time showPage runs. Focusing a category previews its rows, and clicking one
 * moves focus into the pane. Choosing a row either opens another screen or cycles a stored
 * preference and redraws the page. onResume redraws the current page, and Back leaves the row pane
 * before it closes the screen.
 */
package com.melsavo.os

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog

/** Settings: a two-level list. Left side is a short list of categories,
 * right side shows that category's rows. Every row is one item you pick. */
class SettingsActivity : ScaledActivity() {

    /**
     * The value, when not null, is drawn in the accent color at the row's right edge; go runs when
     * the row is clicked.
     */
    private class Row(val label: String, val value: String? = null, val go: () -> Unit)
    /**
     * rows is a function rather than a list, so every call re-runs label helpers such as cardLabel
     * and reflects the current stored preferences.
     */
    private class Cat(val id: String, val label: String, val rows: () -> List<Row>)

    /**
     * Children are added in the same order as cats, so child index x is category x; showPage and
     * the Back handler both rely on this.
     */
    private lateinit var catBox: LinearLayout
    private lateinit var pageTitle: TextView
    private lateinit var pageBox: LinearLayout
    /**
     * Index into cats of the category on display; set by focus, click and showPage, and read by
     * refreshes and by Back.
     */
    private var current = 0

    /**
     * Lazy, so tr and the activity context are first used from onCreate; list order fixes the
     * order of the category column.
     */
    private val cats: List<Cat> by lazy { listOf(
        Cat("home", tr("Home and apps")) { listOf(
            Row(tr("Apps")) { startActivity(Intent(this, AppsActivity::class.java)) },
            Row(tr("Folders")) { startActivity(Intent(this, FoldersActivity::class.java)) },
            Row(tr("Channels (IPTV)")) { IptvRoute.launchWithPin(this) },
            Row(tr("Weather card"), cardLabel("weather")) { toggleCard("weather") },
            Row(tr("Prayer card"), cardLabel("prayer")) { toggleCard("prayer") },
            Row(tr("Matches card"), cardLabel("matches")) { toggleCard("matches") },
            Row(tr("Favourite teams and competitions")) {
                startActivity(Intent(this, MatchesPickerActivity::class.java)) },
            Row(tr("Inputs row"), cardLabel("inputs")) { toggleCard("inputs") },
            Row(tr("Temperature unit"), tempLabel()) { cycleTemp() },
            Row(tr("City for weather and prayer")) {
                startActivity(Intent(this, CityActivity::class.java)) },
        ) },
        Cat("themes", tr("Themes and colors")) { listOf(
            Row(tr("Studio themes"), ThemeStore(this).effective(this).name) {
                startActivity(Intent(this, StudioActivity::class.java)) },
            Row(tr("Performance mode"), perfLabel()) { cyclePerf() },
            Row(tr("Text size"), textLabel()) {
                // Without Pro only a toast appears; otherwise the next mode is stored and
                // recreate() rebuilds every view so the new scale applies everywhere.
                if (!TextScale.proCheck(this)) toast("Text size is a Pro feature.")
                else { TextScale.setMode(this, TextScale.next(TextScale.stored(this))); recreate() }
            },
            Row(tr("Interface font"), fontLabel()) {
                if (!FontPref.proCheck(this)) toast("Interface font is a Pro feature.")
                else { FontPref.setMode(this, FontPref.next(FontPref.stored(this))); recreate() }
            },
        ) },
        Cat("profiles", tr("Profiles and app lock")) { listOf(
            Row(tr("Profiles")) { startActivity(Intent(this, ProfilesActivity::class.java)) },
            Row(tr("App lock")) { startActivity(Intent(this, AppLockActivity::class.java)) },
        ) },
        Cat("time", tr("Time and language")) { listOf(
            Row(tr("Clock format"), clockLabel()) { cycleClock() },
            Row(tr("Prayer times and adhan")) { startActivity(Intent(this, PrayerActivity::class.java)) },
            Row(tr("Worship")) { startActivity(Intent(this, WorshipActivity::class.java)) },
            Row(tr("Language"), langLabel()) { pickLanguage() },
        ) },
        Cat("network", tr("Network and device")) { listOf(
            Row(tr("Wi-Fi and connection")) { startActivity(Intent(this, ConnectionActivity::class.java)) },
            Row(tr("Connect a phone")) { startActivity(Intent(this, PhoneWallpaperActivity::class.java)) },
            Row(tr("Cleaner")) { Secondary.open(this, "com.melsavo.cleaner", "Cleaner") },
            Row(tr("Clean now")) { Secondary.cleanNow(this) },
            Row(tr("System settings")) {
                // A false result from AppGuard.settings is reported with a toast and nothing else
                // happens.
                if (!AppGuard.settings(this)) toast("Settings unavailable") },
        ) },
        Cat("account", tr("Account and Pro")) { listOf(
            Row(tr("Account")) { startActivity(Intent(this, AccountActivity::class.java)) },
        ) },
        Cat("about", tr("Update and about")) { listOf(
            Row(tr("Check for update")) { startActivity(Intent(this, UpdateActivity::class.java)) },
            Row(tr("About and version")) { startActivity(Intent(this, AboutActivity::class.java)) },
        ) },
    ) }

    /**
     * Converts dp to pixels, truncating toward zero; at density 1.5, dp(14) gives 21.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** True when the screen is less than 400dp tall: the settings content
     *  is laid out more compactly. */
    private val short: Boolean
        get() = resources.configuration.screenHeightDp < 400

    /**
     * Translates its argument itself, so callers pass untranslated text.
     */
    private fun toast(t: String) = Toast.makeText(this, tr(t), Toast.LENGTH_SHORT).show()

    // ---------- rows ----------

    private fun cardLabel(k: String): String =
        tr(if (UiPrefs.cardShown(this, k)) "On" else "Off")
    /**
     * Flips the stored flag, then redraws with keepFocus, so the On or Off label updates and focus
     * lands on the page's first row.
     */
    private fun toggleCard(k: String) { UiPrefs.setCardShown(this, k, !UiPrefs.cardShown(this, k)); showPage(current, true) }

    private fun textLabel(): String {
        val name = when (TextScale.mode(this)) {
            "small" -> "Small"
            "large" -> "Large"
            "xl" -> "Extra large"
            else -> "Normal"
        }
        // Prefix added when the Pro check fails, e.g. "Pro  ·  Large".
        val lock = if (TextScale.proCheck(this)) "" else "Pro  ·  "
        return lock + tr(name)
    }

    private fun fontLabel(): String {
        val name = when (FontPref.mode(this)) {
            "serif" -> "Serif"
            "condensed" -> "Condensed"
            "medium" -> "Medium"
            "casual" -> "Casual"
            else -> "System"
        }
        val lock = if (FontPref.proCheck(this)) "" else "Pro  ·  "
        return lock + tr(name)
    }

    /**
     * Any stored value other than lite or normal is shown as Auto.
     */
    private fun perfLabel(): String = tr(when (UiPrefs.perfMode(this)) {
        "lite" -> "Light"
        "normal" -> "Normal"
        else -> "Auto"
    })

    /**
     * Cycles auto, lite, normal, auto; an unknown stored value restarts at auto.
     */
    private fun cyclePerf() {
        val next = when (UiPrefs.perfMode(this)) {
            "auto" -> "lite"
            "lite" -> "normal"
            else -> "auto"
        }
        UiPrefs.setPerfMode(this, next)
        showPage(current, true)
    }

    private fun tempLabel(): String = tr(when (UiPrefs.tempUnit(this)) {
        "c" -> "Celsius"
        "f" -> "Fahrenheit"
        else -> "Follow the TV language and region"
    })

    /**
     * Cycles auto, c, f, auto; an unknown value restarts at auto, matching tempLabel's fallback
     * text.
     */
    private fun cycleTemp() {
        val next = when (UiPrefs.tempUnit(this)) {
            "auto" -> "c"
            "c" -> "f"
            else -> "auto"
        }
        UiPrefs.setTempUnit(this, next)
        showPage(current, true)
    }

    private fun clockLabel(): String = tr(when (UiPrefs.clockMode(this)) {
        "12" -> "12 hour"
        "24" -> "24 hour"
        else -> "Follow the TV"
    })

    /**
     * Cycles system, 24, 12, system; any other stored value goes back to system.
     */
    private fun cycleClock() {
        val next = when (UiPrefs.clockMode(this)) {
            "system" -> "24"
            "24" -> "12"
            else -> "system"
        }
        UiPrefs.setClockMode(this, next)
        showPage(current, true)
    }

    /**
     * Language names are written in their own script and not passed through tr, so each stays
     * readable whatever language is active.
     */
    private fun langLabel(): String {
        return when (Lang.choice(this)) {
            "ar" -> "العربية"
            "en" -> "English"
            else -> tr("Follow the TV")
        }
    }

    private fun pickLanguage() {
        val codes = arrayOf("ar", "en", "system")
        val names = arrayOf<CharSequence>("العربية", "English", tr("Follow the TV"))
        // indexOf gives -1 for a choice not in codes; coerceAtLeast(0) then preselects the first
        // entry.
        val cur = codes.indexOf(Lang.choice(this)).coerceAtLeast(0)
        // Picking an entry dismisses the dialog before storing the code; the page is not redrawn
        // here.
        AlertDialog.Builder(this)
            .setTitle(tr("Language"))
            .setSingleChoiceItems(names, cur) { d, i -> d.dismiss(); Lang.set(this, codes[i]) }
            .show()
    }

    // ---------- page ----------

    private fun panel(c: Int, r: Int, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            // Radius is given in dp; a stroke color of 0 means no border is drawn.
            cornerRadius = dp(r).toFloat(); setColor(c)
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    /**
     * StateListDrawable uses the first matching state, so the focused state must come before the
     * empty catch-all. When active is set, the unfocused look gets a palette tint to mark the
     * selected category.
     */
    private fun focusBg(base: Int, active: Boolean): StateListDrawable =
        StateListDrawable().apply {
            // Focused: a translucent white surface with a wide white border.
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                cornerRadius = dp(14).toFloat(); setColor(0x55FFFFFF); setStroke(dp(3), 0xFFFFFFFF.toInt())
            })
            addState(intArrayOf(), GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(if (active) Palette.a(0x33) else base)
                setStroke(dp(1), if (active) Palette.a(0x99) else 0x33FFFFFF)
            })
        }

    /**
     * The textSize setter takes sp; passing null to setTypeface keeps the default family in bold.
     */
    private fun text(t: String, sz: Float, c: Int = Color.WHITE, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = t; textSize = sz; setTextColor(c)
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Short screens get tighter padding, e.g. 24dp at the sides instead of 44dp.
        val pad = dp(if (short) 24 else 44)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, dp(if (short) 10 else 24), pad, dp(if (short) 8 else 16))
            background = CoverBackground(context)
        }

        // Header: page title.
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(tr("Settings"), if (short) 20f else 26f, Color.WHITE, true))
        })

        // Height 0 with weight 1 makes the body fill all the height below the header.
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL

            // Left: categories, compact width.
            catBox = LinearLayout(this@SettingsActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(6), dp(6), dp(6), dp(6))
                background = panel(0x66000000, 18, 0x22FFFFFF)
            }
            // The category column has a fixed width of 190dp on short screens and 230dp otherwise.
            addView(ScrollView(this@SettingsActivity).apply {
                isVerticalScrollBarEnabled = false; addView(catBox)
            }, LinearLayout.LayoutParams(dp(if (short) 190 else 230), LinearLayout.LayoutParams.MATCH_PARENT))

            // Right: rows for the selected category.
            addView(View(this@SettingsActivity).apply { setBackgroundColor(0x22FFFFFF) },
                LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT).apply {
                    setMargins(dp(14), dp(4), dp(14), dp(4))
                })
            // Width 0 with weight 1 gives the row pane all the width left after the column and the
            // divider.
            addView(LinearLayout(this@SettingsActivity).apply {
                orientation = LinearLayout.VERTICAL
                pageTitle = text("", if (short) 15f else 18f, Color.WHITE, true).also {
                    it.setPadding(0, 0, 0, dp(6))
                }
                addView(pageTitle)
                pageBox = LinearLayout(this@SettingsActivity).apply { orientation = LinearLayout.VERTICAL }
                // Height 0 with weight 1 lets the row list fill the space below the page title and
                // scroll inside it.
                addView(ScrollView(this@SettingsActivity).apply {
                    isVerticalScrollBarEnabled = false; addView(pageBox)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })

        setContentView(root)

        // Back from the rows returns to the category list instead of exiting.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While anything inside pageBox holds focus, Back returns focus to the current
                // category row; otherwise the activity finishes.
                if (pageBox.findFocus() != null) catBox.getChildAt(current)?.requestFocus() else finish()
            }
        })

        cats.forEachIndexed { i, c ->
            val row = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; isFocusable = true; isClickable = true
                contentDescription = c.label; tag = "cat:" + c.id
                setPadding(dp(14), dp(if (short) 6 else 10), dp(14), dp(if (short) 6 else 10))
                background = focusBg(0x00000000, false)
                addView(text(c.label, if (short) 13f else 15f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                // Focusing a category previews its rows. Because focus is in catBox, hadFocus is
                // false in showPage and focus stays on the category.
                setOnFocusChangeListener { _, f -> if (f) { current = i; showPage(i, true) } }
                // keepFocus is false because focus is then moved by hand to the first row, if the
                // page has any rows.
                setOnClickListener { current = i; showPage(i, false); pageBox.getChildAt(0)?.requestFocus() }
            }
            catBox.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(4) })
        }
        // Fills the pane before anything has focus.
        showPage(0, false)
        // post defers the request until the view is attached; the resulting focus event calls
        // showPage(0, true) again.
        catBox.getChildAt(0).post { catBox.getChildAt(0).requestFocus() }
    }

    /**
     * Repaints every category background so only index i looks active, then rebuilds the whole
     * right pane from scratch.
     */
    private fun showPage(i: Int, keepFocus: Boolean) {
        current = i
        for (x in 0 until catBox.childCount)
            catBox.getChildAt(x).background = focusBg(0x00000000, x == i)
        // i must be a valid index into cats; callers take it from catBox positions or from
        // current.
        val c = cats[i]
        pageTitle.text = c.label
        // Checked before removeAllViews, because removing the rows takes any focus out of the
        // pane.
        val hadFocus = pageBox.findFocus() != null
        pageBox.removeAllViews()
        // Invokes the rows lambda again, so values such as On and Off are read fresh on each
        // redraw.
        for (r in c.rows()) {
            pageBox.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; isFocusable = true; isClickable = true
                contentDescription = r.label
                background = focusBg(0x44000000, false)
                setPadding(dp(16), dp(if (short) 8 else 12), dp(16), dp(if (short) 8 else 12))
                addView(text(r.label, if (short) 13f else 15f).apply { oneLine() },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The value text uses a fixed cyan accent color and is clamped to one line like
                // the label.
                if (r.value != null) addView(text(r.value, if (short) 12f else 14f, Palette.ACCENT).apply { oneLine() })
                setOnClickListener { r.go() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) })
        }
        // Focus goes back to the first row, not the row that was clicked, and only when the pane
        // held focus before the rebuild.
        if (keepFocus && hadFocus) pageBox.getChildAt(0)?.requestFocus()
    }

    override fun onResume() {
        // Runs after onCreate and on every return from a launched screen, so values changed there
        // appear; focus is not moved into the new rows.
        super.onResume(); showPage(current, false)
    }
}

/** Single line, ellipsized at the end. */
fun TextView.oneLine() {
    // END ellipsizing only takes effect once the line count is capped, so both are set.
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
}
