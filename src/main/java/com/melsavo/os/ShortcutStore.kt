package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-chosen home-screen launcher shortcuts (0–8 apps), persisted in SharedPreferences.
 * Pure data: package ids only, no UI or launching here.
 */
class ShortcutStore(ctx: Context) {
    /**
     * Uses the application context so the store never keeps an Activity alive.
     */
    private val sp = ctx.applicationContext.getSharedPreferences("shortcuts", Context.MODE_PRIVATE)

    fun list(): List<String> {
        // Missing or corrupt JSON reads as an empty list. Blank entries are skipped.
        val arr = try { JSONArray(sp.getString("v1", "[]")) } catch (_: Exception) { JSONArray() }
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val p = arr.optString(i)
            if (p.isNotBlank()) out.add(p)
        }
        // Preserve insertion order while dropping duplicates, capped at MAX.
        return out.distinct().take(MAX)
    }

    private fun write(l: List<String>) {
        // commit() writes synchronously on the caller's thread.
        sp.edit().putString("v1", JSONArray(l).toString()).commit()
    }

    fun seeded(): Boolean = sp.getBoolean("seeded", false)

    /**
     * One-time seeding: writes [defaults] (distinct, capped to [MAX]) unless the store
     * was already seeded. After that the saved list is never overwritten by seeding.
     */
    fun seedOnce(defaults: List<String>) {
        if (seeded()) return
        // The flag and the list go in one edit, so they are saved together.
        sp.edit().putBoolean("seeded", true).putString("v1", JSONArray(defaults.distinct().take(MAX)).toString()).commit()
    }

    fun add(pkg: String): Boolean {
        val cur = list()
        // A blank or duplicate package, or a full list of 8, is rejected and nothing is written.
        if (pkg.isBlank() || pkg in cur || cur.size >= MAX) return false
        write(cur + pkg)
        return true
    }

    fun remove(pkg: String) { write(list().filter { it != pkg }) }

    /**
     * Priority launcher cards: [CARD_SLOTS] explicit slots, stored separately from the
     * shortcut list. Empty slots are stored as "" and read as null by [card].
     */
    fun cards(): List<String> {
        val arr = try { JSONArray(sp.getString("cards1", "[]")) } catch (_: Exception) { JSONArray() }
        // Always yields exactly CARD_SLOTS entries. Missing indices and corrupt JSON read as "".
        return (0 until CARD_SLOTS).map { arr.optString(it, "") }
    }

    /**
     * An out-of-range slot also reads as null.
     */
    fun card(slot: Int): String? = cards().getOrNull(slot).orEmpty().ifBlank { null }

    private fun writeCards(l: List<String>) {
        sp.edit().putString("cards1", JSONArray(l).toString()).commit()
    }

    /** Assign [pkg] to [slot]; a package that already occupies a slot is rejected. */
    fun setCard(slot: Int, pkg: String): Boolean {
        val cur = cards()
        // The duplicate check covers every slot, including the target slot. Assigning a package to
        // the slot it already holds returns false.
        if (slot !in 0 until CARD_SLOTS || pkg.isBlank() || pkg in cur) return false
        val next = cur.toMutableList()
        next[slot] = pkg
        writeCards(next)
        return true
    }

    fun clearCard(slot: Int) {
        val cur = cards()
        if (slot !in 0 until CARD_SLOTS) return
        val next = cur.toMutableList()
        next[slot] = ""
        writeCards(next)
    }

    // ── App Role assignments ─────────────────────────────────────────────────
    // A small, fixed set of role keys mapped to an app package, stored as a
    // JSON object "role→package". An unassigned role reads as null.

    fun role(r: String): String? =
        try { JSONObject(sp.getString("roles1", "{}")).optString(r, "").ifBlank { null } }
        catch (_: Exception) { null }

    fun setRole(r: String, pkg: String): Boolean {
        // Unknown role keys are rejected, so only keys in ROLES are ever persisted.
        if (r !in ROLES || pkg.isBlank()) return false
        val o = try { JSONObject(sp.getString("roles1", "{}")) } catch (_: Exception) { JSONObject() }
        o.put(r, pkg)
        return sp.edit().putString("roles1", o.toString()).commit()
    }

    fun clearRole(r: String) {
        if (r !in ROLES) return
        val o = try { JSONObject(sp.getString("roles1", "{}")) } catch (_: Exception) { JSONObject() }
        o.remove(r)
        sp.edit().putString("roles1", o.toString()).commit()
    }

    // ── First-boot seeding of the priority slots ─────────────────────────────

    /**
     * One-time: pin [wanted] (in slot order, capped to [CARD_SLOTS]) into a store that
     * has never saved cards. No-op once seeded, once cards1 exists, when [wanted] has
     * no usable entries, or when the same package would fill more than one slot.
     */
    fun seedCardsOnce(wanted: List<String>) {
        if (sp.getBoolean("cards_seeded", false)) return
        // Any saved cards1, even all empty after clearCard, counts as the user's choice. It is
        // marked seeded without being overwritten.
        if (sp.contains("cards1")) { sp.edit().putBoolean("cards_seeded", true).commit(); return }
        val slots = (0 until CARD_SLOTS).map { wanted.getOrNull(it).orEmpty() }
        // Not marked seeded here, so a later call with usable entries can still seed.
        if (slots.all { it.isBlank() }) return
        // Example: ["a","a"] gives 1 distinct entry but 2 non-blank ones, so nothing is written or
        // marked.
        if (slots.filter { it.isNotBlank() }.distinct().size != slots.count { it.isNotBlank() }) return
        sp.edit().putString("cards1", JSONArray(slots).toString()).putBoolean("cards_seeded", true).commit()
    }

    companion object {
        const val MAX = 8
        const val CARD_SLOTS = 2
        // Fixed role keys; they are persisted, so never rename one.
        val ROLES = listOf("live", "media", "prayer")
    }
}
