package com.melsavo.os

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Studio picker (TV) — shows the theme catalog as cards in rows of three, each a preview in
 * the theme's colors or its downloaded picture. Locked themes open the account screen;
 * selecting any other theme persists it and redraws the studio.
 */
class StudioActivity : ScaledActivity() {
    private lateinit var col: LinearLayout
    private var focusId: String? = null
    private var statusLine: TextView? = null

    // Per-theme "redraw the picture + overlay" closures, keyed by theme id. Each card
    // registers one in card(); the ThemeSync listener runs one to paint a card whose
    // picture just downloaded, without re-running the whole render().
    private val redraws = HashMap<String, () -> Unit>()

    // Decoded theme-picture cache (sized by bitmap byte count) + one worker thread
    // for decoding.
    internal val cache = StudioCache()
    internal val worker = Executors.newSingleThreadExecutor()

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Queued decodes are dropped before the cache is emptied; a decode already running can still
     * finish, and its result is skipped because the activity is finishing.
     */
    override fun onDestroy() {
        worker.shutdownNow()
        cache.evictAll()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(28), dp(48), dp(24))
            background = CoverBackground(context)
        }
        // The whole studio is one scroll view.
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(0xFF050A1C.toInt())
            addView(col, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        })
    }

    private fun tv(t: String, sz: Float, c: Int = Color.WHITE) = TextView(this).apply {
        text = t; textSize = sz; setTextColor(c)
    }

    private fun btn(t: String, f: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; setTextColor(Color.WHITE); textSize = 13f; isFocusable = true
        minHeight = 0; minimumHeight = 0; setPadding(dp(14), dp(7), dp(14), dp(7))
        background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat(); setColor(0x55000000); setStroke(dp(1), 0x44FFFFFF)
        }
        setOnFocusChangeListener { v, hasFocus ->
            v.background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(if (hasFocus) Palette.a(0x66) else 0x55000000)
                setStroke(dp(if (hasFocus) 3 else 1), if (hasFocus) Color.WHITE else 0x44FFFFFF)
            }
        }
        setOnClickListener { f() }
    }

    override fun onResume() {
        super.onResume()
        render()
        // Downloads repaint the card of the theme they belong to (an empty id repaints all).
        ThemeSync.listener = { id ->
            if (id.isEmpty()) redraws.values.forEach { it() } else redraws[id]?.invoke()
            updateStatus()
        }
        // Runs after the listener is set, so the refresh's download events reach the cards.
        ThemeSync.refresh(this, true)
    }
    /**
     * Cleared on pause so downloads don't repaint views while the studio is not showing.
     */
    override fun onPause() { ThemeSync.listener = null; super.onPause() }

    /** A wallpaper sent from the phone shows instead of the theme picture. */
    private fun phoneWallpaperOn(): Boolean =
        WallpaperReceiver.file(this).run { exists() && length() > 0 }

    private fun updateStatus() {
        val line = statusLine ?: return
        val all = ThemeCatalog.cached(this).filter { it.bgUrl != null }
        // Themes without a picture URL don't count, so a flat-color catalog shows no status line.
        if (all.isEmpty()) { line.text = ""; return }
        val ready = all.count { ThemeCatalog.bgFile(this, it).exists() }
        val err = all.filter { !ThemeCatalog.bgFile(this, it).exists() }
            .mapNotNull { ThemeSync.state(this, it) }
            .firstOrNull { it != "ok" && it != "loading" }  // first state that is an error
        line.text = trf("Theme pictures: %s of %s ready", ready, all.size) +
            if (err != null) "  \u00b7  " + trf("Last error: %s", err) else ""
    }

    /** Decode a downloaded theme picture, subsampled and scaled to a [w] px wide 16:9
     *  bitmap. Called from the worker thread, never the UI thread. */
    internal fun decode(path: String, w: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // A missing or undecodable file gives no width, so the card keeps its color gradient.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Keeps the subsampled width at or above w. For example, a 3840 px source with w = 580
        // gives sample 4 (960 px), because 3840 / 8 = 480 is below 580.
        while (bounds.outWidth / (sample * 2) >= w) sample *= 2
        val src = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 uses 2 bytes per pixel instead of 4, so more cards fit in the cache; the
            // pictures need no alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
        }) ?: return null
        val targetH = w * 9 / 16   // =the card image area
        return if (src.width == w && src.height == targetH) src else
            Bitmap.createScaledBitmap(src, w, targetH, true).also {
                // createScaledBitmap can return the source itself, so the source is recycled only
                // when a new bitmap was made.
                if (it !== src) src.recycle()
            }
    }

    private fun card(t: Theme, store: ThemeStore, cur: Theme, pro: Boolean, imgW: Int): View {
        val r = store.remote(this, t.id)
        // Themes with no remote entry are free only if they are the default theme; remote themes
        // lock only when marked Pro and the user lacks Pro.
        val locked = if (r == null) !(t.id == Themes.default.id || pro) else r.pro && !pro
        val kind = if (r == null) "" else {
            if (r.pro) "  \u00b7 Pro" else "  \u00b7 " + tr("Free")
        }
        val prefix = when {
            t.id == cur.id -> "\u25CF "      // current selection
            locked -> "\uD83D\uDD12 "        // lock glyph
            else -> ""
        }
        // Built-in names go through translation; remote names show as given.
        val base = prefix + (if (r == null) tr(t.name) else t.name) + kind
        val imgH = imgW * 9 / 16
        // The card's image area: the theme's own colors first (instant, no download),
        // replaced by the fetched picture + dim overlay as it arrives.
        val bg = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, t.colors).apply {
                cornerRadius = dp(10).toFloat()
            }
        }
        val overlay = View(this)
        // Download state shown over the image area while the picture isn't showing.
        // Picture themes only — the flat-color card already shows what the theme is.
        val message = TextView(this).apply {
            textSize = 13f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(dp(8), dp(4), dp(8), dp(4))
            setBackgroundColor(0x88000000.toInt()); visibility = View.GONE
        }
        val imageArea = FrameLayout(this).apply {
            addView(bg, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(message, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER))
        }
        val nameText = tv(base, 15f).apply {
            isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), dp(6), dp(4), 0)
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true; isClickable = true
            contentDescription = base
            tag = "theme:" + t.id
            setPadding(dp(6), dp(6), dp(6), dp(6))
            background = cardBackground(t, cur, false)
            setOnFocusChangeListener { v, hasFocus -> v.background = cardBackground(t, cur, hasFocus)
                // Remember the focused theme so render() restores focus here.
                if (hasFocus) focusId = t.id }
            setOnClickListener {
                // A locked theme is never selected here; the account screen is where Pro is
                // obtained.
                if (locked) startActivity(Intent(this@StudioActivity, AccountActivity::class.java))
                else {
                    store.select(this@StudioActivity, t.id)
                    // Keeps focus on the clicked card after the re-render.
                    focusId = t.id
                    render()
                }
            }
            addView(imageArea, LinearLayout.LayoutParams(imgW, imgH))
            addView(nameText, LinearLayout.LayoutParams(imgW, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Paints the downloaded picture (or the user's own custom image) once it exists,
            // else the download state; rerun through redraws as downloads finish.
            redraws[t.id] = {
                val mine = r != null && r.id == CustomTheme.ID && CustomTheme.hasImage(this@StudioActivity)
                val src = when {
                    r == null -> null
                    // Only the custom theme with an image on disk uses the user's file instead of
                    // the catalog picture.
                    mine -> CustomTheme.imageFile(this@StudioActivity)
                    else -> ThemeCatalog.bgFile(this@StudioActivity, r)
                }
                if (r != null && (r.bgUrl != null || mine) && src != null && src.exists()) {
                    message.visibility = View.GONE
                    // The overlay percent becomes black's alpha. For example, 40 gives 40 * 255 /
                    // 100 = 102, which is 0x66000000.
                    overlay.setBackgroundColor((r.overlay * 255 / 100) shl 24)   // 0 = the picture as drawn
                    // Decoded bitmaps are cached per theme revision, custom image revision
                    // and card width; misses decode on the worker thread.
                    val key = "${t.id}_${r.rev}_${if (mine) CustomTheme.imageRev(this@StudioActivity) else 0L}_$imgW"
                    val hit = cache.get(key)
                    if (hit != null) bg.setImageBitmap(hit)
                    else try { worker.execute {
                        // Any decode failure, including running out of memory, leaves the gradient
                        // in place instead of crashing the worker.
                        val b = try { decode(src.path, imgW) } catch (e: Throwable) { null }
                        // The cache takes the bitmap even if the view is gone, so a later render
                        // can reuse it.
                        if (b != null) { cache.put(key, b); runOnUiThread { if (!isFinishing) bg.setImageBitmap(b) } }
                    } } catch (_: RejectedExecutionException) {}
                } else {
                    // Drops any earlier picture and dimming so the gradient background shows
                    // through.
                    bg.setImageDrawable(null); overlay.setBackgroundColor(0)
                    if (r != null && r.bgUrl != null) {
                        val s = ThemeSync.state(this@StudioActivity, r)
                        message.text = tr(when { s == "loading" -> "Downloading..."
                            s == null -> "Picture not downloaded"; else -> "Picture download failed" })
                        message.visibility = View.VISIBLE
                    } else message.visibility = View.GONE
                }
            }
            // Paints the card's initial state at once; later runs come from downloads or Retry.
            redraws[t.id]!!()
        }
    }

    private fun cardBackground(t: Theme, cur: Theme, focused: Boolean) =
        GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(if (focused) 0x55FFFFFF else 0x33000000)
            setStroke(dp(if (focused) 3 else 1), when {
                focused -> Color.WHITE
                t.id == cur.id -> Palette.a(0x99)
                else -> 0x33FFFFFF
            })
        }

    private fun render() {
        // Old closures hold views that are about to be removed, so they must not be run again.
        redraws.clear()   // rebuilt per render
        col.removeAllViews()
        col.addView(tv(tr("Studio"), 28f))
        val pro = ProStore(this).has(ProFeature.Customization)
        val store = ThemeStore(this)
        val cur = store.effective(this)

        // A wallpaper sent from the phone shows instead of the theme picture; offer a
        // button that clears it.
        if (phoneWallpaperOn()) {
            col.addView(tv(trf("Home theme. Current: %s.", cur.name), 15f, 0xFFB8C4E0.toInt())
                .apply { setPadding(0, dp(8), 0, dp(4)) })
            col.addView(tv(tr("A wallpaper sent from the phone is showing instead of the theme picture."),
                15f, 0xFFFFD27A.toInt()).apply { setPadding(0, 0, 0, dp(6)) })
            col.addView(btn(tr("Use theme picture instead")) {
                // Re-render so the wallpaper notice gives way to the plain theme line.
                WallpaperReceiver.clear(this); render()
            }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(8) } })
        } else {
            col.addView(tv(trf("Home theme. Current: %s. A phone wallpaper, if you sent one, still shows instead.", cur.name),
                15f, 0xFFB8C4E0.toInt()).apply { setPadding(0, dp(8), 0, dp(8)) })
        }
        if (!pro) col.addView(tv(tr("Studio themes are a Pro feature.") + " " + tr("Free themes from the website work for everyone."),
            14f, 0xFFB8C4E0.toInt()).apply { setPadding(0, 0, 0, dp(8)) })
        // Live theme-picture status on its own line.
        statusLine = tv("", 13f, 0xFF8FA0C4.toInt()).apply { setPadding(0, 0, 0, dp(6)) }
        col.addView(statusLine)
        col.addView(btn(tr("Retry pictures")) {
            ThemeSync.retry(this)
            updateStatus()
            // Repaints every card, since retry changes download states across all themes.
            redraws.values.forEach { it() }
        }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(10) } })

        // Card image width = a third of the content width, minus per-card margins (dp(8)*2*3).
        val imgW = (resources.displayMetrics.widthPixels - dp(96) - dp(48) - dp(36)) / 3

        // Cards in rows of three.
        store.listed(this).chunked(3).forEach { group ->
            col.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                group.forEach { th ->
                    addView(card(th, store, cur, pro, imgW),
                        LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(8), dp(6), dp(8), dp(6)) })
                }
            })
        }
        updateStatus()
        // Focus the last focused theme, else the current one.
        (col.findViewWithTag<View>("theme:" + (focusId ?: cur.id))
            ?: col.findViewWithTag<View>("theme:" + cur.id))?.requestFocus()
    }
}
