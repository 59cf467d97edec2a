package com.melsavo.os

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Device-local CRUD for profiles, stored as JSON in SharedPreferences.
 * Each mutator re-reads the full current state, applies its change, and
 * writes the complete list back.
 *
 *   { "id": "...", "n": "name", "p": ["pkg", ...] }   // p omitted → null (all apps)
 */
class ProfileStore(ctx: Context) {

    private val sp = ctx.applicationContext.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    private fun read(): MutableList<Profile> {
        val out = mutableListOf<Profile>()
        // Unparseable stored JSON reads as no profiles, and the next write replaces it.
        val arr = try { JSONArray(sp.getString("v1", "[]")) } catch (e: Exception) { JSONArray() }
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, but an object without "id" or "n" makes getString
            // throw.
            val o = arr.optJSONObject(i) ?: continue
            val p = o.optJSONArray("p")
            val set = p?.let { a -> (0 until a.length()).map(a::getString).toHashSet() }
            out += Profile(id = o.getString("id"), name = o.getString("n"), allowed = set)
        }
        return out
    }

    private fun write(l: List<Profile>) {
        val a = JSONArray()
        for (p in l) {
            a.put(JSONObject().put("id", p.id).put("n", p.name).apply {
                // Sorting gives the same stored text for the same set.
                p.allowed?.let { put("p", JSONArray(it.sorted())) }
                })
        }
        // commit() writes before returning, so the next read() sees this list.
        sp.edit().putString("v1", a.toString()).commit()
    }

    /**
     * For example, "  " gives the fallback d, and longer names keep their first 24 characters.
     */
    private fun clean(n: String, d: String) = n.trim().take(24).ifEmpty { d }

    fun list(): List<Profile> = read()

    fun create(name: String, allowed: Set<String>? = null): Profile {
        val l = read()
        // The number comes from the current count, so after a delete it can repeat an existing
        // name.
        val p = Profile(UUID.randomUUID().toString(), clean(name, "Profile ${l.size + 1}"), allowed)
        l += p
        write(l)
        return p
    }

    fun rename(id: String, name: String) {
        write(read().map { if (it.id == id) Profile(it.id, clean(name, it.name), it.allowed) else it })
    }

    fun delete(id: String) {
        write(read().filter { it.id != id })
        // This stops activeId() from returning a deleted profile's id.
        if (activeId() == id) setActive(null)
    }

    // adds pkg if absent, removes it if present; a null set starts out empty
    fun toggle(id: String, pkg: String) = write(read().map {
        if (it.id != id) it
        else {
            // Starting from empty on an "all apps" profile leaves only pkg allowed after the first
            // toggle.
            val next = (it.allowed ?: emptySet()).toMutableSet()
            if (!next.add(pkg)) next.remove(pkg) // add() returns false if already present
            Profile(it.id, it.name, next)
        }
    })

    // flips a profile from "all apps" to "everything installed except pkg"
    fun toggleFromAll(id: String, pkg: String, installed: Set<String>) = write(read().map {
        if (it.id != id) it else Profile(it.id, it.name, installed - pkg)
    })

    fun setAll(id: String) = write(read().map {
        if (it.id != id) it else Profile(it.id, it.name, null)
    })

    fun activeId(): String? = sp.getString("active", null)

    fun setActive(id: String?) {
        sp.edit().apply { if (id == null) remove("active") else putString("active", id) }.commit()
    }

    fun active(): Profile? = activeId()?.let { id -> read().firstOrNull { it.id == id } }
}
