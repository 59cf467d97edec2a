package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences ledger: survives process death. Uses the application context;
 *  apply() writes asynchronously.
 */
class PrefsLedgerStore(ctx: Context) : LedgerStore {
    /**
     * The whole ledger is one string under "v1". save() replaces it.
     */
    private val prefs = ctx.applicationContext
        .getSharedPreferences("panel_dismissed", Context.MODE_PRIVATE)
    /**
     * Empty string when nothing has been saved.
     */
    override fun load(): String = prefs.getString("v1", "") ?: ""
    /**
     * A load() right after save() already sees the new value in memory.
     */
    override fun save(s: String) { prefs.edit().putString("v1", s).apply() }
}
