package com.melsavo.os

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Before fun english() { Lang.set(ctx, Lang.EN) }

    @Test fun accountShowsNotSignedInWithEveryFeatureLockedAtFirst() {
        val a = Robolectric.buildActivity(AccountActivity::class.java, Intent(ctx, AccountActivity::class.java)).setup().get()
        val shown = texts(a.window.decorView)
        assertTrue(shown.contains("Not signed in"))
        assertEquals("[locked] Customization   [locked] Folders   [locked] Profiles   [locked] App lock\n" +
            "bridge (provisional, not built yet)", shown.first { it.startsWith("[") })
    }
}
