/*
 * Wraps a no-argument action and runs it each time it is invoked.
 */
package com.melsavo.os

class RoleCardAction(private val def: () -> Unit) : () -> Unit {
    override fun invoke() {
        def.invoke()
    }
}
