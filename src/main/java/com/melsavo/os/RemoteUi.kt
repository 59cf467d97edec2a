package com.melsavo.os

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView

/** The remote settings screen's buttons and panels, in the Account screen's TV style. */
object RemoteUi {
    /**
     * Truncates, e.g. 20 dp at density 1.5 gives 30 px.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /** Button background: translucent dark fill with a thin ring when idle; palette tint and a
     *  thick white ring when focused. */
    private fun bg(ctx: Context, focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(ctx, 20).toFloat()
        setColor(if (focused) Palette.a(0x66) else 0x66000000.toInt())
        setStroke(dp(ctx, if (focused) 3 else 1), if (focused) 0xFFFFFFFF.toInt() else 0x44FFFFFF)
    }

    fun btn(ctx: Context, label: String, size: Float = 16f, onClick: () -> Unit): Button = Button(ctx).apply {
        text = label; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt()); textSize = size; isFocusable = true
        minHeight = 0; minimumHeight = 0; setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        background = bg(ctx, false)
        setOnFocusChangeListener { v, hasFocus -> v.background = bg(ctx, hasFocus) } // white D-pad focus
        setOnClickListener { onClick() }
    }

    /** Panel behind a group of settings: a faint dark fill with a thin light ring. */
    fun card(ctx: Context): Drawable = GradientDrawable().apply {
        cornerRadius = dp(ctx, 18).toFloat(); setColor(0x33000000); setStroke(dp(ctx, 1), 0x33FFFFFF)
    }
}

/** The screens' scrolling backdrop: the cover image behind content that scrolls when it is taller
 *  than the screen. */
object Backdrop {
    fun scroll(activity: Activity, content: View): View = ScrollView(activity).apply {
        isFillViewport = true; background = CoverBackground(activity)
        addView(content, ViewGroup.LayoutParams(-1, -2))
    }
}

/** How this TV shows itself on the LAN: whether it advertises, and under which name. */
class DiscoveryPrefs(ctx: Context) {
    private val prefs = ctx.applicationContext.getSharedPreferences("discovery", Context.MODE_PRIVATE)
    var advertise: Boolean
        get() = prefs.getBoolean("advertise", true)
        set(v) { prefs.edit().putBoolean("advertise", v).apply() }
    var tvName: String
        get() = prefs.getString("tvName", null) ?: ControlServerDefaultTvName()
        set(v) { prefs.edit().putString("tvName", v).apply() }
}
