/*
 * Reads the cache snapshot and linked account and renders them through MatchesWire.reply with the
 * current time. The JSON goes back under the key json with result code 1. A failed rate check or
 * cache read still sends a reply, with an unavailable body.
 */
package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

// Answers an ordered MATCHES_GET broadcast with the current matches choice as JSON in the result extras.
class MatchesGetReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, i: Intent) {
    // Plain broadcasts are ignored, since only an ordered broadcast returns result extras to its
    // sender.
    if (i.action != MatchesWire.ACTION_GET || !isOrderedBroadcast) return
    val bundle = Bundle()
    val body = when {
      !MatchesWire.rateOk() -> MatchesWire.unavailable("rate limited")
      else -> try {
        MatchesWire.reply(MatchesCache(ctx).snap(), ProStore(ctx).linkedAccount(), System.currentTimeMillis())
      } catch (_: Exception) { MatchesWire.unavailable("cache") } // any cache error is reported as unavailable
    }
    bundle.putString("json", body)
    setResultExtras(bundle)
    setResultCode(1)
  }
}
