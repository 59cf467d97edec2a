/*
 * Implements RelayNet by sending each call as a JSON POST through CloudApi to a fixed relay path,
 * passing the caller's access token for every call except challenge.
 */
package com.melsavo.os

import org.json.JSONObject

class CloudRelayNet(private val api: CloudApi = CloudApi("https://relay.example")) : RelayNet {
    /**
     * Both link calls send an empty JSON body, so only the path and access differ.
     */
    override fun linkStart(access: String) = api.relayPost("/api/remote/tv/link-start", JSONObject(), access)
    override fun linkStatus(access: String) = api.relayPost("/api/remote/tv/link-status", JSONObject(), access)
    override fun enroll(access: String, pub: String, ticket: String, hw: Boolean) =
        api.relayPost("/api/remote/tv/enroll", JSONObject().put("pub", pub).put("ticket", ticket).put("hw", hw), access)
    override fun toggle(access: String, enabled: Boolean) =
        api.relayPost("/api/remote/tv/toggle", JSONObject().put("enabled", enabled), access)
    /**
     * Passes null for access, so uid and dev carry the identity here.
     */
    override fun challenge(uid: String, dev: String) =
        api.relayPost("/api/remote/tv/challenge", JSONObject().put("uid", uid).put("dev", dev), null)
    override fun linkSelf(access: String, pub: String, hw: Boolean) =
        api.relayPost("/api/remote/tv/link-self", JSONObject().put("pub", pub).put("hw", hw), access)
}
