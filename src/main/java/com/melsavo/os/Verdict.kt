package com.melsavo.os

/** Outcome of an entitlement check: either Ok with the entitlement or Bad with a reason. */
sealed class Verdict {
    /**
     * Sealed, so a when over Ok and Bad needs no else branch.
     */
    class Ok(val e: Entitlement) : Verdict()
    class Bad(val reason: String) : Verdict()
}
