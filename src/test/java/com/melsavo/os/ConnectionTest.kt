package com.melsavo.os

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.IpPrefix
import android.provider.Settings
import com.melsavo.os.stubs.StandIns
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    @Before fun english() = Lang.set(app, Lang.EN)

    @Test fun theScreenShowsTheLinkAndRatesAQualityTestAgainstTheStandIns() {
        StandIns.up()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val gw = InetAddress.getByName("192.168.1.1")
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            interfaceName = "eth0"
            addLinkAddress(LinkAddress("192.168.1.20/24"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), gw, "eth0"))
            setDnsServers(listOf(gw))
        })
        val a = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        val info = { TvTestKit.texts(a.window.decorView)[1] }
        assertEquals("Type: Ethernet (internet reachable)\nIP address: 192.168.1.20\nGateway: 192.168.1.1\nDNS: 192.168.1.1", info())

        TvTestKit.click(a.window.decorView, "Test connection quality")
        assertTrue(TvTestKit.waitFor(maxSteps = 4000) { info().contains("Rating: ") })
        val shown = info()
        assertTrue(shown, Regex("Latency: \\d+ ms\nDownload: \\d+\\.\\d Mbps \\(measured now\\)\nRating: (Good|Fair|Poor) ").containsMatchIn(shown))

        TvTestKit.click(a.window.decorView, "Wi-Fi settings")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }
}
