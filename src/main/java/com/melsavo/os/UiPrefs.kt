package com.melsavo.os

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.icu.util.LocaleData
import android.icu.util.ULocale
import java.util.Locale

/**
 * Global display preferences: clock format, performance mode, temperature unit and card visibility.
 * Writes use commit() so they are on disk before the call returns.
 */
object UiPrefs {
    const val AUTO = "auto"
    const val H12 = "12"
    const val H24 = "24"
    const val LITE = "lite"
    const val NORMAL = "normal"

    // Device-following is the default; H12/H24 are explicit, user-forced overrides.
    const val SYSTEM = "system"

    // Temperature unit mirrors the clock trio: device-following default; C/F only when explicitly chosen.
    const val TEMP_AUTO = "auto"
    const val TEMP_C = "c"
    const val TEMP_F = "f"

    /**
     * All keys share the one "ui" file, and the application context is used so no caller's context
     * is held.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /** Stored clock mode: SYSTEM (default, defer to device), H12 or H24. Anything unrecognized falls
     *  back to SYSTEM. */
    fun clockMode(context: Context): String =
        prefs(context).getString("clock", SYSTEM).let { if (it == H12 || it == H24) it else SYSTEM }

    fun setClockMode(context: Context, mode: String) {
        // Only H12 and H24 are stored as given; every other value, including AUTO, is stored as
        // SYSTEM.
        prefs(context).edit().putString("clock", if (mode == H12 || mode == H24) mode else SYSTEM).commit()
    }

    /**
     * Performance mode: LITE (default), NORMAL, or AUTO (derive from the device's reported low-RAM flag).
     * A missing or unrecognized stored value falls back to LITE.
     */
    fun perfMode(context: Context): String =
        prefs(context).getString("perf", null).let { if (it == AUTO || it == NORMAL || it == LITE) it else LITE }

    fun setPerfMode(context: Context, mode: String) {
        // Anything other than LITE or NORMAL is stored as AUTO, so an unrecognized mode is saved
        // as AUTO, while perfMode() would read a missing or unknown value as LITE.
        prefs(context).edit().putString("perf", if (mode == LITE || mode == NORMAL) mode else AUTO).commit()
    }

    /** Stored temperature unit: TEMP_AUTO (default, follow the device locale), TEMP_C or TEMP_F. Anything
     *  unrecognized falls back to TEMP_AUTO. */
    fun tempUnit(context: Context): String =
        prefs(context).getString("temp", TEMP_AUTO).let { if (it == TEMP_C || it == TEMP_F) it else TEMP_AUTO }

    fun setTempUnit(context: Context, unit: String) {
        prefs(context).edit().putString("temp", if (unit == TEMP_C || unit == TEMP_F) unit else TEMP_AUTO).commit()
    }

    /** Whether the device's default locale uses US customary units (i.e. Fahrenheit), used only
     *  when tempUnit is TEMP_AUTO. On any failure reading the locale, falls back to false (Celsius). */
    fun deviceUsesUsUnits(): Boolean = runCatching {
        // runCatching catches any Throwable, errors included, so a failed locale lookup gives
        // Celsius.
        LocaleData.getMeasurementSystem(
            ULocale.forLocale(Locale.getDefault())
        ) == LocaleData.MeasurementSystem.US
    }.getOrElse { false }

    /** Whether the given unit mode means "use Fahrenheit": TEMP_F forces on, TEMP_C forces off, and
     *  anything else follows [deviceUs]. */
    fun useFahrenheit(mode: String, deviceUs: Boolean): Boolean = when (mode) {
        TEMP_F -> true
        TEMP_C -> false
        else -> deviceUs
    }

    /** Render a Celsius value in the chosen unit, rounded to whole degrees with a "°C"/"°F" suffix. */
    fun formatTemp(tempC: Double, fahrenheit: Boolean): String =
        if (fahrenheit) String.format(Locale.US, "%d°F", Math.round(tempC * 9.0 / 5.0 + 32.0))
        else String.format(Locale.US, "%d°C", Math.round(tempC))

    /** Whether a dashboard card/menu tile is shown. Defaults to shown. */
    fun cardShown(context: Context, key: String): Boolean =
        prefs(context).getBoolean("card_$key", true)

    fun setCardShown(context: Context, key: String, on: Boolean) {
        // The "card_" prefix keeps card flags apart from the clock, perf and temp keys in the same
        // file.
        prefs(context).edit().putBoolean("card_$key", on).commit()
    }

    /**
     * Whether Lite mode is in effect for a given stored [mode]: LITE forces on, NORMAL forces off, and
     * anything else follows [lowRamDevice]. The inputs are passed in rather than read here, so this
     * stays a pure decision; lite() is the caller that reads the real values.
     */
    fun resolveLite(mode: String, lowRamDevice: Boolean): Boolean = when (mode) {
        LITE -> true
        NORMAL -> false
        else -> lowRamDevice
    }

    /**
     * Whether Lite mode is in effect right now. Reads Android's [ActivityManager.isLowRamDevice]
     * (false if it can't be read) and routes through [resolveLite].
     */
    fun lite(context: Context): Boolean {
        val mode = perfMode(context)
        // A failed cast or service lookup counts as not low-RAM, so AUTO then resolves to normal
        // mode.
        val lowRam = try {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
        } catch (e: Exception) {
            false
        }
        return resolveLite(mode, lowRam)
    }

    /** Pair of time patterns for the given stored [mode] (SYSTEM/H12/H24). */
    fun clockFormats(mode: String): Pair<String, String> = when (mode) {
        // In SYSTEM mode the first pattern is 12-hour and the second 24-hour; forced modes put the
        // same pattern in both slots, so either slot gives the forced format.
        H12 -> "hh:mm a" to "hh:mm a"
        H24 -> "HH:mm" to "HH:mm"
        else -> "hh:mm a" to "HH:mm"
    }
}
