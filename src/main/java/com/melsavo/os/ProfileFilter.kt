package com.melsavo.os

/**
 * Pure, framework-free: given the full app list, the active profile, and
 * whether the profiles feature is unlocked, returns *this profile's* apps.
 *
 * Fail-open: if the feature is locked ([proAllows] = false), there's no
 * active profile, or the profile allows all apps, everything is shown.
 *
 * Kept generic on the row type — callers pass the package-name lookup.
 */
object ProfileFilter {
    fun <T> apply(all: List<T>, pkgOf: (T) -> String, active: Profile?, proAllows: Boolean): List<T> {
        val set = active?.allowed
        // An empty allowed set passes nothing, so it hides every app. Only null means all. Input
        // order is kept.
        return if (proAllows && set != null) all.filter { pkgOf(it) in set } else all
    }
}
