package com.melsavo.os

import org.json.JSONException
import org.json.JSONObject

/** The app's backend-account surface. */
interface LinkBackend {
    fun hasAccount(): Boolean
    fun account(): String
    /** @throws org.json.JSONException on a malformed response */
    @Throws(JSONException::class)
    fun begin(name: String?): Pair<String, JSONObject>
    /** @throws org.json.JSONException on a malformed response */
    @Throws(JSONException::class)
    fun poll(deviceCode: String): Boolean
}
