/*
 * Reports a panel candidate as dismissed when the ledger has a record for its lane, the activity's
 * scope for that lane, and its message id and revision.
 */
package com.melsavo.os

class PanelDismissFilter(
    private val ledger: DismissLedger,
    private val activity: HomeActivity,
) : (PanelCand) -> Boolean {
    override fun invoke(cand: PanelCand): Boolean {
        return ledger.isDismissed(cand.lane, activity.ledgerScope(cand.lane), cand.msg.id, cand.msg.rev)
    }
}
