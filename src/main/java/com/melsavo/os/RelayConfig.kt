package com.melsavo.os

object RelayConfig {
    const val BASE = "https://remote.tvrelay.example"
    /**
     * Control channel endpoint, on the same host as BASE.
     */
    const val WSS = "wss://remote.tvrelay.example/api/remote/tv"

    /** Size cap applied to received favorites. */
    const val FAVS_MAX_BYTES = 2048

    /** Control-channel heartbeat cadence. */
    const val PING_MS = 25_000L
}
