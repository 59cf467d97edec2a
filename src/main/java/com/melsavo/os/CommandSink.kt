/*
 * Declares the operations a command handler can ask the TV side to carry out, each answering with
 * a status string, a JSON object or some data. Eight methods have no body and must be implemented;
 * the rest default to "not supported" or null, so an implementation overrides only those it
 * handles.
 */
package com.melsavo.os

import org.json.JSONObject

interface CommandSink {
    fun iptv(c: String, id: String?, pin: String?, text: String?): String = "not supported"
    @Throws(InterruptedException::class)
    fun iptvList(): String? = null
    fun addSource(kind: String, f1: String?, f2: String?, f3: String?): String = "not supported"
    fun setPlaylist(url: String?, text: String?): String
    fun apps(): List<Pair<String, String>>
    fun channels(q: String, favOnly: Boolean, limit: Int): Pair<Int, List<JSONObject>>
    fun launch(pkg: String, pin: String?): String
    fun playChannel(id: String, pin: String?): String
    fun cleanNow(): String = "not supported"
    fun matchesEdit(req: JSONObject): JSONObject? = null
    fun cityEdit(req: JSONObject): JSONObject? = null
    fun matchesSummary(): String? = null
    fun openMatchesPicker(): String = "not supported"
    fun webKey(k: String): String = "not supported"
    fun webFav(stamp: String, slot: Int): String = "not supported"
    fun webApp(name: String): String = "not supported"
    @Throws(InterruptedException::class)
    fun key(k: String): String
    @Throws(InterruptedException::class)
    fun pointer(t: String, dx: Float, dy: Float): String
    @Throws(InterruptedException::class)
    fun volume(d: String): String
}
