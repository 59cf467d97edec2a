package com.melsavo.os

/** The one provider seam. Default = [NoMatches]. */
object Matches {
    /**
     * Volatile so a provider swapped on one thread is seen by readers on others.
     */
    @Volatile var provider: MatchesProvider = NoMatches
}
