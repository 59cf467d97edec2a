package com.melsavo.os

import android.content.Context

/**
 * Process-scoped start point for the relay client. The client runs only
 * while the relay is enabled and a device id is present; otherwise it is
 * stopped and dropped.
 */
object RelayRunner {
    private var client: RelayClient? = null

    /**
     * Synchronized with stop, so two concurrent calls cannot build two clients.
     */
    @Synchronized
    fun ensure(ctx: Context) {
        val app = ctx.applicationContext
        // The settings are re-read on every call, so disabling the relay takes effect on the next
        // ensure.
        val state = RelayState(app)
        if (!state.enabled || state.deviceId.isEmpty()) {
            client?.stop()
            client = null
            return
        }
        val c = client
        // A running client is reused. A stopped one is replaced by a new client.
        if (c != null && c.isRunning()) {
            c.start()
            return
        }
        client = RelayClient(
            ctx = app,
            state = state,
            signer = KeystoreSigner(),
            net = CloudRelayNet(),
            access = { ProStore(app).relayAccess() },
            deviceId = { ProStore(app).relayDeviceId() },
            localSink = { AndroidSink(app) },
        ).also { it.start() }
    }

    @Synchronized
    fun stop() {
        client?.stop()
        client = null
    }
}
