package com.melsavo.os

class PanelDismissFilter(
    private val led: DismissLedger,
    private val activity: HomeActivity,
) : (PanelCand) -> Boolean {
    /**
     * True means dismissed, checked by lane, that lane's scope, id and rev.
     */
    override fun invoke(it: PanelCand): Boolean {
        return led.isDismissed(it.lane, activity.ledgerScope(it.lane), it.msg.id, it.msg.rev)
    }
}
