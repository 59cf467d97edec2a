// The start command (README): hosts HomeActivity in Robolectric with every stand-in up and prints what the home
// screen shows, one line per row of texts. Run it with: mvn -B test -Dtest=StartHome
package com.melsavo.os.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melsavo.os.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartHome {
    private fun rows(v: View, out: MutableList<String>) {
        if (v !is ViewGroup || v.visibility != View.VISIBLE) return
        val own = (0 until v.childCount).map { v.getChildAt(it) }
            .filter { it is TextView && it.visibility == View.VISIBLE && it.text.isNotBlank() }
            .map { (it as TextView).text.toString().replace('\n', ' ') }
        if (own.isNotEmpty()) out.add(own.joinToString(" | "))
        for (i in 0 until v.childCount) rows(v.getChildAt(i), out)
    }

    @Test fun start() {
        StandIns.up()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The first fetches run on their own threads and post back to the main thread.
        Thread.sleep(3_000)
        shadowOf(Looper.getMainLooper()).idle()
        val out = ArrayList<String>()
        rows(home.window.decorView, out)
        println("Home screen (stand-ins at ${StandIns.address}):")
        out.forEach { println("  $it") }
    }
}
