package com.melsavo.os

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** "Powered by" caption with the vendor's mark beneath it. */
object AboutLogo {
    const val POWERED = "Powered by"

    /** Asset the mark is packaged as. */
    const val LOGO_ASSET = "powered_logo.png"

    /** Spoken description of the mark. */
    const val LOGO_DESC = "Infinity Software Solutions"

    /**
     * Adds 0.5 to round to the nearest pixel, unlike AboutActivity.dp, which truncates.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Builds the caption and, when the asset loads, the mark. The mark's
     * height follows a fixed 480x113 aspect so it never stretches.
     */
    fun build(c: Context, logoDp: Int = 150): View {
        val box = LinearLayout(c).apply {
            tag = "about-logo"
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // "Powered by" stays above the mark in every language.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            isFocusable = false   // never a D-pad stop; the about page owns focus
            isClickable = false
        }

        box.addView(TextView(c).apply {
            tag = "about-logo-text"; text = POWERED; textSize = 11f
            setTextColor(0xFF8E9BB8.toInt()); gravity = Gravity.CENTER
            // The caption is plain English, laid out left-to-right.
            textDirection = View.TEXT_DIRECTION_LTR
        })

        val logo = try {
            // A missing asset throws and an undecodable one decodes to null; either way only the
            // caption is shown.
            c.assets.open(LOGO_ASSET).use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
        if (logo != null) {
            // The height multiplies before dividing to keep integer precision: with logoDp 150 at
            // density 2, the width is 300 px and the height is 300*113/480 = 70 px.
            box.addView(ImageView(c).apply {
                tag = "about-logo-image"
                setImageBitmap(logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // A spoken name as well as a drawn one: a listener using a screen
                // reader must still learn who is named here.
                contentDescription = LOGO_DESC
                adjustViewBounds = true
            }, LinearLayout.LayoutParams(dp(c, logoDp), dp(c, logoDp) * 113 / 480).apply {
                topMargin = dp(c, 4)
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }
        return box
    }
}
