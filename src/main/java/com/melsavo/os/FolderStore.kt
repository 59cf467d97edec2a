/*
 * Keeps user-made folders of package names in private SharedPreferences as one JSON array under a
 * single key. Each public call reads the whole array, changes it in memory and writes it back, so
 * nothing is cached between calls. Each folder is stored as an object with id, name and
 * package-list fields.
 */
package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * User-made app groups. Persisted as one JSON blob.
 */
class FolderStore(ctx: Context) {
    private val sp = ctx.applicationContext
        .getSharedPreferences("folders", Context.MODE_PRIVATE)

    private fun read(): MutableList<Folder> {
        val out = mutableListOf<Folder>()
        // A missing key falls back to an empty array, and stored text that won't parse is treated
        // as no folders.
        val arr = try { JSONArray(sp.getString("v1", "[]")) } catch (e: Exception) { JSONArray() }
        for (i in 0 until arr.length()) {
            // Entries that aren't objects are skipped, but an object without id or n makes
            // getString throw.
            val o = arr.optJSONObject(i) ?: continue
            val pkgs = mutableListOf<String>()
            val pa = o.optJSONArray("p") ?: JSONArray()
            for (j in 0 until pa.length()) pkgs.add(pa.getString(j))
            out.add(Folder(o.getString("id"), o.getString("n"), pkgs))
        }
        return out
    }

    private fun write(l: List<Folder>) {
        val arr = JSONArray()
        for (f in l) arr.put(JSONObject().put("id", f.id).put("n", f.name)
            .put("p", JSONArray(f.pkgs)))
        // commit writes synchronously, so the next read sees the change.
        sp.edit().putString("v1", arr.toString()).commit()
    }

    fun list(): List<Folder> = read()

    fun create(name: String): Folder {
        val l = read()
        val f = Folder(UUID.randomUUID().toString(),
            name.trim().take(24).ifEmpty { "Folder ${l.size + 1}" }, emptyList())
        l.add(f); write(l)
        return f
    }

    fun rename(id: String, name: String) {
        write(read().map {
            // A name that is blank after trimming keeps the old name.
            if (it.id == id) Folder(it.id, name.trim().take(24).ifEmpty { it.name }, it.pkgs) else it })
    }

    fun delete(id: String) { write(read().filterNot { it.id == id }) }

    /** Toggle one app in/out of a folder. */
    fun toggle(id: String, pkg: String) {
        write(read().map {
            // List minus removes only the first match, so a package that appears twice in the list
            // stays in after one toggle.
            if (it.id == id) Folder(it.id, it.name, if (pkg in it.pkgs) it.pkgs - pkg else it.pkgs + pkg)
            else it })
    }

    /** A folder's packages filtered to installed ones, in stored order. */
    fun apps(id: String, installed: Set<String>): List<String> =
        read().firstOrNull { it.id == id }?.pkgs?.filter { it in installed } ?: emptyList()
}
