package com.melsavo.os

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Applies the chosen font to a screen by walking its view tree.
 *
 * Only the typeface family is swapped and the existing style (bold/italic) is kept. Colour, size and
 * alignment are untouched.
 */
object FontApplier {

    /**
     * The system font returns before the walk, so no views are changed and no listeners are set.
     */
    fun apply(root: View, mode: String) {
        val family = FontPref.family(mode) ?: return
        walk(root, family)
    }

    private fun walk(v: View, family: String) {
        if (v is TextView) {
            // A view with no typeface counts as normal style, so only bold or italic carry over to
            // the new family.
            val style = v.typeface?.style ?: Typeface.NORMAL
            v.typeface = Typeface.create(family, style)
        }
        if (v is ViewGroup) {
            // Views attached after the walk would keep the default font, so newly attached subtrees are
            // swept as they arrive.
            v.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    if (child != null) walk(child, family)
                }
                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
            for (i in 0 until v.childCount) walk(v.getChildAt(i), family)
        }
    }
}
