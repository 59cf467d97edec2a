// Stands in for the IPTV app's matches choice (com.melsavo.iptv, its MatchesLocalGetReceiver): answers the
// ordered MATCHES_LOCAL_GET broadcast that MatchesLegacyPull sends with the competitions chosen in that
// app, as the "json" result extra in the v1 shape MatchesLegacyPull.parse reads. Install it with
// installCompanion(app, "com.melsavo.iptv", <activity>, MatchesLocalStandIn(...), MATCHES_LOCAL_GET).
package com.melsavo.os.stubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class MatchesLocalStandIn(private val comps: List<String>) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.component?.className != "com.melsavo.iptv.MatchesLocalGetReceiver" || i.action != "com.melsavo.iptv.MATCHES_LOCAL_GET") return
        val list = JSONArray().apply { comps.forEach { put(JSONObject().put("code", it)) } }
        setResultExtras(Bundle().apply { putString("json", JSONObject().put("v", 1).put("comps", list).toString()) })
    }
}
