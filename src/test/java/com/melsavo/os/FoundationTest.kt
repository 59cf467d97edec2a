package com.melsavo.os

import android.content.Intent
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun aboutShowsTheEnglishTextWhenEnglishIsChosen() {
        Lang.set(RuntimeEnvironment.getApplication(), Lang.EN)
        val a = Robolectric.buildActivity(AboutActivity::class.java, Intent()).setup().get()
        val shown = texts(a.window.decorView)
        val raw = a.assets.open("about-en.txt").bufferedReader().readText()
        assertEquals(raw.lines().first().trim(), shown.first())
        assertTrue(shown.contains("Open-source licenses"))
    }

    @Test fun arabicLooksUpAKeyThatOnlyTheSecondTableHeld() {
        assertEquals("لا مباريات اليوم", Lang.translate(true, "No matches today"))
    }
}
