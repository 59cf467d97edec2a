package com.melsavo.os

// Phone-remote pairing address and URL.
object WebPair {
    // Log tag for pairing.
    const val TAG = "web"

    // Base URL of the box's web remote.
    fun address(ip: String, port: Int): String = "http://$ip:$port"

    // Page URL with the secret carried in the fragment.
    fun url(ip: String, port: Int, secret: String): String = address(ip, port) + "/#k=" + secret

    // True for the two web pairing modes.
    fun isWebMode(m: String?) = m == "webqr" || m == "webcode"
}
