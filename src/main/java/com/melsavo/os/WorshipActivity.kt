/*
 * Builds one code-made scrolling screen with three sections: a Qibla line computed from a manually
 * chosen or saved place, a tasbih counter, and a focusable list of after-prayer dhikr. The counter
 * state lives in the Tasbih field t. onCreate restores t from the "tasbih" preferences (keys "c"
 * and "t") before any view exists. Each button handler changes t, then calls save() and show() in
 * that order, so storage and the count label stay in step.
 */
package com.melsavo.os

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Worship screen:
 *   1. Qibla bearing + distance to the Kaaba from the chosen place (no compass
 *      sensor on a TV — the bearing is shown as degrees/cardinal);
 *   2. tasbih counter (target 33 by default, cycling 33/99/100);
 *   3. the "after prayer" dhikr list from Azkar, with its source labels.
 */
class WorshipActivity : ScaledActivity(), RemoteOpen {

    /**
     * Holds the count and target; restored in onCreate and written back by save() after every
     * change.
     */
    private val t = Tasbih()
    /**
     * Assigned in onCreate before the first show(); calling show() earlier would throw because the
     * property is lateinit.
     */
    private lateinit var count: TextView

    /**
     * Converts dp to whole pixels by truncation, e.g. 14 at density 2.0 gives 28, and 7 at density
     * 1.5 gives 10.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun tv(text: String, size: Float, color: Int = 0xFFFFFFFF.toInt()) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
    }

    private fun btn(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 13f
        isFocusable = true
        // Both minimums are cleared so the button's height comes only from its padding and text.
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(14), dp(7), dp(14), dp(7))
        background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(0x55000000)
            setStroke(dp(1), 0x44FFFFFF)
        }
        // Replaces the background on each focus change: focused gets a Palette.a(102) fill and a
        // 3dp white stroke, unfocused returns to the same look as the initial drawable above.
        onFocusChangeListener = View.OnFocusChangeListener { v, has ->
            v.background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(if (has) Palette.a(102) else 0x55000000)
                setStroke(dp(if (has) 3 else 1), if (has) 0xFFFFFFFF.toInt() else 0x44FFFFFF)
            }
        }
        setOnClickListener { onClick() }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // On first launch nothing is stored, so the count starts at 0 and the target at 33.
        val saved = getSharedPreferences("tasbih", MODE_PRIVATE)
        t.count = saved.getInt("c", 0)
        t.target = saved.getInt("t", 33)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(28), dp(48), dp(24))
            background = CoverBackground(context)
        }
        root.addView(tv(tr("Worship"), 28f))

        // 1. Qibla — bearing + distance from the manual or saved place
        val place = PlaceFinder.manual(this) ?: PlaceFinder.saved(this)
        // The bearing text is built only when the place has a latitude; otherwise the elvis falls
        // back to the prompt to set a city.
        val qiblaText = place?.lat?.let {
            val lat = place.lat!!
            val lon = place.lon!!
            val deg = Qibla.bearing(lat, lon)
            // "%.0f" rounds to whole numbers, e.g. a bearing of 58.6 shows as "59".
            trf("Qibla from %s: %s° %s from true north, %s km to the Kaaba.\n" +
                "A TV has no compass: face this bearing using a phone compass set to true north.",
                place.city, "%.0f".format(deg), Qibla.compass(deg),
                "%.0f".format(Qibla.distanceKm(lat, lon)))
        } ?: tr("Qibla: set your city in Connection first (a direction needs a place).")
        root.addView(tv(qiblaText, 17f, 0xFFFFC857.toInt()).apply { setPadding(0, dp(12), 0, dp(12)) })

        // 2. tasbih
        count = tv("", 40f).apply { gravity = Gravity.CENTER }
        root.addView(count)
        val row = LinearLayout(this).apply {
            addView(btn(tr("Count")) {
                // A true result from tap() marks a finished round, and the toast reports rounds()
                // after that tap.
                if (t.tap()) toast(trf("Round %d complete", t.rounds()))
                save(); show()
            })
            addView(btn(tr("Reset")) { t.reset(); save(); show() })
            // The starting label uses the target restored from preferences.
            addView(btn(trf("Target %d", t.target)) {
                // Cycles 33 → 99 → 100 → 33; any other stored target also goes back to 33.
                t.target = when (t.target) { 33 -> 99; 99 -> 100; else -> 33 }
                // This button is the row's third child; its label follows the new target.
                (getChildAt(2) as Button).text = trf("Target %d", t.target)
                save(); show()
            })
            addView(btn(tr("Prayer times")) { startActivity(Intent(this@WorshipActivity, PrayerActivity::class.java)) })
        }
        // -2 is WRAP_CONTENT for both width and height.
        root.addView(row, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })

        // 3. after-prayer dhikr
        root.addView(tv(tr("After prayer"), 20f).apply { setPadding(0, dp(20), 0, dp(6)) })
        // Each entry becomes its own focusable block, so D-pad focus can step through the list one
        // dhikr at a time.
        for (z in Azkar.afterPrayer) {
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true
                setPadding(dp(8), dp(6), dp(8), dp(6))
                // highlighted frame while focused, transparent otherwise
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                        cornerRadius = dp(12).toFloat()
                        setColor(0x332F80ED)
                        setStroke(dp(2), 0xFFFFFFFF.toInt())
                    })
                    // The empty state set matches every state, so it must come after the focused
                    // entry; StateListDrawable uses the first match.
                    addState(intArrayOf(), GradientDrawable().apply { setColor(0) })
                }
                addView(tv(z.arabic, 22f, 0xFFDCE6FF.toInt()).apply {
                    // RTL direction with start alignment keeps the Arabic line right-aligned.
                    textDirection = View.TEXT_DIRECTION_RTL
                    textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                })
                addView(tv("${z.latin}  x${z.times}  ·  ${z.source}", 14f, 0xFF90A4AE.toInt()))
            })
        }
        root.addView(tv(tr("Counts and the two longer Arabic lines are copied from the cited narrations. " +
            "Muslim 597 names the three phrases as acts (glorify, praise, magnify Allah); the short forms shown are the standard wording. " +
            "A reminder, not a ruling; ask a scholar for details."),
            12f, 0xFF90A4AE.toInt()).apply { setPadding(0, dp(12), 0, dp(8)) })

        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(0xFF050A1C.toInt())
            // -1 is MATCH_PARENT; with isFillViewport set, the root stretches at least to the
            // screen height.
            addView(root, ViewGroup.LayoutParams(-1, -1))
        })
        show()
        // Starts focus on the Count button; the safe call skips this if the row has no children.
        row.getChildAt(0)?.requestFocus()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    private fun save() {
        // apply() writes asynchronously; count and target go into one edit together.
        getSharedPreferences("tasbih", MODE_PRIVATE).edit()
            .putInt("c", t.count).putInt("t", t.target).apply()
    }
    private fun show() { count.text = trf("%d  (round %d, target %d)", t.count, t.rounds(), t.target) }
}
