package com.melsavo.os

/**
 * Input logic only, Android-free, testable on the JVM.
 */
object InputsModel {

    /** One reported input, reduced to plain facts. */
    data class Entry(
        val id: String,
        val label: String,
        val kind: Kind,
        val state: State,
        val passthrough: Boolean = false,
    )

    enum class Kind { HDMI, TUNER, COMPOSITE, COMPONENT, VGA, SCART, DVI, DISPLAY_PORT, OTHER }

    /** The three honest states. A missing signal is never a 'no'. */
    enum class State { CONNECTED, DISCONNECTED, UNKNOWN }

    /** Why opening the channel screen failed. */
    enum class Why { NO_SCREEN, NO_HANDLER, REFUSED, OTHER }

    /** Maps the TV's input type number to a Kind. */
    fun kindOf(type: Int): Kind = when (type) {
        // Any number not listed here, negatives included, maps to OTHER.
        0 -> Kind.TUNER
        1001 -> Kind.COMPOSITE
        1003 -> Kind.SCART
        1004 -> Kind.COMPONENT
        1005 -> Kind.VGA
        1006 -> Kind.DVI
        1007 -> Kind.HDMI
        1008 -> Kind.DISPLAY_PORT
        else -> Kind.OTHER
    }

    /**
     * A null report becomes UNKNOWN, never DISCONNECTED.
     */
    fun stateOf(connected: Boolean?): State = when (connected) {
        true -> State.CONNECTED
        false -> State.DISCONNECTED
        null -> State.UNKNOWN
    }

    /** The display words, keyed to the Kinds. */
    fun kindKey(k: Kind): String = when (k) {
        Kind.HDMI -> "HDMI"
        Kind.TUNER -> "Tuner"
        Kind.COMPOSITE -> "Composite"
        Kind.COMPONENT -> "Component"
        Kind.VGA -> "VGA"
        Kind.SCART -> "SCART"
        Kind.DVI -> "DVI"
        Kind.DISPLAY_PORT -> "DisplayPort"
        Kind.OTHER -> "Other input"
    }

    fun stateKey(s: State): String = when (s) {
        State.CONNECTED -> "Connected"
        State.DISCONNECTED -> "Not connected"
        State.UNKNOWN -> "The TV does not report a state"
    }

    /** Label hygiene: drops format, control and unassigned characters,
     *  trims, and falls back when nothing is left. */
    fun cleanLabel(raw: String, fallback: String): String =
        raw.filter { c ->
            val t = Character.getType(c)
            t != Character.FORMAT.toInt() &&
                t != Character.CONTROL.toInt() &&
                t != Character.UNASSIGNED.toInt()
        }.trim().ifEmpty { fallback }

    /** The deterministic order: HDMI first, then Tuner, then everything
     *  else; within each group by label, then id. */
    fun order(list: List<Entry>): List<Entry> =
        list.sortedWith(compareBy({ rank(it.kind) }, { it.label.lowercase() }, { it.id }))

    /**
     * Every kind other than HDMI and Tuner ties at 2. Lowercased labels then sort them, and id
     * breaks equal labels, so the order never depends on input order.
     */
    private fun rank(k: Kind): Int = when (k) {
        Kind.HDMI -> 0
        Kind.TUNER -> 1
        else -> 2
    }

    /** Drops the entries whose id is in the hidden set. */
    fun visible(list: List<Entry>, hidden: Set<String>): List<Entry> =
        list.filterNot { it.id in hidden }

    /** Hides the id, or shows it again if it was hidden. */
    fun toggle(hidden: Set<String>, id: String): Set<String> =
        if (id in hidden) hidden - id else hidden + id

    /** Hidden records of inputs the TV no longer reports are dead weight:
     *  pruned against the fresh list. */
    fun prune(hidden: Set<String>, reported: Collection<String>): Set<String> =
        hidden.filter { it in reported }.toSet()

    /** Scan and channel rows exist only for the tuner. */
    fun hasChannelRows(k: Kind): Boolean = k == Kind.TUNER

    /** Classifies a failed launch; ActivityNotFoundException is matched by
     *  its simple name. */
    fun whyOf(noSetupIntent: Boolean, ex: Exception?): Why = when {
        // The missing setup intent wins, so NO_SCREEN comes back even when an exception is passed
        // too.
        noSetupIntent -> Why.NO_SCREEN
        ex is SecurityException -> Why.REFUSED
        // Matching by simple name keeps Android classes out of this JVM-only model; any exception
        // class with that simple name counts, whatever its package.
        ex != null && ex.javaClass.simpleName == "ActivityNotFoundException" -> Why.NO_HANDLER
        else -> Why.OTHER
    }

    /** The classification, read back from a breadcrumb trail:
     *  tuner-view:none means nothing claims the intent, a kept
     *  SecurityException means the TV refused it. */
    fun whyFromTrail(trail: String): Why = when {
        // Checked before the SecurityException mark, so a trail holding both reads as NO_HANDLER.
        trail.contains("tuner-view:none") -> Why.NO_HANDLER
        trail.contains("-ex:SecurityException") -> Why.REFUSED
        else -> Why.OTHER
    }

    /** The line the user gets, always followed by the settings redirect. */
    fun whyKey(w: Why, live: Boolean): String =
        when {
            // Live TV has no NO_SCREEN line of its own; it falls to the generic message.
            live -> when (w) {
                Why.NO_HANDLER -> "No app on this TV handles Live TV for this input." +
                    TAIL
                Why.REFUSED -> "The TV refused to open Live TV." + TAIL
                else -> "Could not open Live TV." + TAIL
            }
            else -> when (w) {
                Why.NO_HANDLER -> "No app on this TV handles this input's channel " +
                    "setup." + TAIL
                Why.REFUSED -> "The TV refused to open this input's channel setup." +
                    TAIL
                Why.NO_SCREEN -> "This input offers no channel setup screen to apps." +
                    TAIL
                Why.OTHER -> "Could not open this input's channel setup." + TAIL
            }
        }

    // Appended to every failure message.
    private const val TAIL = " Opening TV settings: look for Channels or Inputs."
}
