/*
 * fetch sends an ordered broadcast to a fixed receiver of the legacy app, guarded by the
 * IPTV_CONTROL permission. It blocks on a latch that the result receiver releases, then passes the
 * returned json string to parse. parse keeps unique competition codes from comps, uses each code
 * as its own name and adds an empty teams list.
 */
package com.melsavo.os

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.BroadcastReceiver
import android.os.Bundle

import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

// Pulls the user's matches choice from the installed legacy launcher and maps it to a settings-like payload.
// Timeout, a missing reply, a wrong version or a malformed reply all give Failed.
object MatchesLegacyPull {
  const val ACTION = "com.melsavo.iptv.MATCHES_LOCAL_GET"
  const val RECEIVER = "com.melsavo.iptv.MatchesLocalGetReceiver"
  /**
   * Codes are 1 to 16 letters, digits, underscores or hyphens: ab-1 passes, while a 17-character
   * code or one containing a space is dropped.
   */
  private val CODE = Regex("^[A-Za-z0-9_-]{1,16}$")

  // Untrusted input: every failure is Failed.
  fun parse(json: String?): MatchesRefresh.Pull {
    // Replies longer than 8192 characters are refused before any JSON parsing.
    if (json == null || json.length > 8192) return MatchesRefresh.Pull.Failed
    return try {
      val o = JSONObject(json)
      if (o.optInt("v") != 1) return MatchesRefresh.Pull.Failed
      val src = o.optJSONArray("comps") ?: return MatchesRefresh.Pull.Failed
      val safe = JSONArray(); val seen = HashSet<String>()
      // Only the first 30 entries are examined, so a code first appearing at index 30 or later is
      // never kept, even if earlier entries were dropped.
      for (i in 0 until minOf(src.length(), 30)) {
        val code = src.optJSONObject(i)?.optString("code") ?: continue
        if (!code.matches(CODE) || !seen.add(code)) continue // malformed/duplicate codes are dropped, not fatal
        safe.put(JSONObject().put("code", code).put("name", code))
      }
      // A reply with nothing usable means there is no choice to migrate.
      if (safe.length() == 0) return MatchesRefresh.Pull.Ok(null)
      MatchesRefresh.Pull.Ok(JSONObject().put("comps", safe).put("teams", JSONArray()))
    } catch (_: Exception) { MatchesRefresh.Pull.Failed }
  }

  // Synchronous ordered-broadcast round trip: waits up to 3 seconds for the result receiver to run.
  fun fetch(ctx: Context): MatchesRefresh.Pull {
    // A device without the legacy app has nothing to migrate, which is not a failure.
    if (!IptvBridge.installed(ctx)) return MatchesRefresh.Pull.Ok(null)
    val latch = CountDownLatch(1); var out: String? = null
    val rcv = object : BroadcastReceiver() {
      // out is written here and read after await; the latch's countDown makes the write visible to
      // the waiting thread.
      override fun onReceive(c: Context, i: Intent) { out = getResultExtras(false)?.getString("json"); latch.countDown() }
    }
    return try {
      ctx.sendOrderedBroadcast(
        Intent(ACTION).setComponent(ComponentName(IptvBridge.PKG, RECEIVER)),
        IptvBridge.PERMISSION, rcv, null, 0, null, Bundle(),
      )
      if (!latch.await(3L, TimeUnit.SECONDS)) MatchesRefresh.Pull.Failed else parse(out)
    } catch (_: Exception) { MatchesRefresh.Pull.Failed }
  }
}
