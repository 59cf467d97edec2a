package com.melsavo.os

/**
 * Cross-screen hand-off of the selected item (same process). Single slot.
 */
object DlnaSession {
    /**
     * Single slot, so a later selection replaces the earlier one.
     */
    @Volatile var item: UpnpItem? = null
}
