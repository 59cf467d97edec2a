/*
 * Builds a TV home screen entirely in code and keeps it current. onCreate places the wallpaper, a
 * top bar, a side rail, a headline, info cards, an inputs row, a card row, a dock and an alerts
 * ticker in a FracLayout, sized as fractions of the screen. onResume re-reads preferences and
 * themes, refreshes weather, prayer, network and match data, and starts a one-second tick and an
 * alerts poll on the main-thread Handler. onPause stops both and bumps the matches request token
 * so late background results are dropped. Background work runs on plain threads and returns to the
 * UI through runOnUiThread, and wireFocus relinks D-pad neighbours after each row rebuild.
 */
package com.melsavo.os

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The home activity; every view it shows is created in code and handed to setContentView as one
 * FrameLayout tree, with no layout resource.
 */
class HomeActivity : ScaledActivity(), RemoteOpen {
    // Request token for the matches card: only the latest request may paint it.
    @Volatile private var matchesReq = 0
    /**
     * Set when the fixtures source reports a change (see onResume). It lets refreshMatches
     * schedule one delayed retry if the next result is still Unavailable. It is cleared by any
     * other result and on pause.
     */
    @Volatile private var editRetry = false
    /**
     * Posted on the tick handler 2.4 s after an edit whose fixtures were not ready yet. It is
     * removed before each re-post and in onPause, so at most one is pending.
     */
    private val matchesRetry = Runnable { refreshMatches() }
    /**
     * Built lazily on first use. GlassLiteCheck reads the Lite setting each time it is called, so
     * a change to it is seen.
     */
    private val glass by lazy { Glass(resources.displayMetrics.density, GlassLiteCheck(this)) }
    /**
     * Holds the wallpaper background, the scrim and the FracLayout. applyWallpaper swaps its
     * background, and a change in its size makes glass.rebuild run.
     */
    private lateinit var rootView: FrameLayout
    /**
     * Its 12- and 24-hour patterns set here are replaced on every resume from the clock-mode
     * preference.
     */
    private lateinit var clockView: ClockText
    /**
     * The view to focus first; ensureFocus prefers it while it is shown, focusable and has a
     * non-zero size.
     */
    private var startView: View? = null
    private var createdAt = 0L
    /**
     * Top navigation strip; its children are the pills added through navTab, and wireFocus links
     * the top of the rail to its first child.
     */
    private lateinit var navRow: LinearLayout
    /**
     * Positioned by applyCards, not only by its initial rect, so hiding the prayer card moves it
     * up.
     */
    private lateinit var matchesCard: MatchesView
    private lateinit var prayerCard: PrayerStrip
    /**
     * Gate for alertsRun: stopAlerts clears it so a run already queued returns without posting
     * itself again.
     */
    private var alertsOn = false
    /**
     * Rebuilt by fillInputsRow on each resume; it may be GONE, which leaves it with no focusable
     * children.
     */
    private lateinit var inputsRow: LinearLayout
    /**
     * Side rail column; its first and last items link up to the nav row and down to the dock.
     */
    private lateinit var railCol: LinearLayout
    /**
     * The centred row of feature and role cards, built once in onCreate; changing a card calls
     * recreate to rebuild it.
     */
    private lateinit var featRow: LinearLayout
    /**
     * Its text is written by applyWeather; a tap opens the city picker or refreshes the weather.
     */
    private lateinit var weatherCard: TextView
    /**
     * Rebuilt by fillDock whenever a shortcut is added or removed.
     */
    private lateinit var dockRow: LinearLayout
    /**
     * Recreated on every fillDock; dialogs request focus on it after a dock edit because the
     * previously focused dock view no longer exists.
     */
    private var hdmiDock: View? = null
    /**
     * Headline lines that applyHeroText may replace with a remote theme's title and subtitle.
     */
    private var heroA: TextView? = null
    private var heroB: TextView? = null
    /**
     * The Internet pill; refreshNet rewrites its icon (child 0) and its label (child 1), relying
     * on the child order navPill creates.
     */
    private var netTab: LinearLayout? = null
    /**
     * Epoch milliseconds of the next prayer, or 0 when none is known; tickPrayer does nothing
     * while it is 0.
     */
    private var prayerAt = 0L
    /**
     * Wall-clock time of the last account sync started; the initial 0 lets the first signed-in
     * resume sync at once.
     */
    private var lastProSync = 0L
    /**
     * Shows the shared feed's active alerts; syncTicker pushes them into it on start and on every
     * tick.
     */
    private lateinit var ticker: TickerView
    /**
     * elapsedRealtime of the last poll started; 0 means none yet and bypasses the 20 s throttle.
     */
    private var lastAlertPoll = 0L

    // Fetch alerts in the background, at most every 20 seconds.
    private val alertsBusy = AtomicBoolean(false)
    /**
     * Two gates keep fetches apart: a time window on the monotonic clock, and an atomic flag so a
     * fetch still running blocks the next one.
     */
    private fun pollAlerts() {
        val now = SystemClock.elapsedRealtime()
        // A poll 12 s after one at time 0 returns here; one at exactly 20 s passes, since 20 000
        // is not below 20 000.
        if (lastAlertPoll != 0L && now - lastAlertPoll < 20_000L) { return }
        // compareAndSet claims the flag atomically, so a slow fetch still blocks new ones even
        // after the 20 s window has passed.
        if (!alertsBusy.compareAndSet(false, true)) { return }
        // Stamped only after the flag is won, so a call that loses the race does not push back the
        // next window.
        lastAlertPoll = now
        Thread {
            try {
                // Only an Ok verdict reaches the shared feed; other verdicts and exceptions leave
                // the current alerts untouched.
                val verdict = ProStore(applicationContext).fetchMessages()
                if (verdict is AlertsVerdict.Ok) { AlertsFeed.shared.accept(verdict) }
            } catch (_: Exception) {
            } finally {
                // Released in finally so a fetch that throws cannot leave polling blocked for
                // good.
                alertsBusy.set(false)
            }
        }.start()
    }
    /**
     * Re-posts itself every ALERT_POLL_MS while alertsOn holds; pollAlerts' own 20 s throttle
     * applies on top of this period.
     */
    private val alertsRun = object : Runnable {
        override fun run() {
            // A run already queued when stopAlerts cleared the flag stops here and does not
            // re-post, ending the chain.
            if (!alertsOn) { return }
            pollAlerts()
            tick.postDelayed(this, ALERT_POLL_MS)
        }
    }
    /**
     * removeCallbacks before post keeps a single alertsRun chain however often onResume runs;
     * syncTicker paints the current alerts before the first poll finishes.
     */
    private fun startAlerts() { alertsOn = true; syncTicker(); tick.removeCallbacks(alertsRun); tick.post(alertsRun) }
    private fun stopAlerts() { alertsOn = false; tick.removeCallbacks(alertsRun) }
    /**
     * The isInitialized check lets this be called before onCreate has assigned the ticker.
     */
    private fun syncTicker() { if (this::ticker.isInitialized) ticker.sync(AlertsFeed.shared.active()) }

