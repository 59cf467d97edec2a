/*
 * Keeps the set of hidden source ids in a private preferences file. hidden reads a copy and
 * setHidden replaces the whole set.
 */
package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences

/** Girişler sayfasında gizlenen kaynak id'leri. */
object InputPrefs {
    private fun p(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("inputs_page", Context.MODE_PRIVATE)

    fun hidden(c: Context): Set<String> =
        try {
            // Copies the stored set so that callers get a set of their own.
            HashSet(p(c).getStringSet("hidden", emptySet()) ?: emptySet())
        } catch (e: Exception) {
            // Any read failure counts as nothing hidden.
            emptySet()
        }

    fun setHidden(c: Context, ids: Set<String>) {
        // commit (senkron) ile diske yazılır.
        p(c).edit().putStringSet("hidden", HashSet(ids)).commit()
    }
}
