package com.melsavo.os

import android.content.Context
import android.content.Intent

// Entry point for playing an IPTV channel: check() runs the gates (channel exists, playable,
// then ChannelGuard), start() opens the player.
object ChannelLaunch {
    // Denial text to SPEAK/SHOW, or null only for Decision.Allow. Never plays.
    fun check(ctx: Context, id: String, pin: String?): String? {
        // Gates run in order: missing channel, unplayable URL, then ChannelGuard.
        val ch = ChannelStore(ctx).byId(id) ?: return "channel not found on the TV"
        if (!M3u.playable(ch.url)) return "this entry cannot be played in the TV app"
        val pro = ProStore(ctx)
        val d = ChannelGuard.decide(ChannelRules(ctx), id, pin, { pro.has(it) })
        return if (d != ChannelGuard.Decision.Allow) ChannelGuard.text(d) else null
    }

    // Opens the player for the channel, passing the PIN along when given.
    // Returns "ok" or an error text.
    fun start(ctx: Context, id: String, pin: String?): String = try {
        // start runs no gates itself; go through play or check first.
        val i = Intent(ctx, PlayerActivity::class.java).putExtra("id", id)
        // The extra is left absent when no PIN is given.
        if (pin != null) i.putExtra("pin", pin)
        // NEW_TASK is required when ctx is not an Activity; without it startActivity throws.
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "ok"
    } catch (e: Exception) {
        "could not open the player: ${e.javaClass.simpleName}"
    }

    // check, then start ONLY on Allow. Returns "ok" or the denial text.
    fun play(ctx: Context, id: String, pin: String?): String =
        check(ctx, id, pin) ?: start(ctx, id, pin)
}
