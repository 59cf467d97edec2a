package com.melsavo.os

import org.json.JSONObject

// Every call re-checks the bound account before AND after, so a reply that resolves after an
// account switch throws AccountChanged instead of being used.
class GuardedNet(private val inner: MatchesPicker.Net, private val bound: String,
                 private val current: () -> String) : MatchesPicker.Net {
    private inline fun <T> guard(f: () -> T): T {
        // The check before the call keeps a request from being sent for a stale account.
        if (current() != bound) throw MatchesPicker.AccountChanged()
        // The check after the call catches a switch while the request was in flight; the result is
        // then discarded.
        return f().also { if (current() != bound) throw MatchesPicker.AccountChanged() }
    }
    override fun settings() = guard { inner.settings() }
    override fun post(body: JSONObject) = guard { inner.post(body) }
    override fun competitions() = guard { inner.competitions() }
    override fun teams(comp: String) = guard { inner.teams(comp) }
}
