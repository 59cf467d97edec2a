/*
 * Builds a TV screen that shows the device's TV inputs as focusable cards, two per row, with
 * header tools and a detail panel whose buttons act on the selected input. onCreate builds the
 * fixed layout on a 936x525 reference canvas scaled to the window, and onResume calls rebuild.
 * rebuild re-reads the inputs from TvActions, orders them through InputsModel, filters out the
 * ones hidden in InputPrefs, recreates the card rows and restores selection and focus. Focusing a
 * card sets sel and calls updatePanel, and the panel buttons read sel when clicked. open and
 * setupChannels look inputs up in infos, which rebuild refreshes. The customizing flag switches
 * card clicks from opening an input to toggling whether it is hidden.
 */
package com.melsavo.os

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Inputs and TV: the TV's inputs as a grid of cards, header tools, and a
 * detail panel with actions for the selected input.
 */
class InputsActivity : ScaledActivity(), RemoteOpen {
    // Layout is designed on a 936x525 reference canvas: scale = min(W/936, H/525).
    private val scale by lazy {
        val m = resources.displayMetrics
        // The smaller ratio wins so the whole canvas fits. A 1920x1080 window gives 2.051 against
        // 2.057, so scale is about 2.051 and the canvas spans the full width with about 3 px to
        // spare vertically.
        minOf(m.widthPixels / 936f, m.heightPixels / 525f)
    }
    /**
     * Truncates toward zero, so at scale 2.051 rp(4) is 8 (from 8.2) and rp(-4) is -8.
     */
    private fun rp(v: Float) = (v * scale).toInt()
    private fun rp(v: Int) = rp(v.toFloat())
    // Text never goes below 6.5dp.
    private fun fs(ref: Float) = maxOf(ref * scale, 6.5f * resources.displayMetrics.density)

    /**
     * These views are all assigned in onCreate, and rebuild and updatePanel use them, so neither
     * may run before onCreate has finished.
     */
    private lateinit var cardsBox: LinearLayout
    private lateinit var status: TextView
    private lateinit var panelTitle: TextView
    private lateinit var panelBody: TextView
    private lateinit var panelNote: TextView
    private lateinit var btnOpen: TextView
    private lateinit var btnCheck: TextView
    private lateinit var btnSetup: TextView
    private lateinit var btnLive: TextView
    private lateinit var customizeBtn: TextView
    private lateinit var refreshBtn: TextView
    private lateinit var helpLine: TextView
    /**
     * Maps input id to the platform's TvInputInfo and is replaced on every rebuild; open and
     * setupChannels resolve ids here, so an id missing from the last rebuild leads to the "could
     * not" paths.
     */
    private var infos: Map<String, TvInputInfo> = emptyMap()
    /**
     * Holds the tiles in grid order, without the empty filler cells; rebuild clears and refills
     * it, then uses it to restore focus, and rowDiagnostics reports on it.
     */
    private val cards = ArrayList<View>()
    private var customizing = false
    /**
     * The entry the detail panel describes; it is null when the source-list tile is focused or
     * nothing is selected.
     */
    private var sel: InputsModel.Entry? = null
    private lateinit var scroll: ScrollView
    /**
     * Stays true until the first rebuild has run; that build starts with no selection and puts
     * focus on Refresh.
     */
    private var firstBuild = true

    /**
     * Converts dp to whole pixels, truncating, so dp(1) is 0 on a density below 1.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // A label sized in pixels from the content scale.
    private fun lab(t: String, ref: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = t; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fs(ref))
        setTextColor(color); includeFontPadding = false; gravity = Gravity.TOP or Gravity.START
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START; textDirection = if (Lang.ar) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        if (bold) setTypeface(null, Typeface.BOLD)
    }
    /**
     * Zero width with weight 1 makes the two cells of a row split it equally, and the blank filler
     * gets the same params so a lone last tile stays half width.
     */
    private fun cellLp() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        .apply { setMargins(rp(4), rp(4), rp(4), rp(4)) }
    /**
     * radiusDp and strokeDp are in dp; the stroke is kept at least 1 px even when the dp value
     * rounds to 0.
     */
    private fun box(fill: Int, stroke: Int, strokeDp: Int, radiusDp: Int) = GradientDrawable().apply {
        cornerRadius = dp(radiusDp).toFloat(); setColor(fill); setStroke(maxOf(1, dp(strokeDp)), stroke)
    }