    /**
     * Converts dp to pixels and truncates toward zero: at density 1.5, 3.dp() is 4.5 truncated to
     * 4.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    /**
     * Bundled photo for the default theme, using a drawable named theme_peaks when the package has
     * one and home_scenic otherwise.
     */
    private fun defaultBg(): Drawable {
        // Large photo decodes can blow the heap on embedded TVs; fall back to the
        // gradient instead of crashing (Throwable also catches OutOfMemoryError).
        // Lite mode skips the decode entirely.
        if (!UiPrefs.lite(this)) try {
            val opt = BitmapFactory.Options().apply {
                // RGB_565 stores two bytes per pixel instead of four, halving the decoded size.
                inPreferredConfig = Bitmap.Config.RGB_565
                // On screens under 1400 px wide, an inSampleSize of 2 halves each side, so a
                // 1920×1080 picture decodes to 960×540, a quarter of the pixels.
                if (resources.displayMetrics.widthPixels < 1400) inSampleSize = 2
            }
            // getIdentifier returns 0 when no drawable of that name exists, which selects the
            // fallback resource.
            val id = resources.getIdentifier("theme_peaks", "drawable", packageName)
            val bmp = BitmapFactory.decodeResource(resources, if (id != 0) id else R.drawable.home_scenic, opt)
            // A null decode falls through to the gradient below, like a thrown error does.
            if (bmp != null) return BitmapDrawable(resources, bmp)
        } catch (_: Throwable) {}
        return gradientBg()
    }
    /**
     * Two stacked gradients: a diagonal base, and a horizontal band that is transparent at both
     * ends.
     */
    private fun gradientBg(): LayerDrawable = LayerDrawable(arrayOf(
        GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFF050A1C.toInt(), 0xFF0A1633.toInt(), 0xFF150C2E.toInt())),
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0, 0x331E5BFF, 0x33009AF8, 0))))
    /**
     * Fills for glass panels behind the nav strip and the dock; the top byte of each colour is its
     * alpha.
     */
    private val TINT_STRIP = 0x66050A1C
    private val TINT_SIDE = 0x4D050A1C
    private val TINT_DOCK = 0x55050A1C

    private val BLUE = 0xFF2F80ED.toInt()
    // Card slot that holds the fixed gallery launcher instead of a user app.
    private val GALLERY_SLOT = 1

    // Translucent button: accent fill and white ring when focused, plain fill otherwise.
    private fun focusBg(base: Int, r: Int = 20, stroke: Int = 0): StateListDrawable = StateListDrawable().apply {
        // Focused state: a base of 0 gives a flat translucent white; otherwise OR-ing 0x33FFFFFF
        // raises alpha and every channel to at least 0x33, so a base alpha of 0x44 becomes 0x77.
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
            cornerRadius = r.dp().toFloat(); setColor(if (base == 0) 0x55FFFFFF else (0x33FFFFFF or base)); setStroke(4.dp(), 0xFFFFFFFF.toInt()) })
        // The empty state set matches any state, and a StateListDrawable uses the first match, so
        // the focused state must be added first or it would never show.
        addState(intArrayOf(), GradientDrawable().apply {
            // The thin resting outline is drawn only when a stroke colour is given.
            cornerRadius = r.dp().toFloat(); setColor(base); if (stroke != 0) setStroke(1.dp(), stroke) })
    }

    /**
     * Makes any view D-pad selectable and clickable and returns it for chaining.
     */
    private fun View.focusable(onClick: () -> Unit): View {
        isFocusable = true; isClickable = true
        setOnClickListener { onClick() }
        setOnFocusChangeListener { v, f ->
            if (UiPrefs.lite(this@HomeActivity)) return@setOnFocusChangeListener
            // The 7 % scale-up runs on every focus change, and Lite mode is read each time, so
            // turning it on stops the animation without rebuilding views.
            v.animate().scaleX(if (f) 1.07f else 1f).scaleY(if (f) 1.07f else 1f).setDuration(120).start()
        }
        return this
    }

    private fun panel(c: Int, r: Int) = GradientDrawable().apply { cornerRadius = r.dp().toFloat(); setColor(c) }

    /**
     * FitText starts at sp and its maxSp and minSp are set to sp and 7.
     */
    private fun fitTxt(t: String, sp: Float, color: Int = 0xFFFFFFFF.toInt(), bold: Boolean = false, shadow: Boolean = false) =
        FitText(this).apply { text = t; textSize = sp; maxSp = sp; minSp = 7f; setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD); if (shadow) setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt()) }

    /**
     * A plain TextView with the same styling, for places that use the platform autosize helpers
     * instead.
     */
    private fun txt(t: String, sp: Float, color: Int = 0xFFFFFFFF.toInt(), bold: Boolean = false, shadow: Boolean = false) =
        TextView(this).apply { text = t; textSize = sp; setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD); if (shadow) setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt()) }

    // Size classes from the current configuration.
    private val short: Boolean get() = resources.configuration.screenHeightDp < 400
    /**
     * The thresholds overlap: a screen 800 dp wide is neither narrow nor ref, one 950 dp wide is
     * ref, one 700 dp wide is narrow; all are re-read on each access.
     */
    private val ref: Boolean get() = resources.configuration.screenWidthDp >= 900
    private val narrow: Boolean get() = resources.configuration.screenWidthDp < 760
    // Item chrome follows the app language.
    private val itemDir: Int
        get() = if (Lang.ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

    // Labels shrink to fit instead of being cut.
    private fun TextView.auto(min: Int, max: Int) = apply {
        maxLines = 1
        // Autosize steps by 1 sp between min and max.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, min, max, 1, TypedValue.COMPLEX_UNIT_SP) }
    /**
     * Like auto but allows two lines, for captions that carry a second line or may wrap.
     */
    private fun TextView.auto2(min: Int, max: Int) = apply {
        maxLines = 2
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, min, max, 1, TypedValue.COMPLEX_UNIT_SP) }

    // Top navigation pill: icon + label.
    private fun navPill(label: String, icon: String, active: Boolean, go: () -> Unit): View =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(4.dp(), 2.dp(), 4.dp(), 2.dp())
            contentDescription = label
            layoutDirection = itemDir
            // The active pill gets a tinted fill and a solid ring; inactive pills are transparent
            // until focused.
            background = focusBg(if (active) Palette.a(0x44) else 0, 20,
                if (active) Palette.a(0xFF) else 0)
            // Icon size steps 12, 14 or 16 dp, with narrow taking precedence over short.
            addView(IconView(context, icon),
                LinearLayout.LayoutParams(
                    (if (narrow) 12 else if (short) 14 else 16).dp(), (if (narrow) 12 else if (short) 14 else 16).dp()))
            // The label takes all width left after the icon and is bold only on the active pill.
            addView(fitTxt(label, 11f, if (active) 0xFFFFFFFF.toInt() else 0xFFD5DCE8.toInt(), active).apply {
                setPaddingRelative((if (narrow) 2 else 4).dp(), 0, 0, 0)
                gravity = Gravity.CENTER_VERTICAL },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            focusable(go)
        }

    // Side rail item: glyph + small caption (optional second line).
    private fun railItem(label: String, icon: String, ready: Boolean, sub: String? = null, go: () -> Unit): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(2.dp(), 2.dp(), 2.dp(), 2.dp())
            // Items that are not ready are drawn at half opacity but stay focusable.
            contentDescription = label; alpha = if (ready) 1f else 0.5f
            layoutDirection = itemDir
            background = focusBg(0, 14)
            addView(IconView(context, icon),
                LinearLayout.LayoutParams((if (short) 18 else 24).dp(), (if (short) 18 else 24).dp()))
            // With a sub caption the text becomes two lines and auto2 allows both to fit;
            // otherwise a single autosized line.
            addView(txt(if (sub != null) "$label\n$sub" else label, 12f, 0xFFE3E9F2.toInt(), shadow = true).apply {
                gravity = Gravity.CENTER; setPadding(0, 1.dp(), 0, 0)
                if (sub != null) auto2(7, 12) else auto(7, 12)
            },
                LinearLayout.LayoutParams(-1, -2))
            // A press on an item that is not ready only toasts its label.
            focusable { if (ready) go() else toast(label) }
        }

    // Glass card background: translucent body with a glossy sheen, white rim when focused.
    private fun cardBg(view: View, tint: Int, a: Int = 0x99, r: Int = 18): Drawable {
        // Each layer pairs a glass panel coloured with the tint's RGB and the given alpha, with a
        // diagonal sheen of the same radius; a tint of 0xFF1F5FD6 with alpha 0x99 gives
        // 0x991F5FD6.
        fun layer(alpha: Int): Drawable =
            LayerDrawable(arrayOf(glass.Panel(view, r, (alpha shl 24) or (tint and 0xFFFFFF), 0x55FFFFFF),
                GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0x38FFFFFF, 0x00FFFFFF, 0x22FFFFFF)).apply { cornerRadius = r.dp().toFloat() }))
        return StateListDrawable().apply {
            // Focused cards use alpha 0xCC, more opaque than the resting alpha passed in.
            val focused = layer(0xCC)
            // Transparent fill with a white stroke, stacked on the focused layer to draw the rim.
            val rim = GradientDrawable().apply { cornerRadius = r.dp().toFloat(); setColor(0); setStroke(3.dp(), 0xFFFFFFFF.toInt()) }
            addState(intArrayOf(android.R.attr.state_focused), LayerDrawable(arrayOf(focused, rim)))
            addState(intArrayOf(), layer(a)) }
    }

    // Feature card: artwork when one exists for it, else a glass card with glyph and label.
    private fun featureCard(label: String, icon: String, tint: Int, ready: Boolean, art: Int = 0, go: () -> Unit): View {
        // When CardPics returns a picture, the card is a bare frame with that picture as
        // background, with no glyph or label views; its contentDescription still names it.
        val pic = CardPics.background(this, art)
        if (pic != null) return FrameLayout(this).apply {
            contentDescription = label; alpha = if (ready) 1f else 0.55f; background = pic
            focusable { if (ready) go() else toast(label) }
        }
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPaddingRelative(12.dp(), 2.dp(), 10.dp(), 2.dp())
            contentDescription = label; alpha = if (ready) 1f else 0.55f
            layoutDirection = itemDir
            background = cardBg(this, tint)
            // The compact stacked layout is used only when the screen is both short and under 700
            // dp wide.
            if (short && resources.configuration.screenWidthDp < 700) {
                // Small screens: glyph above label.
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPaddingRelative(3.dp(), 3.dp(), 3.dp(), 3.dp())
                addView(IconView(context, icon), LinearLayout.LayoutParams(20.dp(), 20.dp()))
                addView(txt(label, 13f, 0xFFFFFFFF.toInt(), bold = true, shadow = true).apply {
                    gravity = Gravity.CENTER; isSingleLine = true
                    // Zero height with weight 1 lets the label fill whatever the 20 dp glyph
                    // leaves.
                    auto(9, 14) }, LinearLayout.LayoutParams(-1, 0, 1f))
            } else {
                addView(IconView(context, icon), LinearLayout.LayoutParams(26.dp(), 26.dp()))
                addView(txt(label, 15f, 0xFFFFFFFF.toInt(), bold = true, shadow = true).apply {
                    setPaddingRelative(8.dp(), 0, 0, 0); gravity = Gravity.CENTER_VERTICAL
                    // The label fills the width after the glyph and may wrap to two lines.
                    auto2(10, 17) }, LinearLayout.LayoutParams(0, -1, 1f))
            }
            focusable { if (ready) go() else toast(label) }
        }
    }

    // Glass dock item: rounded translucent panel + glyph.
    private fun dockItem(label: String, icon: String, ready: Boolean, go: () -> Unit): View =
        FrameLayout(this).apply {
            contentDescription = label; alpha = if (ready) 1f else 0.5f
            // The resting state is a glass panel; the focused state replaces it with a flat white
            // fill and ring rather than layering over it.
            val shape = glass.Panel(this, 40, TINT_DOCK)
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    GradientDrawable().apply { cornerRadius = 40.dp().toFloat()
                        setColor(0x55FFFFFF); setStroke(3.dp(), 0xFFFFFFFF.toInt()) })
                addState(intArrayOf(), shape) }
            // The glyph is centred at a fixed size whatever the cell size.
            addView(IconView(context, icon), FrameLayout.LayoutParams((if (short) 18 else 22).dp(), (if (short) 18 else 22).dp(),
                Gravity.CENTER))
            focusable { if (ready) go() else toast(label) }
        }

    // Installed-app dock item: real icon on a circular glass button.
    private fun dockApp(e: AppEntry): View = FrameLayout(this).apply {
            // The frame carries the app label for accessibility.
            contentDescription = e.label
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x55FFFFFF)
                        setStroke(3.dp(), 0xFFFFFFFF.toInt()) })
                addState(intArrayOf(), GradientDrawable().apply { shape = GradientDrawable.OVAL
                    setColor(0x33FFFFFF); setStroke(1.dp(), 0x55FFFFFF) }) }
            val pic = ImageView(context).apply {
                setImageDrawable(e.icon); scaleType = ImageView.ScaleType.FIT_CENTER
                // The icon is hidden from accessibility so the label is not read twice.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setPadding(5.dp(), 5.dp(), 5.dp(), 5.dp()) }
            addView(pic, FrameLayout.LayoutParams(-1, -1))
            // Launching goes through AppGuard with the package and label instead of a direct
            // intent.
            focusable { AppGuard.launch(this@HomeActivity, e.pkg, e.label) } }

    // Glass dock pill: translucent + icon + label.
    private fun dockPill(label: String, icon: String, go: () -> Unit): View = LinearLayout(this).apply pill@{
            gravity = Gravity.CENTER
            setPaddingRelative(10.dp(), 0, 12.dp(), 0)
            contentDescription = label
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    GradientDrawable().apply { cornerRadius = 40.dp().toFloat()
                        setColor(0x55FFFFFF); setStroke(3.dp(), 0xFFFFFFFF.toInt()) })
                addState(intArrayOf(), glass.Panel(this@pill, 40, TINT_DOCK)) }
            addView(IconView(context, icon), LinearLayout.LayoutParams((if (short) 18 else 22).dp(), (if (short) 18 else 22).dp()))
            addView(txt(label, 13f, 0xFFFFFFFF.toInt(), bold = true, shadow = true).apply {
                setPaddingRelative(6.dp(), 0, 0, 0); isSingleLine = true
                auto(10, 14) },
                LinearLayout.LayoutParams(-2, -2))
            focusable(go) }

    // Info card (weather): artwork with a dark scrim, or a plain dark panel, plus a stroke.
    private fun infoBg(art: Int): Drawable {
        // Called once per state so the focused and resting drawables each get their own layers.
        fun layers(focused: Boolean): Drawable {
            val parts = mutableListOf<Drawable>()
            // With artwork, a dark left-to-right scrim keeps the text readable; without it, an
            // opaque dark panel is used.
            val pic = CardArt.drawable(this, art, 14)
            if (pic != null) {
                parts += pic
                parts += GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0x77000000, 0x33000000, 0x77000000)).apply { cornerRadius = 14.dp().toFloat() }
            } else {
                parts += GradientDrawable().apply { cornerRadius = 14.dp().toFloat(); setColor(0xAA10203A.toInt()) }
            }
            // The stroke layer is last so it draws above the art: 3 dp white when focused, 1 dp
            // translucent at rest.
            parts += GradientDrawable().apply { cornerRadius = 14.dp().toFloat(); setColor(0)
                if (focused) setStroke(3.dp(), 0xFFFFFFFF.toInt()) else setStroke(1.dp(), 0x55FFFFFF) }
            return LayerDrawable(parts.toTypedArray())
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), layers(true))
            addState(intArrayOf(), layers(false)) }
    }

    // Recompute the side card stack from prefs. A card's position is the sum of the
    // visible heights above it, so hiding one slides the others up.
    private fun applyCards() {
        // Returns without change until weatherCard is inside a FracLayout.
        val host = weatherCard.parent as? FracLayout ?: return
        weatherCard.visibility = if (UiPrefs.cardShown(this, "weather")) View.VISIBLE else View.GONE
        // Stacking starts at 19 % of the screen height, below the top bar.
        var cursor = 0.190f
        // Prayer is stacked above matches; each card's top is the running cursor.
        for ((v, h, minH, key) in listOf(
                Quad(prayerCard, 0.135f, 44, "prayer"),
                Quad(matchesCard, 0.145f, 52, "matches"))) {
            // Hidden cards are skipped without advancing the cursor, which closes the gap they
            // leave.
            if (!UiPrefs.cardShown(this, key)) { v.visibility = View.GONE; continue }
            val fs = resources.configuration.fontScale
            // Height and gap grow with the font scale through HomeDensity; with prayer shown at
            // height h and gap g, matches starts at 0.190 + h + g, and at 0.190 if prayer is
            // hidden.
            val hh = HomeDensity.cardHeight(h, fs)
            v.visibility = View.VISIBLE
            v.layoutParams = lp(
                0.020f + HomeDensity.cardLeft(fs), cursor, 0.977f, cursor + hh,
                (minH * HomeDensity.grow(fs)).toInt())
            cursor += hh + HomeDensity.gap(fs)
        }
        // New layout params take effect on the next layout pass, which this requests.
        host.requestLayout()
    }

    // HDMI stays one central entry in the launcher dock.
    private fun syncHdmiDock() { hdmiDock?.visibility = View.VISIBLE }

    /**
     * wireFocus waits until dockRow exists, because onCreate calls this before building the dock.
     */
    private fun refreshInputs() { fillInputsRow(); syncHdmiDock(); if (this::dockRow.isInitialized) wireFocus() }
    // Inputs row: up to six reported inputs, or a single "Choose input" card when none are reported.
    private fun fillInputsRow() {
        // Cleared first so repeated calls from each resume do not stack cards.
        inputsRow.removeAllViews()
        // A hidden row is left empty, so wireFocus finds no input cards in it.
        if (!UiPrefs.cardShown(this, "inputs")) { inputsRow.visibility = View.GONE; return }
        // At most six inputs are shown; the rest are not reachable from this row.
        val discovered = TvActions.hdmiRowInputs(this).take(6)
        if (discovered.isEmpty()) {
            inputsRow.visibility = View.VISIBLE
            // A weight sum of 4 with one card of weight 1 makes the card a quarter of the row
            // wide.
            inputsRow.weightSum = 4f
            val name = tr("Choose input")
            val card = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPaddingRelative(10.dp(), 2.dp(), 8.dp(), 2.dp())
                contentDescription = name
                layoutDirection = itemDir
                background = cardBg(this, 0xFF050B18.toInt(), 0x70, 8)
                addView(IconView(context, "hdmi"),
                    LinearLayout.LayoutParams((if (short) 18 else 22).dp(),
                        (if (short) 18 else 22).dp()))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPaddingRelative(8.dp(), 0, 0, 0)
                    addView(txt(tr("HDMI inputs"), 11f, 0xFFC9D3EA.toInt(), shadow = true).apply { auto(8, 12) },
                        LinearLayout.LayoutParams(-1, 0, 1f))
                    addView(txt(name, 13f, 0xFFFFFFFF.toInt(), bold = true, shadow = true).apply { auto(9, 14) },
                        LinearLayout.LayoutParams(-1, 0, 1f))
                }, LinearLayout.LayoutParams(0, -1, 1f))
            }
            // This card opens the inputs screen rather than a single input.
            inputsRow.addView(card.focusable { showHdmi() },
                LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(5.dp(), 0, 5.dp(), 0) })
            return
        }
        inputsRow.visibility = View.VISIBLE
        // With 2 inputs each card is a quarter wide and half the row stays empty; with 6 each is a
        // sixth.
        inputsRow.weightSum = maxOf(4, discovered.size).toFloat()
        for (input in discovered) {
            val label = TvActions.inputLabel(this, input)
            // Passthrough inputs get the HDMI glyph, other inputs the play glyph.
            val hdmi = input.isPassthroughInput
            val card = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPaddingRelative(10.dp(), 2.dp(), 8.dp(), 2.dp())
                contentDescription = label
                layoutDirection = itemDir
                background = cardBg(this, 0xFF050B18.toInt(), 0x70, 8)
                addView(IconView(context, if (hdmi) "hdmi" else "play"),
                    LinearLayout.LayoutParams((if (short) 18 else 22).dp(), (if (short) 18 else 22).dp()))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPaddingRelative(8.dp(), 0, 0, 0)
                    addView(txt(label, 13f, 0xFFFFFFFF.toInt(), bold = true, shadow = true).apply {
                        auto(9, 14) }, LinearLayout.LayoutParams(-1, 0, 1f))
                }, LinearLayout.LayoutParams(0, -1, 1f))
            }
            inputsRow.addView(card.focusable {
                // Opens the input behind a PIN check, with a toast naming the input on failure.
                TvActions.openInputInfoWithPin(this@HomeActivity, input, RefreshInputFailureToast(this@HomeActivity, label)) },
                LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(5.dp(), 0, 5.dp(), 0) })
        }
    }

    // ---- layout helpers --------------------------------------------------

    // Lazily assigns an id so a view can be a focus target.
    private fun fid(v: View): Int { if (v.id == View.NO_ID) v.id = View.generateViewId(); return v.id }
    /**
     * Visible, focusable children in child order; hidden ones are skipped so focus never targets
     * them.
     */
    private fun kids(g: ViewGroup) = (0 until g.childCount).map { g.getChildAt(it) }.filter { it.visibility == View.VISIBLE && it.isFocusable }
    /**
     * Maps index i of n items to a proportional index in l: for 5 targets and n = 3, i = 0, 1, 2
     * give 0, 1, 3. maxOf avoids division by zero, coerceIn keeps the index in range, and l must
     * not be empty.
     */
    private fun prop(l: List<View>, i: Int, n: Int): View = l[(i * l.size / maxOf(n, 1)).coerceIn(0, l.size - 1)]
    // Wire D-pad focus between the visible, focusable children of each section.
    private fun wireFocus() {
        // Returns until onCreate has built the rail, dock and card rows.
        if (!this::railCol.isInitialized || !this::dockRow.isInitialized || !this::featRow.isInitialized) return
        val rail = kids(railCol); val row = kids(featRow); val dk = kids(dockRow); val ins = kids(inputsRow)
        val nav = kids(navRow)
        val side = listOf<View>(prayerCard, matchesCard).filter { it.visibility == View.VISIBLE && it.isFocusable }
        // The rail is a vertical chain; its top goes up to the first nav pill and its bottom down
        // to the first dock item, and NO_ID leaves the default focus search when those rows are
        // empty.
        rail.forEachIndexed { i, v ->
            v.nextFocusUpId = if (i == 0) nav.firstOrNull()?.let(::fid) ?: View.NO_ID else fid(rail[i - 1])
            v.nextFocusDownId = if (i == rail.size - 1) dk.firstOrNull()?.let(::fid) ?: View.NO_ID else fid(rail[i + 1])
        }
        // Below weather comes the first side card, else the first input, else the first card, else
        // weather itself.
        val first = side.firstOrNull() ?: ins.firstOrNull() ?: row.firstOrNull() ?: weatherCard
        weatherCard.nextFocusDownId = fid(first)
        // The up link from the first side card is set only while weather is visible.
        if (weatherCard.visibility == View.VISIBLE) side.firstOrNull()?.nextFocusUpId = fid(weatherCard)
        side.forEachIndexed { i, v ->
            if (i > 0) v.nextFocusUpId = fid(side[i - 1])
            // The last side card goes down to the inputs, else the cards, else to itself.
            v.nextFocusDownId = fid(if (i < side.size - 1) side[i + 1] else ins.firstOrNull() ?: row.firstOrNull() ?: v)
        }
        // Inputs go down to the proportional card: with 2 inputs and 5 cards, input 1 goes to card
        // 2, since 1 × 5 / 2 = 2.
        ins.forEachIndexed { i, v -> if (row.isNotEmpty()) v.nextFocusDownId = fid(prop(row, i, ins.size)) }
        // Each card links down into the dock and up into the inputs by the same proportional rule.
        row.forEachIndexed { i, v ->
            if (dk.isNotEmpty()) v.nextFocusDownId = fid(prop(dk, i, row.size))
            if (ins.isNotEmpty()) v.nextFocusUpId = fid(prop(ins, i, row.size))
        }
        // Dock items go up to their proportional card, so a wide dock fans back onto a narrower
        // card row.
        dk.forEachIndexed { i, v -> if (row.isNotEmpty()) v.nextFocusUpId = fid(prop(row, i, dk.size)) }
    }

    // l,t,r,b as FRACTIONS of the screen; minHdp floors the height in dp.
    private fun lp(l: Float, t: Float, r: Float, b: Float, minHdp: Int = 0): FracLayout.Lp =
        FracLayout.Lp(l, t, r, b, minHdp.dp())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Every rect is a fraction of the live screen plus a dp floor for readability.
        super.onCreate(savedInstanceState)
        // Every rect is a fraction of the live screen + a dp floor for readability.
        rootView = FrameLayout(this).apply { background = themedBg() }
        // Top-to-bottom scrim so light chrome text stays legible on bright wallpapers.
        rootView.addView(View(this).apply { background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xAA000000.toInt(), 0x55000000, 0x55000000, 0xBB000000.toInt())) },
            FrameLayout.LayoutParams(-1, -1))
        // Forced left-to-right so the screen layout is the same in every language; items set their
        // own direction through itemDir.
        val layout = FracLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }; rootView.addView(layout, FrameLayout.LayoutParams(-1, -1))

        // ---- Top bar, left: brand mark + wordmark ----
        layout.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply { setImageResource(R.drawable.brand_mark)
                    scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = null
                    // The brand image is decorative and hidden from accessibility.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                LinearLayout.LayoutParams((if (narrow) 26 else if (short) 34 else 46).dp(),
                    (if (narrow) 13 else if (short) 16 else 22).dp()).apply { marginEnd = (if (narrow) 3 else 6).dp() })
            addView(fitTxt("INFINITY TV", 14f, 0xFFFFFFFF.toInt(), bold = true, shadow = true)
                .apply { layoutDirection = View.LAYOUT_DIRECTION_LTR
                    // The wordmark is always laid out left-to-right.
                    textDirection = View.TEXT_DIRECTION_LTR
                    gravity = Gravity.CENTER_VERTICAL },
                LinearLayout.LayoutParams(0, -1, 1f))
        }, if (ref) lp(0.020f, 0.065f, 0.185f, 0.130f, 28)
           else lp(0.025f, 0.030f, 0.170f, 0.105f, 28))

        // ---- Main nav: translucent pills, each weighted by its label width ----
        navRow = LinearLayout(this).apply { gravity = Gravity.CENTER
            setPadding(4.dp(), 3.dp(), 4.dp(), 3.dp())
            background = glass.Panel(this, 24, TINT_STRIP) }
        // Measures labels in pixels at the pill's text size; scaledDensity includes the font
        // scale.
        val navPaint = Paint().apply {
            textSize = (if (narrow) 10f else 11f) * resources.displayMetrics.scaledDensity
            typeface = Typeface.DEFAULT_BOLD }
        // Weights each pill by its label width plus padding and icon size, so longer labels get
        // wider pills.
        fun navTab(v: View) {
            // The label text is read back from contentDescription, which navPill sets to the
            // label.
            val w = navPaint.measureText(v.contentDescription?.toString() ?: "") +
                (if (narrow) 8 else 14).dp() + (if (narrow) 12 else if (short) 14 else 16).dp()
            navRow.addView(v, LinearLayout.LayoutParams(0, -1, w).apply { setMargins(1.dp(), 0, 1.dp(), 0) })
        }
        // Home is the active pill and its action does nothing.
        navTab(navPill(tr("Home"), "home", true) {})
        navTab(navPill(tr("Your apps"), "apps", false) { startActivity(Intent(this, AppsActivity::class.java)) })
        navTab(navPill(tr("Settings"), "settings", false) { startActivity(Intent(this, SettingsActivity::class.java)) })
        // Kept because refreshNet later rewrites this pill's icon and label.
        netTab = navPill(tr("Internet"), "internet", false) { startActivity(Intent(this, ConnectionActivity::class.java)) } as LinearLayout
        // netKind starts as the icon kind drawn here, so refreshNet replaces the icon only when
        // the kind changes.
        netKind = "internet"; navTab(netTab!!)
        navTab(navPill(tr("Connect"), "connect", false) { startActivity(Intent(this, PhoneWallpaperActivity::class.java)) })
        navTab(navPill(tr("Language"), "language", false) { pickLanguage() })
        // Wide ref screens get a lower, wider-margined strip than the others.
        layout.addView(navRow,
            if (ref) lp(0.235f, 0.062f, 0.735f, 0.137f, 34)
            else lp(0.175f, 0.040f, 0.695f, 0.097f, 34))

        // ---- Top bar, right: clock + date ----
        layout.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL
            clockView = ClockText(context).apply {
                format12Hour = "hh:mm a"; format24Hour = "HH:mm"
                setTextColor(0xFFFFFFFF.toInt()); textSize = 24f; setTypeface(null, Typeface.BOLD)
                gravity = Gravity.END; setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt())
                auto(14, 26) }
            // Clock weight 2 against date weight 1 gives the clock two thirds of the height.
            addView(clockView, LinearLayout.LayoutParams(-1, 0, 2f))
            addView(ClockText(context).apply {
                // The date uses the same pattern in both clock modes.
                format12Hour = "EEE, MMM d"; format24Hour = "EEE, MMM d"
                setTextColor(0xFFE3E9F2.toInt()); textSize = 13f
                gravity = Gravity.END; setShadowLayer(6f, 0f, 1f, 0xCC000000.toInt())
                auto(9, 14) }, LinearLayout.LayoutParams(-1, 0, 1f))
        }, if (ref) lp(0.885f, 0.040f, 0.980f, 0.112f, 40)
           else lp(0.865f, 0.022f, 0.985f, 0.105f, 40))

        // ---- Left side rail: Profile / Themes / Store / Internet / DLNA ----
        val rail = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            // Each rail item gets an equal share of the column height.
            fun slot(v: View) { addView(v, LinearLayout.LayoutParams(-1, 0, 1f)) }
            slot(railItem(tr("Profile"), "profile", true) { startActivity(Intent(this@HomeActivity, AccountActivity::class.java)) })
            slot(railItem(tr("Themes"), "palette", true) { startActivity(Intent(this@HomeActivity, StudioActivity::class.java)) })
            slot(railItem(tr("Store"), "store", true) {
                // Launches the com.android.vending package only when TvActions reports it present;
                // otherwise a toast explains.
                if (TvActions.hasPlayStore(this@HomeActivity)) AppGuard.launch(this@HomeActivity, "com.android.vending", tr("Store"))
                else toast(tr("Google Play is not installed on this TV"))
            })
            slot(railItem(tr("Internet"), "internet", true) {
                // The browser opens behind a PIN check, with a toast if no browser is found.
                TvActions.browseWithPin(this@HomeActivity, NoBrowserToast(this@HomeActivity)) })
            slot(railItem(tr("DLNA"), "dlna", true) { startActivity(Intent(this@HomeActivity, DlnaActivity::class.java)) })
        }
        railCol = rail
        layout.addView(rail, if (ref) lp(0.015f, 0.340f, 0.095f, 0.810f)
               else lp(0.020f, 0.200f, 0.118f, 0.870f))

        // ---- Center: headline ----
        layout.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.TOP
            heroA = txt(tr("Your Screen."), if (short) 22f else 30f, 0xFFFFFFFF.toInt(), bold = true, shadow = true)
                .auto(13, if (short) 22 else 30)
            // The headline stays start-aligned, so it moves to the right edge under a
            // right-to-left locale.
            heroA?.gravity = Gravity.START
            addView(heroA, LinearLayout.LayoutParams(-1, -2))
            // The second line may wrap to three lines and autosizes from 11 sp up to 16 or 22 sp.
            heroB = TextView(context).apply { text = tr("More Possibilities."); textSize = if (short) 16f else 22f
                setTextColor(Palette.ACCENT); setTypeface(null, Typeface.BOLD)
                setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt())
                gravity = Gravity.START or Gravity.TOP; maxLines = 3
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 11, if (short) 16 else 22, 1,
                    TypedValue.COMPLEX_UNIT_SP) }
            // Takes all height left under the first line.
            addView(heroB, LinearLayout.LayoutParams(-1, 0, 1f))
        }, if (ref) lp(0.100f, 0.260f, 0.315f, 0.580f) else lp(0.125f, 0.260f, 0.350f, 0.580f))

        // ---- Info cards: weather (top bar), prayer + matches (right side) ----
        fun infoCard(v: TextView, art: Int, label: String, go: () -> Unit): TextView {
            v.gravity = Gravity.CENTER_VERTICAL; v.setPaddingRelative(12.dp(), 3.dp(), 10.dp(), 3.dp()); v.contentDescription = label
            v.setShadowLayer(6f, 0f, 1f, 0xCC000000.toInt())
            v.background = infoBg(art)
            // focusable returns the same view, which is handed back for chaining.
            v.focusable(go); return v }
        // Transparent at rest, white ring when focused.
        fun ringOnly(): Drawable = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply { cornerRadius = 14.dp().toFloat()
                setColor(0x22FFFFFF); setStroke(3.dp(), 0xFFFFFFFF.toInt()) })
            // The resting state is fully transparent so only the focus ring is ever drawn.
            addState(intArrayOf(), GradientDrawable().apply { setColor(0) }) }

        // Starts with placeholder text; applyWeather replaces it on each resume.
        weatherCard = infoCard(txt(tr("Weather") + ": " + tr("Not available yet"), 13f, 0xFFFFFFFF.toInt(), bold = true).auto2(9, 14),
            R.drawable.card_weather, tr("Weather")) {
            // Without a chosen place the city picker opens; otherwise the weather is fetched again
            // and repainted.
            if (Weather.place(this) == null) startActivity(Intent(this, CityActivity::class.java))
            else Weather.refresh(this) { applyWeather() } }
        prayerCard = PrayerStrip(this).apply { setPaddingRelative(10.dp(), 3.dp(), 10.dp(), 3.dp()); contentDescription = tr("Prayer times")
            background = ringOnly()
            // Opens the prayer screen when a next prayer time is known or a place is set;
            // otherwise the city picker.
            focusable { startActivity(Intent(this@HomeActivity,
                if (prayerAt > 0L || Weather.place(this@HomeActivity) != null) PrayerActivity::class.java else CityActivity::class.java)) } }
        matchesCard = MatchesView(this).apply { setPadding(8.dp(), 3.dp(), 8.dp(), 3.dp()); contentDescription = tr("Next match")
            background = ringOnly()
            // A tap on the matches card opens the team picker.
            focusable { onMatchesCardTap() } }
        // Replaces the background infoCard set with a transparent one that draws only a focus
        // ring, and right-aligns the text next to the clock.
        weatherCard.apply { maxLines = 2; gravity = Gravity.END or Gravity.CENTER_VERTICAL; setPaddingRelative(6.dp(), 2.dp(), 6.dp(), 2.dp()); background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply { cornerRadius = 12.dp().toFloat()
                setColor(0x33FFFFFF); setStroke(3.dp(), 0xFFFFFFFF.toInt()) })
            addState(intArrayOf(), GradientDrawable().apply { setColor(0) }) } }
        // Sits in the top bar just left of the clock.
        layout.addView(weatherCard,
            if (ref) lp(0.785f, 0.040f, 0.880f, 0.112f, 40) else lp(0.750f, 0.022f, 0.860f, 0.105f, 40))
        layout.addView(prayerCard, lp(0.795f, 0.315f, 0.977f, 0.450f, 44))
        // These initial rects are replaced at once by applyCards, which stacks the visible cards.
        layout.addView(matchesCard, lp(0.795f, 0.470f, 0.977f, 0.575f, 38))
        applyCards()

        // ---- Inputs row ----
        inputsRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        layout.addView(inputsRow, lp(0.125f, 0.630f, 0.875f, 0.700f, 34))
        // The dock does not exist yet, so this only fills the row; wireFocus runs later.
        refreshInputs()

        // ---- Cards row: role cards, the two slots and the prayer card ----
        val cards = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // The installed-app list is read once here and shared by every card built below.
        val store = ShortcutStore(this); val inst = AppRepository.visible(this)
        // Fresh install: one-time default card pins.
        store.seedCardsOnce(CardDefaults.resolve(inst.map { it.pkg }.toSet()))
        fun addCard(c: View) = cards.addView(c, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(5.dp(), 0, 5.dp(), 0) })
        // Kept so onCreate can give it initial focus.
        val firstCard = roleCard("live", tr("IPTV"), "play", 0xFF1F5FD6.toInt(), inst, store) { IptvRoute.launchWithPin(this) }
        addCard(firstCard)
        val players = MediaPlayers.find(this)
        // Media card shows when a player is installed or a media app is pinned and installed.
        if (players.isNotEmpty() || store.role("media")?.let { p -> inst.any { it.pkg == p } } == true)
            // Shown when a player is installed, or when an installed app is pinned to the media
            // role.
            addCard(roleCard("media", tr("Media player"), "movie", 0xFF3A5BD0.toInt(), inst, store) { MediaPlayers.open(this, players) })

        // Two slots; slot GALLERY_SLOT is always the gallery launcher, so only the other takes a
        // user app.
        for (i in 0 until 2) {
            // Slot GALLERY_SLOT is the fixed gallery launcher, not a user shortcut.
            if (i == GALLERY_SLOT) {
                addCard(featureCard(tr("More apps"), "apps", 0xFF1F5FD6.toInt(), true, R.drawable.card_art_apps) {
                    startActivity(Intent(this, GalleryActivity::class.java)) }); continue }
            // A pinned package that is no longer installed resolves to null and shows the Add app
            // card.
            val s = store.card(i)?.let { p -> inst.firstOrNull { it.pkg == p } }
            if (s != null) { addCard(featureCard(s.label, "apps", 0xFF2E7D6B.toInt(), true, CardPics.forApp(s.pkg)) {
                        // Long press on a filled slot opens its replace/remove menu.
                        AppGuard.launch(this, s.pkg, s.label) }.apply { setOnLongClickListener { slotMenu(i, s); true } }) }
            else addCard(featureCard(tr("Add app"), "plus", 0xFF4A5A78.toInt(), true) { pickCard(i) }.apply { setOnLongClickListener { pickCard(i); true } })
        }
        addCard(roleCard("prayer", tr("Prayer times"), "prayer", 0xFF7F9BC0.toInt(), inst, store) { startActivity(Intent(this, PrayerActivity::class.java)) })
        // Stored for wireFocus, which links this row to the inputs and dock.
        featRow = cards
        // Cards row height follows the screen width; its width follows the card count.
        val dm = resources.displayMetrics
        // Each card is about 15 % of the screen width less its 10 dp margins; its height follows
        // CardPics.HEIGHT_PER_WIDTH and is taken as a fraction of screen height.
        val rowH = (dm.widthPixels * 0.15f - 10.dp()) * CardPics.HEIGHT_PER_WIDTH / dm.heightPixels
        // Each card adds 0.075 on each side of centre: 5 cards span 0.125 to 0.875, matching the
        // inputs row, and 4 cards span 0.2 to 0.8.
        val rowW = cards.childCount * 0.075f
        // The row is centred at 77.5 % of the screen height.
        layout.addView(cards, lp(0.5f - rowW, 0.775f - rowH / 2f, 0.5f + rowW, rowH / 2f + 0.775f))

        // ---- Dock: HDMI, Clean now, user shortcuts, Add shortcut, New folder ----
        dockRow = LinearLayout(this).apply { gravity = Gravity.CENTER
            // The dock is left-to-right in every language.
            layoutDirection = View.LAYOUT_DIRECTION_LTR }
        // Filled before it is added; its final wireFocus call returns early because featRow is not
        // built yet.
        fillDock()
        // Narrower screens widen the dock to 84 % of the width.
        layout.addView(dockRow, if (ref) lp(0.160f, 0.838f, 0.840f, 0.923f, 36)
                else lp(0.080f, 0.838f, 0.920f, 0.923f, 36))

        // Credit line, bottom right.
        fun creditView(): TextView = txt("Powered By Sam Rivera", 7f, 0xFFFFFFFF.toInt()).apply {
            // Kept left-to-right whatever the app language.
            layoutDirection = View.LAYOUT_DIRECTION_LTR; textDirection = View.TEXT_DIRECTION_LTR
            isSingleLine = true; contentDescription = "Powered By Sam Rivera"; alpha = 0.85f
            setShadowLayer(8f, 0f, 0f, 0xFF000000.toInt()) }
        // Right-aligned in the bottom-right corner.
        layout.addView(creditView().also { it.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL },
            lp(0.800f, 0.945f, 0.985f, 0.995f, 18))

        // Assigned before any tick or alert run, which call syncTicker.
        ticker = TickerView(this).also { layout.addView(it, lp(0.125f, 0.9333f, 0.78f, 0.9704f, 20)) }
        setContentView(rootView)
        // Rebuild glass panels only when the root size actually changes.
        rootView.addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
            if (r - l != oldR - oldL || b - t != oldB - oldT) glass.rebuild(rootView) }
        // The first full wiring, now that every row exists.
        wireFocus()
        createdAt = SystemClock.uptimeMillis()
        // Initial focus goes to the first card (IPTV).
        startView = firstCard
        // Posted so focus is requested after the view is attached and laid out.
        firstCard.post { startFocus(firstCard) }
        // The intro plays only on a fresh start, not when the activity is re-created with saved
        // state.
        if (savedInstanceState == null && Intro.shouldPlay(this)) Intro.play(this, rootView)
    }

    /**
     * All runnables here run on the main thread, so they may touch views directly.
     */
    private val tick = Handler(Looper.getMainLooper())
    private var ticks = 0
    // Once a second: prayer countdown and ticker; network state every 5 seconds.
    private val tickRun = object : Runnable { override fun run() {
        // Every second the prayer countdown and the ticker update.
        ticks++; tickPrayer()
        syncTicker()
        // Every fifth tick, about every 5 s, the network pill is re-read.
        if (ticks % 5 == 0) refreshNet()
        // Re-posts itself; onPause removes it to stop the chain.
        tick.postDelayed(this, 1_000L) } }
    private var netKind = ""

    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Applies the choice through Lang.set as soon as an item is picked.
     */
    private fun pickLanguage() {
        val codes = arrayOf("ar", "en", "system")
        val labels = arrayOf("العربية", "English", "Follow system / حسب النظام")
        // An unknown saved choice gives index -1, coerced to 0 so the first item is preselected.
        val sel = codes.indexOf(Lang.choice(this)).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(tr("Language"))
            .setSingleChoiceItems(labels, sel) { d, w -> d.dismiss(); Lang.set(this, codes[w]) }
            .show()
    }

    /**
     * Account id the import dialog was last offered for; empty means none. Volatile because a
     * worker thread clears it.
     */
    @Volatile private var importShownFor = ""

    // Offers to import earlier match choices for the linked account, once per account
    // while pending; a failed import allows the offer again.
    private fun offerImportDialog() {
        val store = ProStore(this)
        val userId = store.linkedAccount()
        val cache = MatchesCache(this)
        // No dialog while finishing, without a linked account, if already offered for this
        // account, or when no import is pending.
        if (isFinishing || userId.isEmpty() || importShownFor == userId || MatchesImport.pendingFor(cache, userId) == null) return
        // Set before showing so a later sync does not stack a second dialog for the same account.
        importShownFor = userId
        AlertDialog.Builder(this)
            .setTitle(tr("Import your old teams?"))
            .setMessage(trf("Use your earlier competition choices from infinity iptv in the account %s?", userId))
            .setPositiveButton(tr("Yes, import")) { _, _ -> Thread {
                // Any exception is treated as Failed.
                val confirm = try { store.confirmMatchesImport(userId) } catch (_: Exception) { MatchesImport.Confirm.Failed }
                runOnUiThread {
                    // Each outcome maps to its own message, translated before display.
                    val msg = when (confirm) {
                        MatchesImport.Confirm.Imported -> "Imported."
                        MatchesImport.Confirm.AccountChanged -> "The account changed. Nothing was imported."
                        MatchesImport.Confirm.AlreadyHasChoice -> "Your account already has a choice. Nothing was imported."
                        else -> "Could not import. Try again later."
                    }
                    Toast.makeText(this, tr(msg), Toast.LENGTH_LONG).show()
                }
                // A failed import clears the mark so the next sync offers the dialog again.
                if (confirm == MatchesImport.Confirm.Failed) importShownFor = ""
            }.start() }
            .setNegativeButton(tr("No, keep as is")) { _, _ -> MatchesImport.decline(cache, userId) }
            .show()
    }

    // Throttled background account sync (at most every 15 minutes, only when signed in).
    private fun syncPro() {
        // Only signed-in accounts sync.
        val store = ProStore(this)
        val now = System.currentTimeMillis()
        // 15 × 60 × 1000 = 900 000 ms; the first signed-in resume always passes because
        // lastProSync starts at 0.
        if (store.signedIn && now - lastProSync >= 15 * 60 * 1000L) {
            // Stamped before the thread starts, so a failed sync also waits the full interval.
            lastProSync = now
            Thread { try {
                // Steps run in order on one thread; an exception at any step skips the rest,
                // including relay enrollment.
                store.sync()
                // Apply the linked account's theme locally.
                CustomTheme.applyAccount(applicationContext, store.accountTheme(), store.linkedAccount())
                // Offer the matches import only when the schedule refresh reports it.
                if (store.refreshMatches()) store.offerMatchesImport()
                // Back on the UI thread, offer the import if pending and repaint the matches card.
                runOnUiThread { offerImportDialog(); refreshMatches() }
                // Zero-touch relay enrollment, once the account is known fresh.
                RelayAuto.maybe(applicationContext)
            } catch (_: Exception) {} }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        // The callback may be invoked off the main thread, so it hops over before marking an edit
        // and refreshing.
        MatchesFixtures.changed = {
            runOnUiThread { editRetry = true; refreshMatches() }
        }
        clockView.apply {
            // The clock patterns follow the saved clock mode on every resume.
            val f = UiPrefs.clockFormats(UiPrefs.clockMode(this@HomeActivity)); format12Hour = f.first; format24Hour = f.second
        }
        applyWallpaper()
        applyHeroText()
        // Cached weather shows at once; the refresh repaints when new data arrives.
        applyWeather(); Weather.refresh(this) { applyWeather() }
        // Repaint the wallpaper only for the theme actually in effect.
        ThemeSync.listener = { id -> if (id.isNotEmpty() && id == ThemeStore(this).effective(this).id) applyWallpaper() }
        // The refresh repaints the wallpaper and headline once the theme state is known.
        ThemeSync.refresh(this) { applyWallpaper(); applyHeroText() }
        // Card preferences may have changed while away, so the stack is recomputed.
        applyCards()
        refreshInputs()
        // Posted so the glass panels rebuild after the next layout.
        rootView.post { glass.rebuild(rootView) }
        refreshPrayer()
        // Schedules the next prayer alarm on each resume.
        AdhanScheduler.scheduleNext(this)
        // Only a paired phone needs the control service.
        if (PairStore(this).list().isNotEmpty()) ControlService.start(this)
        // Throttled inside, so frequent resumes do not sync each time.
        syncPro()
        refreshNet(); refreshMatches()
        // removeCallbacks before postDelayed keeps a single tick chain.
        tick.removeCallbacks(tickRun); tick.postDelayed(tickRun, 1_000L)
        startAlerts() }

    override fun onPause() {
        // Bumping the token makes any fixtures load still in flight drop its result.
        matchesReq++
        MatchesFixtures.changed = null
        editRetry = false
        // Cancels a pending delayed retry so it cannot run while paused.
        tick.removeCallbacks(matchesRetry)
        tick.removeCallbacks(tickRun)
        stopAlerts()
        ThemeSync.listener = null
        super.onPause()
    }

    /**
     * Shows the next prayer name, its clock time in the place's zone, and the time remaining.
     */
    private fun refreshPrayer() {
        val next = AdhanScheduler.nextName(this); val at = AdhanScheduler.nextAt(this)
        // Disabled alarms, no next prayer or no time ends the countdown and shows the city hint.
        if (!AdhanScheduler.enabled(this) || next == null || at <= 0L) {
            prayerAt = 0L; prayerCard.showMessage(tr("Choose a city to set prayer times.")); return }
        prayerAt = at
        // The manual place wins over the saved one for the time zone.
        val zone = PlaceZone.forPlace(this, PlaceFinder.manual(this) ?: PlaceFinder.saved(this)).zone
        val tf = UiPrefs.clockFormats(UiPrefs.clockMode(this))
        // The device's 24-hour setting chooses between the two patterns of the clock mode.
        val pattern = if (DateFormat.is24HourFormat(this)) tf.second else tf.first
        prayerCard.show(tr("Next prayer"), tr(next), SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = zone }.format(Date(at)), tr("Remaining"),
                        PrayerFmt.remaining(at - System.currentTimeMillis()))
    }
    /**
     * Called every second from tickRun; returns while no prayer time is known.
     */
    private fun tickPrayer() { if (prayerAt <= 0L) return
        val diff = prayerAt - System.currentTimeMillis()
        // Once the time is reached, refreshPrayer reads the following prayer from the scheduler.
        prayerCard.setRemaining(PrayerFmt.remaining(diff)); if (diff <= 0L) refreshPrayer() }

    private fun onMatchesCardTap() { startActivity(Intent(this, MatchesPickerActivity::class.java)) }

    // A provider answers synchronously; otherwise fixtures load in the background and
    // only the latest request may paint the card.
    private fun refreshMatches() {
        // The token is bumped even on the provider path, so a fixtures load already running is
        // discarded.
        val provider = Matches.provider != NoMatches; val request = ++matchesReq
        if (provider) {
            // The provider's earliest kickoff today; an exception or empty day shows "Not
            // available yet".
            val matches = try { Matches.provider.today(this).minByOrNull { it.kickoffMs } } catch (_: Exception) { null }
            applyMatches(matches, false); return
        }
        Thread {
            // Any exception from the source becomes Unavailable.
            val result = try { MatchesFixtures.source(applicationContext) } catch (_: Exception) { MatchesFixtures.Result.Unavailable }
            // Results arriving after pause, while finishing, or after a newer request are dropped.
            runOnUiThread { if (isFinishing || request != matchesReq) return@runOnUiThread
                // After an edit, retry once if the fixtures were not available yet.
                val unavailable = result is MatchesFixtures.Result.Unavailable
                // Only the first Unavailable after an edit schedules a retry, because editRetry is
                // cleared here; any other result clears it too.
                if (unavailable && editRetry) { editRetry = false; tick.removeCallbacks(matchesRetry); tick.postDelayed(matchesRetry, 2_400L) } else if (!unavailable) editRetry = false
                if (result is MatchesFixtures.Result.Ok && result.upcoming.isNotEmpty()) {
                    // The first upcoming entry is shown as given, without re-sorting.
                    val item = result.upcoming.first()
                    val match = MatchInfo(item.home, item.away, null, null, item.kickoffMs)
                    // Live and postponed states get a label; any other state shows none.
                    val status = when (item.state) { "live" -> tr("Live"); "postponed" -> tr("Postponed"); else -> "" }
                    applyMatches(match, false, status, result.attribution); return@runOnUiThread
                }
                // Ok with nothing upcoming, a Needs reason, and Unavailable each get their own
                // message.
                if (result is MatchesFixtures.Result.Ok) matchesCard.showNone(tr("None in the next days"))
                else if (result is MatchesFixtures.Result.Needs) matchesCard.showNone(tr(when (result.why) {
                    "link" -> "Link your phone"; "sync" -> "Teams not loaded yet"; else -> "Choose favourite teams" }))
                else matchesCard.showNone(tr("Not available yet")) }
        }.start()
    }
    private fun applyMatches(m: MatchInfo?, x: Boolean, status: String = "", attr: String = "") {
        // Null shows "Not available yet" instead of a match.
        if (m == null) { matchesCard.showNone(tr("Not available yet")); return }
        val zone = PlaceZone.forPlace(this, PlaceFinder.manual(this) ?: PlaceFinder.saved(this)).zone
        val tfPair = UiPrefs.clockFormats(UiPrefs.clockMode(this))
        val pattern = if (DateFormat.is24HourFormat(this)) tfPair.second else tfPair.first
        // The day name is computed in the same zone as the kickoff time.
        val day = MatchesFixtures.dayName(m.kickoffMs, zone, Lang.code)
        val tf = SimpleDateFormat(pattern, Locale.getDefault()).apply {
            timeZone = zone } .format(Date(m.kickoffMs))
        // Prefixes the description showMatch set with "Next match".
        matchesCard.showMatch(m, tf, day, status, attr, tr("Next match")); matchesCard.contentDescription = "${tr("Next match")}: ${matchesCard.contentDescription}" }

    private fun refreshNet() {
        // Does nothing until the Internet pill exists.
        val tab = netTab ?: return
        // A failed read is treated as no network.
        val s = try { NetInfo.read(this) } catch (_: Exception) { null }
        val type = s?.type ?: "None"
        // HomeNet.spec maps the type and validation state to a label and an icon kind.
        val (label, kind) = HomeNet.spec(type, s?.validated == true)
        // The label is child 1, after the icon that navPill adds first.
        val labelRaw = tr(label); val labelView = tab.getChildAt(1) as? TextView ?: return
        // Written only when it changes, avoiding a relayout every 5 s.
        if (labelView.text.toString() != labelRaw) { labelView.text = labelRaw; tab.contentDescription = labelRaw }
        // The icon is swapped only when the kind changes, at index 0 so it stays before the label.
        if (kind != netKind) { netKind = kind
            tab.removeViewAt(0); tab.addView(IconView(this, kind),
                0, LinearLayout.LayoutParams((if (short) 14 else 16).dp(), (if (short) 14 else 16).dp())) }
    }

    // ---- dock ------------------------------------------------------------

    // Render the dock: HDMI · Clean now · user shortcuts · [+] · [folder].
    private fun fillDock() {
        // Cleared first because this runs again after each add or remove.
        val dock = dockRow; dock.removeAllViews()
        val store = ShortcutStore(this); val inst = AppRepository.visible(this)
        // Seed the dock once with up to four installed well-known apps.
        if (!store.seeded()) {
            // Filled once, on the first run with an unseeded store.
            val picked = ArrayList<String>()
            // Each fixed fragment is matched against installed package names in list order.
            for (p in listOf(
                "youtube", "netflix", "amazonvideo", "videolan.vlc", "xbmc.kodi",
                "spotify", "disney", "shahid", "hbo")) {
                // The first installed package containing the fragment is taken, skipping ones
                // already picked.
                inst.firstOrNull { it.pkg.contains(p) && it.pkg !in picked }?.let { picked.add(it.pkg) }
                // Stops at four picks even if more fragments would match.
                if (picked.size == 4) break
            }
            store.seedOnce(picked)
        }
        // Stored order is kept; shortcuts to uninstalled apps are dropped.
        val user = store.list().mapNotNull { p -> inst.find { it.pkg == p } }
        // The four fixed cells are HDMI, Clean now, Add shortcut and New folder. On a 1920 px
        // screen with 4 shortcuts there are 8 cells, so the side margin is (1920 × 0.8 / 8 − 40) /
        // 2 = 76 px at density 1, clamped to 20 dp.
        val dockBtn = (if (short) 32 else if (ref) 36 else 40).dp(); val dockTotal = user.size + 4   // user shortcuts + HDMI, Clean now, Add shortcut, New folder
        // Equal side margins spread the buttons over 80 % of the screen width.
        val pad = ((resources.displayMetrics.widthPixels * 0.80f / dockTotal - dockBtn) / 2f).toInt().coerceIn(2.dp(), 20.dp())
        // Kept so focus can return to it after a dock edit.
        hdmiDock = dockItem(tr("HDMI"), "hdmi", true) { showHdmi() }
        fun dockCell(v: View) = dock.addView(v, LinearLayout.LayoutParams(dockBtn, dockBtn).apply { setMargins(pad, 0, pad, 0) })
        dockCell(hdmiDock!!)
        dockCell(dockItem(tr("Clean now"), "cleaner", true) { Secondary.cleanNow(this, tr("Cleaner")) })
        // Long press on a shortcut asks whether to remove it.
        user.forEach { e -> dockCell(dockApp(e).apply { setOnLongClickListener { removeShortcut(e); true } }) }
        dockCell(dockItem(tr("Add shortcut"), "plus", true) { addShortcut() })
        dockCell(dockItem(tr("New folder"), "folder-plus", true) {
            startActivity(Intent(this, FoldersActivity::class.java)) })
        // Dock children were replaced, so focus links are rebuilt.
        wireFocus() }

    private fun addShortcut() {
        val store = ShortcutStore(this)
        // Refuses once the store holds MAX shortcuts.
        if (store.list().size >= ShortcutStore.MAX) { toast(trf("You can keep up to %d shortcuts", ShortcutStore.MAX)); return }
        val taken = store.list().toSet()
        // Offers only visible apps not already docked, leaving out this launcher.
        val all = AppRepository.visible(this).filter { it.pkg !in taken && it.pkg != packageName }
        // Sorted by lower-cased label so case does not split the order.
        val candidates = all.sortedBy { it.label.lowercase() }
        if (candidates.isEmpty()) { toast(tr("No more apps to add")); return }
        // After a pick the dock is rebuilt and focus moves to the new HDMI button.
        AlertDialog.Builder(this).setTitle(tr("Add shortcut"))
            .setItems(candidates.map { it.label }.toTypedArray()) { _, w ->
                store.add(candidates[w].pkg); fillDock(); hdmiDock?.requestFocus() }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    private fun removeShortcut(e: AppEntry) {
        // Confirms before removing, then rebuilds the dock.
        AlertDialog.Builder(this).setTitle(tr("Remove shortcut")).setMessage(e.label)
            .setPositiveButton(tr("Remove")) { _, _ -> ShortcutStore(this).remove(e.pkg); fillDock(); hdmiDock?.requestFocus() }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    // Role card: the app pinned to the role, else the built-in default. Long press opens the role menu.
    private fun roleCard(role: String, defLabel: String, defIcon: String, tint: Int, apps: List<AppEntry>,
                         store: ShortcutStore, def: () -> Unit): View {
        // A pinned app that is no longer installed falls back to the built-in default.
        val app = store.role(role)?.let { p -> apps.firstOrNull { it.pkg == p } }
        // Either way the card is ready; the default card runs the given action.
        val v = if (app != null) featureCard(app.label, "apps", tint, true, CardPics.forApp(app.pkg)) { AppGuard.launch(this, app.pkg, app.label) }
                else featureCard(defLabel, defIcon, tint, true, CardPics.forRole(role)) { def() }
        // Long press opens the role menu under the current label.
        v.setOnLongClickListener { roleMenu(role, app?.label ?: defLabel, store); true }
        return v
    }

    private fun roleMenu(role: String, title: String, store: ShortcutStore) {
        val items = ArrayList<String>()
        items.add(tr("Replace app"))
        // Restore default is offered only while an app is pinned.
        if (store.role(role) != null) items.add(tr("Restore default"))
        // Cards are built once in onCreate, so a change re-creates the activity to show it.
        AlertDialog.Builder(this).setTitle(title)
            .setItems(items.toTypedArray()) { _, w ->
                if (w == 0) pickRole(role, store) else { store.clearRole(role); recreate() } }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    private fun pickRole(role: String, store: ShortcutStore) {
        // Every visible app except this launcher can take a role.
        val candidates = AppRepository.visible(this).filter { it.pkg != packageName }.sortedBy { it.label.lowercase() }
        if (candidates.isEmpty()) { toast(tr("No more apps to add")); return }
        AlertDialog.Builder(this).setTitle(tr("Replace app"))
            .setItems(candidates.map { it.label }.toTypedArray()) { _, w ->
                store.setRole(role, candidates[w].pkg); recreate() }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * Replace opens the picker for the slot; Remove asks to confirm.
     */
    private fun slotMenu(slot: Int, e: AppEntry) {
        AlertDialog.Builder(this).setTitle(e.label)
            .setItems(arrayOf(tr("Replace app"), tr("Remove app"))) { _, w ->
                if (w == 0) pickCard(slot) else removeCard(slot, e) }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    private fun pickCard(slot: Int) {
        val store = ShortcutStore(this)
        // Apps already on a card slot are left out of the choices.
        val taken = store.cards().toSet()
        val candidates = AppRepository.visible(this).filter { it.pkg !in taken && it.pkg != packageName }
            .sortedBy { it.label.lowercase() }
        if (candidates.isEmpty()) { toast(tr("No more apps to add")); return }
        // The pick is saved to the slot and the activity re-created to show it.
        AlertDialog.Builder(this).setTitle(tr("Add app"))
            .setItems(candidates.map { it.label }.toTypedArray()) { _, w ->
                store.setCard(slot, candidates[w].pkg); recreate() }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    private fun removeCard(slot: Int, e: AppEntry) {
        // Clears the slot after confirmation and re-creates the activity.
        AlertDialog.Builder(this).setTitle(tr("Remove shortcut")).setMessage(e.label)
            .setPositiveButton(tr("Remove")) { _, _ -> ShortcutStore(this).clearCard(slot); recreate() }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    // HDMI/source: the inputs screen, or a plain list of reported inputs if it can't open.
    private fun showHdmi() {
        // If the inputs screen cannot start, a list of reported inputs is offered instead.
        try { startActivity(Intent(this, InputsActivity::class.java)); return } catch (_: Exception) {}
        val inputs = TvActions.inputs(this)
        // With no inputs reported, only a toast is shown.
        if (inputs.isEmpty()) { toast(tr("No inputs reported by this device")); return }
        val labels = inputs.map { TvActions.inputLabel(this, it) }
        AlertDialog.Builder(this)
            .setTitle(tr("Inputs"))
            .setItems(labels.toTypedArray()) { _, w ->
                val name = labels[w]
                // Opens the chosen input behind a PIN check, naming it in the failure toast.
                TvActions.openInputInfoWithPin(this, inputs[w], ShowHdmiFailureToast(this, name)) }
            .show()
    }

    // Remote-theme background, if downloaded, under a translucent scrim. null → theme cascade.
    private fun remoteBg(): Drawable? {
        // Only the effective theme's downloaded entry is used.
        val theme = ThemeStore(this).effective(this)
        val cached = ThemeStore(this).remote(this, theme.id) ?: return null
        // A theme with no background link, or whose file is missing, gives null.
        if (cached.bgUrl == null) return null
        val f = ThemeCatalog.bgFile(this, cached)
        if (!f.exists()) return null
        return try {
            val opt = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.RGB_565
                // Lite mode decodes at half width and height.
                inSampleSize = if (UiPrefs.lite(this@HomeActivity)) 2 else 1 }
            val bmp = BitmapFactory.decodeFile(f.path, opt) ?: return null
            // Overlay is a percentage turned into black alpha: 60 gives 60 × 255 / 100 = 153.
            LayerDrawable(arrayOf(
                BitmapDrawable(resources, bmp),
                ColorDrawable(((cached.overlay * 255 / 100) shl 24))))
        } catch (_: Throwable) { null }
    }

    // Headline: a remote theme may supply its own title/subtitle; otherwise the
    // original headline is restored.
    private val heroDefault = ArrayList<CharSequence>()
    /**
     * Returns until both headline views exist.
     */
    private fun applyHeroText() {
        val a = heroA ?: return; val b = heroB ?: return
        // The first call saves the onCreate texts so later calls can restore them.
        if (heroDefault.isEmpty()) { heroDefault.add(a.text); heroDefault.add(b.text) }
        val theme = ThemeStore(this).effective(this)
        val cached = ThemeStore(this).remote(this, theme.id)
        // The title and subtitle are chosen by the Arabic flag.
        val title = cached?.titleFor(Lang.ar); val sub = cached?.subtitleFor(Lang.ar)
        // If the theme gives either one, both lines are replaced and a missing one is blanked.
        if (cached != null && (title != null || sub != null)) {
            a.text = title ?: ""; a.setTextColor(cached.textColor)
            b.text = sub ?: ""; b.setTextColor(cached.accent)
        } else {
            // Otherwise the saved texts and the default colours come back.
            a.text = heroDefault[0]; a.setTextColor(0xFFFFFFFF.toInt())
            b.text = heroDefault[1]; b.setTextColor(Palette.ACCENT)
        }
    }

    // Wallpaper by the effective theme: remote → bundled photo → color gradient.
    private fun themedBg(): Drawable {
        // A downloaded remote background wins over everything else.
        remoteBg()?.let { return it }
        val theme = ThemeStore(this).effective(this)
        // The default theme uses the bundled photo; other themes use a gradient of their colours.
        return if (theme.id == Themes.default.id || theme.id == Themes.LOGICAL_DEFAULT) defaultBg()
        else GradientDrawable(GradientDrawable.Orientation.TL_BR, theme.colors)
    }

    // Render the cached weather for the chosen city.
    fun applyWeather() {
        // Reads only the cache; fetching is done by Weather.refresh.
        val now = Weather.cached(this); val place = Weather.place(this)
        weatherCard.text = when {
            // Without a place, the card asks the user to choose a city.
            place == null -> "${tr("Weather")}\n${tr("Choose city")}"
            now != null -> {
                // The symbol's glyph precedes the temperature when it is not empty.
                val icon = Weather.emoji(now.symbol)
                // The unit follows the saved preference, with the device's unit system passed to
                // it.
                val tempText = UiPrefs.formatTemp(now.tempC,
                    UiPrefs.useFahrenheit(UiPrefs.tempUnit(this), UiPrefs.deviceUsesUsUnits()))
                buildString {
                    if (icon.isNotEmpty()) append(icon).append(' ')
                    append(tempText)
                } }
            else -> "--°\n${tr("Weather")}"
        }
    }

    // Home wallpaper: the custom theme if chosen, else a wallpaper sent from the phone,
    // else the theme background.
    private fun applyWallpaper() {
        // A custom theme loads its own picture and overlay first.
        val custom = ThemeStore(this).effective(this).id == CustomTheme.ID
        // If there is no custom background, a wallpaper received from the phone, else the theme
        // background.
        val bg = (if (custom) CustomTheme.load(this) else null)
            ?.let { CustomTheme.background(this, resources, it.overlay) }
            ?: WallpaperReceiver.load(this)?.let { BitmapDrawable(resources, it) }
            ?: themedBg()
        // Replaces the root's background, which sits behind the scrim.
        rootView.background = bg
    }

    // ---- focus -----------------------------------------------------------

    // First visible, shown, sized and focusable view in the tree.
    private fun firstFocusable(view: View): View? {
        // Depth-first in child order; a hidden view cuts off its whole subtree.
        if (view.visibility != View.VISIBLE) return null
        // isShown also checks ancestors, and the size check skips views not yet laid out.
        if (view.isFocusable && view.isShown && view.width > 0 && view.height > 0) return view
        if (view is ViewGroup) for (index in 0 until view.childCount)
            // The first hit in child order is returned.
            firstFocusable(view.getChildAt(index))?.let { return it }
        return null
    }

    private fun hasLiveFocus(): Boolean {
        // Focus counts as live only if the focused view is shown and still focusable.
        val current = currentFocus
        return current != null && current.isShown && current.isFocusable
    }

    private fun ensureFocus(): Boolean {
        if (hasLiveFocus()) return true
        // The start view is preferred while it is shown, focusable and laid out.
        val target = startView?.takeIf {
            it.isShown && it.isFocusable && it.width > 0 && it.height > 0
        } ?: firstFocusable(rootView)
        // Falls back to the first focusable view in the tree.
        target?.let(::startFocus)
        // Returns whether focus actually landed.
        return hasLiveFocus()
    }

    /**
     * Falls back to requestFocusFromTouch when requestFocus is refused, as in touch mode.
     */
    private fun startFocus(view: View) { if (!view.requestFocus()) view.requestFocusFromTouch() }

    override fun onPostResume() {
        super.onPostResume()
        // Posted so it runs after layout; skipped while the intro plays.
        if (!Intro.showing) rootView.post { ensureFocus() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus is restored whenever the window regains focus, unless the intro is showing.
        if (hasFocus && !Intro.showing) rootView.post { ensureFocus() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the intro plays every key is swallowed.
        if (Intro.showing) return true
        // A D-pad press with no live focus restores focus instead of being lost.
        if (event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT && !hasLiveFocus()) {
            // Only the DOWN event of the four arrow keys restores focus; the key is consumed if
            // focus now exists, so the press does not also move focus.
            if (event.action == KeyEvent.ACTION_DOWN) ensureFocus()
            if (hasLiveFocus()) return true
        }
        // Other keys, and arrow presses that still find no focus, take the normal path.
        return super.dispatchKeyEvent(event)
    }

    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * Destructured by position in applyCards as view, height fraction, minimum dp and preference
     * key.
     */
    private data class Quad(val v: View, val h: Float, val minH: Int, val key: String)
}
