package com.melsavo.os

/** Named wrapper: runs the role card's default action. */
private class RoleCardDefaultAction(private val def: () -> Unit) : () -> Unit {
    /**
     * Delegates to def on every call, with no ready check, unlike the card actions.
     */
    override fun invoke() = def()
}