    // Text direction follows the active UI language.
    private val contentDir get() = if (Lang.ar) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR

    // A label whose start edge follows the active UI language. setTextSize here is
    // sp, so the user's font-size setting keeps working.
    private fun label(t: String, sp: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = t; setTextSize(sp); setTextColor(color)
            gravity = Gravity.START; textDirection = contentDir
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    /**
     * Cards are not built here: the grid stays empty until onResume calls rebuild.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val m = resources.displayMetrics
        // The reference canvas is centred in the window; offsets are clamped at zero.
        val offX = Math.max(0, ((m.widthPixels - 936 * scale) / 2f).toInt())
        // At 1920x1080 and scale 2.051 the canvas is 1920x1076.9, so offX is 0 and offY is 1 (from
        // 1.54).
        val offY = Math.max(0, ((m.heightPixels - 525 * scale) / 2f).toInt())

        // The root is fixed left-to-right, so the left margins set by placeAt keep the same
        // positions in Arabic, while each label sets its own text direction.
        val root = FrameLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
        // The backdrop fills the window behind the content.
        root.addView(InputsBackdrop(this), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val title = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        title.addView(lab(tr("EVERYTHING CONNECTED"), 7f, 0xFF7F93C4.toInt()).apply {
            if (!Lang.ar) letterSpacing = 0.2f
        })
        title.addView(lab(tr("Inputs and TV"), 24f, 0xFFFFFFFF.toInt(), bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = rp(8) }
        })
        title.addView(lab(tr("Your devices. Your channels. One place."), 10.5f, 0xFFA9B8DC.toInt()).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = rp(3) }
        })
        // The title block sits at reference point (40, 53), is 420 units wide and wraps its
        // height.
        placeAt(root, offX, offY, title, 40f, 53f, rp(420), FrameLayout.LayoutParams.WRAP_CONTENT)

        // Created here but placed in the heading row further down; each press flips customizing,
        // and rebuild then changes tile text, status text, click behaviour and which inputs are
        // listed.
        customizeBtn = pill(tr("Customize inputs"), fontRef = 7.5f, hRef = 20f) { customizing = !customizing; rebuild() }
        // The header tools are anchored to the right edge, so the row grows leftwards.
        val header = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        refreshBtn = pill(tr("Refresh inputs") + " ↻") { rebuild() }
        header.addView(refreshBtn)
        header.addView(pill(tr("Diagnose inputs")) { diagnose() })
        header.addView(pill(tr("Alternate HDMI player")) { alternateHdmi() })
        header.addView(pill(tr("TV settings")) {
            if (!TvActions.settings(this)) say(tr("Could not open"))
        }.also { (it.layoutParams as LinearLayout.LayoutParams).marginEnd = 0 })
        // With END gravity, rightMargin is measured from the window's right edge; adding offX
        // lines the row up with the canvas edge at reference x 890 (936 minus 46).
        val headerLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END).apply { rightMargin = offX + rp(46f); topMargin = offY + rp(71f) }
        root.addView(header, headerLp)

        // Input list: heading, status line and the scrolling card grid.
        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A FrameLayout lets the heading and the Customize button share the same 20-unit band at
        // opposite edges, with the help line placed 25 units down.
        val head = FrameLayout(this)
        head.addView(lab(tr("Choose a source"), 12.5f, 0xFFFFFFFF.toInt()).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, rp(20f)).apply { leftMargin = rp(4); gravity = Gravity.TOP or Gravity.START }
        })
        (head.getChildAt(0) as TextView).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
        (customizeBtn.layoutParams as LinearLayout.LayoutParams).marginEnd = 0
        head.addView(customizeBtn, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, rp(20f),
            Gravity.TOP or Gravity.END).apply { rightMargin = rp(4) })
        // rebuild sets this line visible whenever a source-list handler exists, even in customize
        // mode.
        helpLine = lab(tr("Open the TV source list below to choose the native input."), 7.5f, 0xFFA9B8DC.toInt()).apply {
            visibility = View.GONE; textDirection = if (Lang.ar) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        }
        head.addView(helpLine, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START).apply { leftMargin = rp(4); topMargin = rp(25f) })
        left.addView(head, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rp(57f)))
        // say and rebuild write here; setting an empty string hides the line through the watcher
        // below.
        status = lab("", 9f, 0xFFA9B8DC.toInt()).apply {
            visibility = View.GONE; setPadding(rp(4), 0, 0, rp(6))
            run {
                // The status line is shown only while it has text.
                addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
                    override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
                    override fun afterTextChanged(e: android.text.Editable?) {
                        visibility = if (e.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                })
            }
        }
        left.addView(status)
        cardsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply { isFillViewport = false; isVerticalScrollBarEnabled = false }
        scroll.addView(cardsBox)
        // A zero height with weight 1 gives the scroll view whatever remains of the 375-unit
        // column after the heading and status line.
        left.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        placeAt(root, offX, offY, left, 36f, 128f, rp(444f), rp(375f))

        // Detail panel for the selected input.
        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(rp(12), rp(12), rp(12), rp(15)) }
        right.minimumHeight = rp(158f)
        // box wants dp, so the pixel radius is divided back by pixels per dp. At scale 2.05 and
        // density 2, rp(12) is 24 px, which gives 12 dp and so 24 px again; maxOf stops a divide
        // by zero when dp(1) is 0.
        right.background = box(0x4D0A1633, 0x33FFFFFF, 1, (rp(12f) / maxOf(1, dp(1))))
        right.addView(lab(tr("WHAT’S ON"), 6.5f, 0xFF7F93C4.toInt()).apply {
            if (!Lang.ar) letterSpacing = 0.2f
        })
        // The panel title is capped at two lines.
        panelTitle = lab("", 16f, 0xFFFFFFFF.toInt()).apply { maxLines = 2 }
        right.addView(panelTitle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = rp(10) })
        panelBody = lab("", 9.5f, 0xFFB9C6E4.toInt())
        right.addView(panelBody, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = rp(14) })
        panelNote = lab(tr("Choose Live TV to see broadcast programme details when available."), 9.5f, 0xFFB9C6E4.toInt())
        right.addView(panelNote, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = rp(14) })
        // These panel actions read sel at click time and do nothing while it is null; updatePanel
        // decides which of them are shown.
        btnOpen = pill(tr("Watch source") + " ↗", fontRef = 8f, hRef = 28f) { sel?.let { open(it.id, it.label) } }
        btnCheck = pill(tr("Check input"), fontRef = 8f, hRef = 28f) { sel?.let { checkInput(it.id, it.label) } }
        btnSetup = pill(tr("Set up channels"), fontRef = 8f, hRef = 28f) { sel?.let { setupChannels(it.id) } }
        btnLive = pill(tr("Open Live TV"), fontRef = 8f, hRef = 28f) { sel?.let { open(it.id, it.label, live = true) } }
        // Not tied to the selection; any exception from the launch is reported only as a failure
        // to open.
        val iptv = pill(tr("Open IPTV") + " ↗", fontRef = 8f, hRef = 28f) { try { IptvRoute.launchWithPin(this) } catch (_: Exception) { say(tr("Could not open")) } }
        val actions1 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions1.addView(btnOpen)
        actions1.addView(iptv)
        actions1.addView(btnCheck)
        val actions2 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions2.addView(btnSetup)
        actions2.addView(btnLive)
        right.addView(actions1, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = rp(18) })
        right.addView(actions2, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = rp(8) })
        val meta = lab(tr("Programme details come from your TV broadcast. HDMI devices and streaming apps manage their own guides."), 7f, 0xFF8EA0CC.toInt())
        right.addView(meta, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = rp(14) })
        // The panel's height wraps its content but never drops below the minimum of 158 units.
        placeAt(root, offX, offY, right, 502f, 132f, rp(395f), LinearLayout.LayoutParams.WRAP_CONTENT)

        setContentView(root)
    }

    // Places a view at reference-canvas coordinates, anchored top-left.
    private fun placeAt(root: FrameLayout, x: Int, y: Int, v: View, lx: Float, ly: Float, w: Int, h: Int) {
        // x and y are pixel offsets of the canvas, while lx and ly are reference units converted
        // through rp.
        root.addView(v, FrameLayout.LayoutParams(w, h, Gravity.TOP or Gravity.START)
            .apply { leftMargin = x + rp(lx); topMargin = y + rp(ly) })
    }

    /**
     * Rebuilding on every resume picks up input, connection and hidden-state changes made while
     * another screen was open.
     */
    override fun onResume() { super.onResume(); rebuild() }

    /**
     * An empty string hides the status line.
     */
    fun say(s: String) { status.text = s }

    /**
     * One line per tile, source-list tile included, as index|title|WxH|lines=…|dir=…|focusable=…;
     * fields read -1 when the title is missing or has not been laid out yet.
     */
    internal fun rowDiagnostics(): List<String> = cards.mapIndexed { index, row ->
        val title = row.findViewWithTag<TextView>("title")
        "$index|${title?.text ?: "<no title>"}|${title?.width ?: -1}x${title?.height ?: -1}" +
            "|lines=${title?.layout?.lineCount ?: -1}|dir=${title?.textDirection ?: -1}" +
            "|focusable=${row.isFocusable}"
    }
    internal fun scrollOffsetY(): Int = scroll.scrollY

    /**
     * fontRef and hRef are reference units; the height is fixed at rp(hRef), and the radius is
     * half of it so the ends are fully round.
     */
    private fun pill(text: String, fontRef: Float = 8.5f, hRef: Float = 29f, go: () -> Unit) = TextView(this).apply {
        this.text = text
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fs(fontRef)); setTextColor(0xFFFFFFFF.toInt()); includeFontPadding = false
        gravity = Gravity.CENTER
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        textDirection = View.TEXT_DIRECTION_LTR
        setPadding(rp(11), 0, rp(11), 0)
        // Converted to dp because box multiplies by density again. For hRef 29 at scale 2.05 and
        // density 2, rp(14.5) is 29 px, which gives 14 dp and so 28 px.
        val radius = (rp(hRef / 2f) / maxOf(1, dp(1))).coerceAtLeast(1)
        // At scale 2.05 and density 2, rp(0.8) is 1 px and 1/2 is 0 dp, so the result is coerced
        // up to 1 dp; this width is used for the unfocused state.
        val focusStroke = (rp(0.8f) / maxOf(1, dp(1))).coerceAtLeast(1)
        // The focused pill takes the accent colour and a thicker stroke.
        background = StateListDrawable().apply {
            // StateListDrawable uses the first state that matches and the empty set matches every
            // state, so the focused entry must be added first.
            addState(intArrayOf(android.R.attr.state_focused), box(Palette.a(0x3C), 0xFF02C8F9.toInt(), 2, radius))
            addState(intArrayOf(), box(0x330A1633, 0x55FFFFFF, focusStroke, radius))
        }
        isFocusable = true; isClickable = true; setOnClickListener { go() }
        // Pills are 8 units apart; callers zero the margin on a row's last pill.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rp(hRef)).apply { marginEnd = rp(8) }
    }

