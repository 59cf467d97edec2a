package com.melsavo.os

/** Payload of the pairing QR code. */
object PairQr {
    /**
     * The secret is placed as is. m=qr matches the "qr" mode in Pair6Tv.start.
     */
    fun payload(ip: String, secret: String) =
        "melsavo-pair://v2?h=$ip&k=$secret&m=qr"
}
