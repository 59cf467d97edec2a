/*
 * Orders app entries by label without regard to case.
 */
package com.melsavo.os

class PickRoleLabelComparator : Comparator<AppEntry> {
    override fun compare(first: AppEntry, second: AppEntry): Int {
        val lhs = first.label.lowercase()
        val rhs = second.label.lowercase()
        // Both labels are lowercased first, so "apps" sorts before "Books" and "Tv" equals "tv"
        // (result 0).
        return compareValues(lhs, rhs)
    }
}
