package com.melsavo.os

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/** File-backed store of at most 5 paired devices. */
class PairStore(ctx: Context, name: String = "paired.json") {
    private val file = File(ctx.filesDir, name)

    @Synchronized
    fun list(): List<Paired> = try {
        val a = JSONArray(file.readText())
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Paired(o.getString("id"), o.getString("name"),
                Proto.unhex(o.getString("key")), o.getLong("since"))
        }
    } catch (e: Exception) { emptyList() }

    @Synchronized
    private fun save(l: List<Paired>) {
        val a = l.map { JSONObject().put("id", it.id).put("name", it.name)
            .put("key", Proto.hex(it.key)).put("since", it.since) }
        file.writeText(JSONArray(a).toString())
    }

    @Synchronized
    fun add(p: Paired): Boolean {
        val l = list()
        // Duplicate ids are not checked. Once five entries exist, add writes nothing.
        if (l.size >= 5) return false
        save(l + p)
        return true
    }

    @Synchronized
    fun remove(id: String) = save(list().filter { it.id != id })

    fun find(id: String) = list().firstOrNull { it.id == id }

    /**
     * Removes the browser pairings. Every entry here comes from ControlServer's /pair6 ceremony,
     * whose Pair6Tv.start takes only the phone modes "code" and "qr" (never WebPair's web modes),
     * so this store holds no browser pairing and nothing is removed.
     */
    fun removeWeb() {}
}
