package com.melsavo.os

import android.content.Context

/** The linked account, or empty when this TV isn't linked. */
internal class ControlServerLinkedSub(private val ctx: Context) :
    () -> String {
    /**
     * Reads ProStore on every call, so a link made after construction is seen.
     */
    override fun invoke(): String = ProStore(ctx).linkedSub()
}
