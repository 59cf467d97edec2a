/*
 * Orders apps by lowercased label, so "apple" sorts before "Banana".
 */
package com.melsavo.os

private class PickCardComparator : Comparator<AppEntry> {
    override fun compare(a: AppEntry, b: AppEntry): Int {
        return a.label.lowercase().compareTo(b.label.lowercase())
    }
}
