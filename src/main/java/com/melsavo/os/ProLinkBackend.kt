/*
 * Adapts a ProStore to LinkBackend, passing account checks, pairing start and device-code polling
 * straight through to it.
 */
package com.melsavo.os

import org.json.JSONException
import org.json.JSONObject

/** LinkBackend backed by ProStore. */
class ProLinkBackend(private val s: ProStore) : LinkBackend {
    /**
     * True while signed in, and also while a relink is pending.
     */
    override fun hasAccount() = s.signedIn || s.needsRelink
    override fun account() = s.linkedAccount()
    /**
     * A null name is passed on as an empty string.
     */
    @Throws(JSONException::class)
    override fun begin(name: String?): Pair<String, JSONObject> = s.beginPairing(name ?: "")
    @Throws(JSONException::class)
    override fun poll(deviceCode: String): Boolean = s.pollOnce(deviceCode)
}
