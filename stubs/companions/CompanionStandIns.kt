// Stands in for the three companion apps the launcher drives by broadcast: the IPTV app
// (com.melsavo.iptv, its ControlReceiver), the radio app (com.melsavo.radio, its InputReceiver) and the
// cleaner (com.melsavo.cleaner, its InputReceiver). Each answers what IptvBridge, RadioBridge and
// CleanerBridge send, as those bridges read it: the component, action and extras they set, the
// result extras they read ("status", "why", "json"). install() puts the package on the Robolectric
// device and registers its receiver behind the IPTV_CONTROL permission.
package com.melsavo.os.stubs

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

const val CONTROL_PERMISSION = "com.melsavo.permission.IPTV_CONTROL"

/** Puts [pkg] on the device with a launchable [activity] and registers [r] for [actions]. */
fun installCompanion(app: Application, pkg: String, activity: String, r: BroadcastReceiver, vararg actions: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
        activities = arrayOf(ActivityInfo().apply { packageName = pkg; name = activity })
    })
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
    pm.addResolveInfoForIntent(launch, android.content.pm.ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = activity; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
    })
    app.registerReceiver(r, IntentFilter().apply { actions.forEach { addAction(it) } }, CONTROL_PERMISSION, null)
}

/** The IPTV app: a channel list, favourites, sources it accepts, and what it was told to do. */
class IptvStandIn(private val ctx: Context) : BroadcastReceiver() {
    val channels = JSONArray()
        .put(JSONObject().put("id", "a1b2c3d4e5f6").put("name", "News 24"))
        .put(JSONObject().put("id", "0f1e2d3c4b5a").put("name", "Sport One"))
    val favs = mutableListOf("News 24")
    val commands = mutableListOf<Bundle>()
    val sources = mutableListOf<String>()
    val inputs = mutableListOf<String>()

    override fun onReceive(c: Context, i: Intent) {
        if (i.component?.className != "com.melsavo.iptv.ControlReceiver") return
        when (i.action) {
            "com.melsavo.iptv.COMMAND" -> commands.add(i.extras!!)
            "com.melsavo.iptv.ADD_SOURCE" -> {
                val k = i.getStringExtra("k")
                val f1 = i.getStringExtra("f1")
                // A file source names a staged upload, read once through the launcher's provider.
                val body = when (k) {
                    "link" -> f1?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                    "file" -> try {
                        ctx.contentResolver.openInputStream(Uri.parse("content://com.melsavo.os.legacy/upload/$f1"))!!.use { it.bufferedReader().readText() }
                    } catch (e: Exception) { null }
                    "xtream", "stalker" -> f1?.takeIf { i.getStringExtra("f2") != null }
                    else -> null
                }
                val ok = body != null && (k != "file" || body.startsWith("#EXTM3U"))
                if (ok) sources.add("$k:$body")
                setResultExtras(Bundle().apply {
                    putString("status", if (ok) "accepted" else "rejected")
                    if (!ok) putString("why", "invalid $k")
                })
            }
            "com.melsavo.iptv.LIST" -> setResultExtras(Bundle().apply { putString("json", channels.toString()) })
            "com.melsavo.iptv.FIND" -> {
                val q = i.getStringExtra("q").orEmpty().lowercase()
                val hits = JSONArray()
                for (n in 0 until channels.length()) channels.getJSONObject(n).let { if (it.getString("name").lowercase().contains(q)) hits.put(it) }
                setResultExtras(Bundle().apply { putString("json", hits.toString()) })
            }
            "com.melsavo.iptv.FAVS" -> setResultExtras(Bundle().apply {
                putString("json", JSONObject().put("stamp", stamp()).put("names", JSONArray(favs)).toString())
            })
            "com.melsavo.iptv.INPUT" -> {
                val a = i.getStringExtra("a")
                inputs.add("$a ${i.getStringExtra("k") ?: i.getStringExtra("t")}")
                // A web-sourced caller first probes that this version takes web input.
                setResultExtras(Bundle().apply { putString("status", if (a == "webprobe") "web1" else "ok") })
            }
        }
    }

    /** The favourites snapshot's stamp: 8 hex digits that change with the list. */
    fun stamp(): String = "%08x".format(favs.hashCode())

    fun install(app: Application) = installCompanion(app, "com.melsavo.iptv", "com.melsavo.iptv.IptvActivity", this,
        "com.melsavo.iptv.COMMAND", "com.melsavo.iptv.ADD_SOURCE", "com.melsavo.iptv.LIST", "com.melsavo.iptv.FIND",
        "com.melsavo.iptv.FAVS", "com.melsavo.iptv.INPUT")
}

/** The radio app or the cleaner: takes input while it shows a screen, and reports itself in front. */
class InputStandIn(val pkg: String) : BroadcastReceiver() {
    var screen = true
    val inputs = mutableListOf<String>()

    override fun onReceive(c: Context, i: Intent) {
        if (i.component != ComponentName(pkg, "$pkg.InputReceiver") || i.action != "$pkg.INPUT") return
        if (screen) inputs.add("${i.getStringExtra("a")} ${i.getStringExtra("k") ?: i.getStringExtra("t")}")
        setResultExtras(Bundle().apply { putString("status", if (screen) "ok" else "no screen") })
    }

    /** The FRONT report the app sends when it comes to the front or leaves it, stamped [ts]. */
    fun front(ctx: Context, f: Boolean, ts: Long = System.currentTimeMillis()) =
        ctx.sendBroadcast(Intent("$pkg.FRONT").setPackage("com.melsavo.os").putExtra("f", f).putExtra("ts", ts))

    fun install(app: Application) = installCompanion(app, pkg, "$pkg.MainActivity", this, "$pkg.INPUT")
}
