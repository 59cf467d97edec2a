package com.melsavo.os

import android.content.Context

// Default provider -- returns nothing.
object NoMatches : MatchesProvider {
    /**
     * Context is never read, so every call gives the same empty result.
     */
    override fun today(ctx: Context) = emptyList<MatchInfo>()
}
