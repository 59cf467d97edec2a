package com.melsavo.os

import org.json.JSONObject

/** Blocking HTTP calls used by the relay. */
interface RelayNet {
    fun challenge(uid: String, dev: String): JSONObject
    fun enroll(access: String, pub: String, ticket: String, hw: Boolean): JSONObject
    /**
     * RelayLinker reads code, uid and ttl from this response.
     */
    fun linkStart(access: String): JSONObject
    /**
     * RelayLinker treats any state other than approved or none as pending.
     */
    fun linkStatus(access: String): JSONObject
    /** Set this device's visibility. */
    fun toggle(access: String, enabled: Boolean): JSONObject
    /** Defaults to unsupported. */
    fun linkSelf(access: String, pub: String, hw: Boolean): JSONObject = throw CloudException("unsupported")
}
