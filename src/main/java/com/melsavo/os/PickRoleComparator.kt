/*
 * Sorts apps by label ignoring case; equal lowercased labels compare as 0.
 */
package com.melsavo.os

private class PickRoleComparator : Comparator<AppEntry> {
    override fun compare(a: AppEntry, b: AppEntry): Int {
        return a.label.lowercase().compareTo(b.label.lowercase())
    }
}
