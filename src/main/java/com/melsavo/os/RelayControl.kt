package com.melsavo.os

import android.content.Context

/** Entry points for the user gestures the relay acts on. */
object RelayControl {

    /** Enroll this TV and arm its channel when the relay is enabled but no
     *  device is linked yet. Runs off the main thread. */
    fun newCode(
        ctx: Context,
        net: RelayNet = CloudRelayNet(),
        signer: RelaySigner = KeystoreSigner(),
        // Default runs the block on a daemon thread.
        run: ((() -> Unit) -> Unit) = { block ->
            Thread({ block() }, "relay-switch").apply { isDaemon = true }.start()
        },
    ) {
        val app = ctx.applicationContext
        val st = RelayState(app)
        // Does nothing unless enabled and unlinked, so an opted-out or already linked TV is
        // untouched.
        if (st.enabled && st.deviceId.isEmpty()) onSwitch(ctx, true, net, signer, run)
    }

    /** Flip the opt-out switch. Local state changes first; the server is
     *  told through [run]. */
    fun onSwitch(
        ctx: Context,
        on: Boolean,
        net: RelayNet = CloudRelayNet(),
        signer: RelaySigner = KeystoreSigner(),
        run: ((() -> Unit) -> Unit) = { block ->
            Thread({ block() }, "relay-switch").apply { isDaemon = true }.start()
        },
    ) {
        val app = ctx.applicationContext
        val st = RelayState(app)
        // Local flags change before any network work, so callers see the new state at once.
        if (on) {
            st.optOut = false
            st.enabled = true
            if (st.deviceId.isEmpty()) {
                run {
                    val r = RelayLinker(st, net, signer,
                        { ProStore(app).relayAccess() },
                        { ProStore(app).relayDeviceId() }).link()
                    // A superseded link leaves lastError as it was.
                    if (r != "superseded") {
                        // Success and a missing sign-in both clear the error instead of showing
                        // it.
                        st.lastError = if (r == "ok" || r == "not signed in") "" else r
                    }
                    if (r == "ok") RelayRunner.ensure(app)
                }
            } else {
                run {
                    try {
                        val tok = ProStore(app).relayAccess()
                        if (tok != null) net.toggle(tok, true)
                    } catch (_: Exception) { /* best effort */ }
                    // The runner starts even when there is no token or the toggle call fails.
                    RelayRunner.ensure(app)
                }
            }
        } else {
            st.optOut = true  // stops zero-touch re-enrollment on the spot
            st.switchOff()
            // Stops the channel locally before the server hears about it, so it closes even if
            // toggle fails.
            RelayRunner.stop()
            run {
                try {
                    val tok = ProStore(app).relayAccess()
                    if (tok != null) net.toggle(tok, false)
                } catch (_: Exception) { /* best effort */ }
            }
        }
    }
}
