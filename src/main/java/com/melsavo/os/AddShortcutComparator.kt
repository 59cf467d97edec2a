package com.melsavo.os

/** Case-insensitive app label sort for the Add shortcut picker. */
private class AddShortcutComparator : Comparator<AppEntry> {
    /**
     * Labels differing only in case tie at 0; lowercase() ignores the device locale.
     */
    override fun compare(o1: AppEntry, o2: AppEntry): Int =
        o1.label.lowercase().compareTo(o2.label.lowercase())
}
