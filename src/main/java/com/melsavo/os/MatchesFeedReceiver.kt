/*
 * Answers ordered matches-feed broadcasts by parsing the request from extras, then building a JSON
 * envelope on a worker thread and returning it in the result extras.
 */
package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

class MatchesFeedReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Only ordered broadcasts are served, because the reply travels back in the result extras.
        if (i.action != MatchesFeed.ACTION_GET || !isOrderedBroadcast) return
        val req = MatchesFeed.parseReq(
            i.getStringExtra("kind") ?: "", i.getStringExtra("comp"),
            i.getIntExtra("days", 14), i.getStringExtra("team")
        )
        // goAsync keeps the broadcast open for the thread; the finally block always finishes it.
        val result = goAsync()
        val app = ctx.applicationContext
        Thread {
            try {
                result.setResultExtras(Bundle().apply {
                    putString("json", if (req == null) MatchesFeed.envelope("unavailable", null, "bad request")
                    else MatchesFeed.serve(MatchesFeed.deps(app), req))
                })
                // Code 1 marks success; the error path leaves the code unchanged.
                result.resultCode = 1
            } catch (_: Exception) {
                try { result.setResultExtras(Bundle().apply { putString("json", MatchesFeed.envelope("unavailable", null, "error")) }) } catch (_: Exception) {}
            } finally { result.finish() }
        }.start()
    }
}
