// The start command (README): hosts HomeActivity in Robolectric with every stand-in up and prints what the home
// screen shows, one line per row of texts. Before Home starts it gives the program what a TV has and this
// machine lacks: the TV input stand-in with two HDMI inputs (one connected) and a tuner, and a validated
// Ethernet network with a LAN address. Run it with: mvn -B test -Dtest=StartHome
package com.melsavo.os.stubs

import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melsavo.os.HomeActivity
import java.net.InetAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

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
        StubTvInputs.install()
        StubTvInputs.add("hdmi1", "HDMI 1", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED)
        StubTvInputs.add("hdmi2", "HDMI 2", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_DISCONNECTED)
        StubTvInputs.add("tuner", "Antenna", TvInputInfo.TYPE_TUNER, TvInputManager.INPUT_STATE_CONNECTED)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        shadowOf(cm).setLinkProperties(cm.activeNetwork,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.20"), 24)) })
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