    // A small 2x2 grid glyph shown beside a tile's name.
    private fun gridIcon() = object : View(this) {
        // Reused across draws; only the stroke width is updated.
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = 0xCCC96DF5.toInt()
        }
        override fun onDraw(c: Canvas) {
            // Only the width is read, so the glyph assumes a square view, as its 12x12 layout
            // gives. At 24 px the stroke is 2, the gap 3.36 and each square side 9.32.
            val w = width.toFloat(); p.strokeWidth = w / 12f
            val gap = w * .14f; val s = (w - gap) / 2f - p.strokeWidth / 2f
            for (ix in 0..1) for (iy in 0..1) {
                // With those numbers the columns start at 1 and 14.68 px and the second ends at
                // 24, exactly the view's width.
                val x = ix * (s + gap + p.strokeWidth / 2f) + p.strokeWidth / 2f
                val y = p.strokeWidth / 2f + iy * (s + gap + p.strokeWidth / 2f)
                // Corner radius is a quarter of the square's side.
                c.drawRoundRect(x, y, x + s, y + s, s * .25f, s * .25f, p)
            }
        }
    }

    // A card tile: the name and grid glyph on top, the detail line below.
    private fun tile(name: String, sub: String, dimmed: Boolean, onFocus: () -> Unit, click: () -> Unit): View {
        val tile = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Every tile is at least 93 units tall, so one-line and two-line names still fill rows of
        // the same height.
        tile.minimumHeight = rp(93f); tile.setPadding(rp(13), rp(18), rp(13), rp(15))
        val radius = (rp(12f) / maxOf(1, dp(1))).coerceAtLeast(1)
        val focusStroke = (rp(0.8f) / maxOf(1, dp(1))).coerceAtLeast(1)
        val titleRow = LinearLayout(tile.context).apply { orientation = LinearLayout.HORIZONTAL }
        // Long names wrap to at most two lines.
        val nameView = lab(name, 13f, 0xFFFFFFFF.toInt()).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            // rowDiagnostics finds the name view through this tag.
            tag = "title"
            setLineSpacing(0f, 1.25f)
        }
        // A zero width with weight 1 lets the name take only the space left after the glyph, so it
        // wraps before reaching it.
        titleRow.addView(nameView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The glyph sits in the title row after the name.
        val icon = gridIcon()
        titleRow.addView(icon, LinearLayout.LayoutParams(rp(12f), rp(12f)).apply {
            // The negative top margin lifts the glyph to line up with the name's first line.
            marginStart = rp(8); topMargin = rp(-4)
        })
        tile.addView(titleRow)
        val detail = lab(sub, 7.5f, 0xFF9FB3D9.toInt())
        tile.addView(detail, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = rp(11) })
        tile.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), box(0x2A4B7DFF, 0xFF02C8F9.toInt(), 2, radius))
            addState(intArrayOf(), box(0x330A1633, 0x33FFFFFF, focusStroke, radius))
        }
        tile.alpha = if (dimmed) 0.55f else 1f
        tile.isFocusable = true; tile.isClickable = true
        // rebuild matches this text to find the previously focused tile, so when two tiles share a
        // name focus returns to the first of them.
        tile.contentDescription = name
        tile.setOnClickListener { click() }
        // The focus callback updates the selection; the scroll is posted so it runs once the tile
        // has been laid out.
        tile.setOnFocusChangeListener { v, f ->
            if (f) {
                onFocus()
                // Scroll the focused tile into view.
                v.post { v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), /*immediate=*/ false) }
            }
        }
        return tile
    }

    private fun card(e: InputsModel.Entry, isHidden: Boolean, go: () -> Unit): View {
        val sep = " · "
        // Gives "kind · state", and customize mode adds " · Hidden" or " · Shown".
        val detail = tr(InputsModel.kindKey(e.kind)) + sep + tr(InputsModel.stateKey(e.state))
        return tile(
            name = e.label,
            sub = if (customizing) detail + sep + tr(if (isHidden) "Hidden" else "Shown") else detail,
            dimmed = customizing && isHidden,
            onFocus = { sel = e; updatePanel() }, click = go)
    }

    // A tile that opens the device's own source list.
    private fun sourceCard(pkg: String) = tile(
        name = tr("TV source list") + " · " + TvActions.appLabel(this, pkg),
        sub = tr("Open the device's native source list"),
        dimmed = false, onFocus = { sel = null; updatePanel() },
        click = { TvActions.openSourceListWithPin(this) { say(tr("Could not open") + HdmiDiag.suffix()) } })

    /**
     * Renders the panel from sel and customizing; it runs on every tile focus and once after each
     * rebuild.
     */
    private fun updatePanel() {
        val e = sel
        panelTitle.text = e?.label ?: tr("No source information")
        // The note stays visible when nothing is selected, and is hidden only for entries whose
        // kind has no channel rows.
        panelNote.visibility = if (e != null && !InputsModel.hasChannelRows(e.kind)) View.GONE else View.VISIBLE
        panelBody.visibility = if (e == null) View.GONE else View.VISIBLE
        val sep = " · "
        panelBody.text = when {
            e == null -> ""
            customizing -> tr("Press OK to show or hide an input. Nothing is removed from the TV.")
            else -> tr(InputsModel.kindKey(e.kind)) + sep + tr(InputsModel.stateKey(e.state))
        }
        // The Watch button is hidden while customizing, and dimmed and disabled when nothing is
        // selected.
        btnOpen.visibility = if (customizing) View.GONE else View.VISIBLE
        btnOpen.alpha = if (e == null) 0.45f else 1f
        btnOpen.isEnabled = e != null
        // Check input appears only for passthrough inputs outside customize mode.
        btnCheck.visibility = if (e != null && !customizing && e.passthrough) View.VISIBLE else View.GONE
        val hasGuide = e != null && !customizing && InputsModel.hasChannelRows(e.kind)
        btnSetup.visibility = if (hasGuide) View.VISIBLE else View.GONE
        btnLive.visibility = if (hasGuide) View.VISIBLE else View.GONE
    }

    private fun rebuild() {
        // Remember the focused card so selection and focus can return to it.
        val keepLabel = currentFocus?.contentDescription

        // The input list is read again from the platform on each rebuild instead of being cached.
        val all = TvActions.inputs(this)
        infos = all.associateBy { it.id }
        // Each entry keeps the id, a cleaned label, kind, connection state and passthrough flag,
        // and InputsModel.order fixes the display order.
        val entries = InputsModel.order(all.map {
            InputsModel.Entry(it.id, InputsModel.cleanLabel(TvActions.inputLabel(this, it), it.id),
                InputsModel.kindOf(it.type), InputsModel.stateOf(TvActions.inputConnected(this, it)),
                it.isPassthroughInput)
        })
        // Hidden ids are pruned against the current input ids before use.
        val hidden = InputsModel.prune(InputPrefs.hidden(this), entries.map { it.id })
        // Customize mode lists every entry so hidden ones can be toggled back on.
        val shown = if (customizing) entries else InputsModel.visible(entries, hidden)

        customizeBtn.text = tr(if (customizing) "Done" else "Customize inputs")
        // The order of cases matters: with no inputs but a source-list handler the text is empty
        // and the source tile shows alone, and the customizing hint appears only when inputs
        // exist.
        status.text = when {
            entries.isEmpty() && TvActions.sourceListHandler(this) == null -> tr("No inputs reported by this device")
            entries.isEmpty() -> ""
            customizing -> tr("Press OK to show or hide an input. Nothing is removed from the TV.")
            shown.isEmpty() -> tr("All inputs are hidden. Press Customize inputs to show them.")
            else -> ""
        }

        // Both the view tree and the card list are cleared, so diagnostics and focus restore see
        // only the new tiles.
        cardsBox.removeAllViews(); cards.clear()
        // The source-list tile is left out in customize mode, since it is not an entry that can be
        // hidden.
        val sourceList = if (customizing) null else TvActions.sourceListHandler(this)
        helpLine.visibility = if (TvActions.sourceListHandler(this) != null) View.VISIBLE else View.GONE
        val tiles = ArrayList<View>()
        // Added first, so the source-list tile takes the top-left cell.
        sourceList?.let { tiles.add(sourceCard(it)) }
        shown.forEach { tiles.add(card(it, hidden.contains(it.id)) {
            // In customize mode a click toggles the id and rebuilds, and focus returns to the same
            // tile by its name.
            if (customizing) { InputPrefs.setHidden(this, InputsModel.toggle(InputPrefs.hidden(this), it.id)); rebuild() }
            else open(it.id, it.label)
        }) }
        // Two cards per row; an odd last row is padded with an empty cell.
        for (i in 0 until tiles.size step 2) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (c in 0 until 2) {
                val child = tiles.getOrNull(i + c)
                // With 5 tiles the rows start at 0, 2 and 4, and the last row gets tile 4 plus a
                // blank cell.
                if (child == null) row.addView(View(this), cellLp())
                else { cards.add(child); row.addView(child, cellLp()) }
            }
            cardsBox.addView(row)
        }
        // There is no selection on the first build or when the source-list tile had focus;
        // otherwise the entry with the same name is chosen, or else the first shown entry. The
        // name here must stay built exactly as in sourceCard.
        val prefer = if (firstBuild || (sourceList != null &&
                keepLabel == tr("TV source list") + " · " + TvActions.appLabel(this, sourceList)))
            null else shown.firstOrNull { it.label == keepLabel } ?: shown.firstOrNull()
        // The panel is rendered from prefer first; the focus request below then fires onFocus,
        // which can set sel again.
        sel = prefer; updatePanel()
        if (firstBuild) {
            firstBuild = false
            // On the first build, focus starts on Refresh.
            refreshBtn.requestFocus()
        } else {
            // Focus goes to the tile with the same name, else the first tile; with no tiles
            // nothing is focused.
            cards.firstOrNull { it.contentDescription == keepLabel }?.requestFocus()
                ?: cards.firstOrNull()?.requestFocus()
        }
    }

    private fun handlerText(intent: Intent, own: Boolean): String {
        // A failure to resolve is treated like having no handler.
        val resolved = try { intent.resolveActivity(packageManager) } catch (_: Exception) { null }
        // Checked in this order: no handler, then App lock, then the handling app; own changes
        // only the wording of the first case.
        return when {
            resolved == null -> tr(if (own) "no app handles it, this app's own screen is used" else "no app handles it")
            TvActions.lockedHandler(this, intent) != null -> tr("locked by App lock")
            else -> trf("handled by %s", TvActions.appLabel(this, resolved.packageName))
        }
    }

    // A factual snapshot of what the TV reports for each input, not a test.
    private fun diagnose() {
        val report = StringBuilder(tr("What the TV reports for each input. This is not a cable test."))
        report.append("\n\n")
        val entries = TvActions.inputs(this)
        val sourceList = TvActions.sourceListHandler(this)
        val sep = " · "
        // The lock check uses the VIEW_INPUTS intent, while the handler label comes from
        // sourceListHandler.
        report.append(trf("Source list: %s",
            if (sourceList == null) tr("no app handles it")
            else if (TvActions.lockedHandler(this, Intent("com.android.tv.action.VIEW_INPUTS")) != null) tr("locked by App lock")
            else trf("handled by %s", TvActions.appLabel(this, sourceList))))
        report.append("\n")
        if (entries.isEmpty()) { report.append("\n").append(tr("No inputs reported by this device")) }
        entries.forEach { input ->
            val label = InputsModel.cleanLabel(TvActions.inputLabel(this, input), input.id)
            report.append("\n").append(label).append(sep)
                .append(tr(InputsModel.kindKey(InputsModel.kindOf(input.type)))).append(sep)
                .append(tr(InputsModel.stateKey(InputsModel.stateOf(TvActions.inputConnected(this, input)))))
                .append("\n")
            // Passthrough inputs report who handles their passthrough channel URI; other inputs
            // report whether they offer setup and who handles the channel list.
            if (input.isPassthroughInput) {
                val handler = handlerText(Intent(Intent.ACTION_VIEW,
                    TvContract.buildChannelUriForPassthroughInput(input.id)), true)
                report.append("  ").append(trf("Route: %s", handler)).append("\n")
            } else {
                // An exception from createSetupIntent counts as not offered.
                val offers = try { input.createSetupIntent() != null } catch (_: Exception) { false }
                report.append("  ").append(trf("Setup: %s",
                    tr(if (offers) "offered by the input" else "not offered to apps"))).append("\n")
                val handler = handlerText(Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI), false)
                report.append("  ").append(trf("Live TV: %s", handler)).append("\n")
            }
        }
        // The report is only shown, with nothing acted on; Done just closes the dialog.
        AlertDialog.Builder(this).setTitle(tr("Diagnose inputs")).setMessage(report.toString())
            .setPositiveButton(tr("Done"), null).show()
    }

    // Switches to the input; if that fails, Live TV explains why and falls back to
    // settings, while a named input just reports the failure.
    private fun open(id: String, label: String, live: Boolean = false) {
        // Looks the id up in the map from the last rebuild; an unknown id reports a failure to
        // open.
        val target = infos[id]
        if (target == null) { say(tr("Could not open")); return }
        // For Live TV the reason comes from whyFromTrail applied to HdmiDiag.suffix(), and that
        // suffix is added to both messages.
        TvActions.openInputInfoWithPin(this, target) {
            if (live) guided(tr(InputsModel.whyKey(
                InputsModel.whyFromTrail(HdmiDiag.suffix()), true)) + HdmiDiag.suffix())
            else say(trf("Could not switch to %s", label) + HdmiDiag.suffix())
        }
    }

    // Shows the message and opens TV settings as the fallback.
    fun guided(msg: String) {
        say(msg)
        // When settings cannot be opened, the message stays and a "Could not open" line is added
        // below it.
        if (!TvActions.settings(this)) say(msg + "\n" + tr("Could not open"))
    }

    /**
     * Asks for a PIN only when the input's package requires one, then goes on to the overload with
     * that package marked as already checked.
     */
    private fun setupChannels(id: String) {
        val target = infos[id]
        if (target == null) { guided(tr(InputsModel.whyKey(InputsModel.Why.OTHER, false))); return }
        // Any error reading serviceInfo leaves pkg null, which skips the PIN step.
        val pkg = try { target.serviceInfo?.packageName } catch (_: Exception) { null }
        if (pkg != null && AppGuard.requiresPin(this, pkg))
            AppGuard.pinThen(this, "PIN for " + TvActions.inputLabel(this, target)) {
                setupChannels(target, pkg)
            }
        else setupChannels(target, null)
    }

    // checkedPkg is the input's package whose PIN was already entered, if any.
    private fun setupChannels(target: TvInputInfo, checkedPkg: String?) {
        val intent = try { target.createSetupIntent() } catch (_: Exception) { null }
        // A missing setup intent and a failed launch give different reasons through whyOf.
        if (intent == null) { guided(tr(InputsModel.whyKey(InputsModel.whyOf(true, null), false))); return }
        // A non-null locked handler stops here before anything is launched.
        if (TvActions.lockedHandler(this, intent, checkedPkg) != null) { say(tr("Locked by App lock")); return }
        // Launched with FLAG_ACTIVITY_NEW_TASK; any exception is turned into a guided reason and
        // the settings fallback.
        try { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {
            guided(tr(InputsModel.whyKey(InputsModel.whyOf(false, e), false)))
        }
    }

    // Opens the selected HDMI input in the dedicated viewer.
    private fun alternateHdmi() {
        val current = sel
        // Works only for a selected passthrough input; otherwise it asks the user to select an
        // HDMI input.
        if (current != null && current.passthrough) { checkInput(current.id, current.label); return }
        say(tr("Select an HDMI input first"))
    }

    private fun checkInput(id: String, label: String) {
        // InputViewActivity.open returns false when the viewer could not be opened, and the
        // failure is reported with the input's name.
        if (!InputViewActivity.open(this, id, label)) say(trf("Could not switch to %s", label))
    }
}
