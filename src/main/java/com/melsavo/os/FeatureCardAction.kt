package com.melsavo.os

/**
 * Named handler for feature-card actions. Features that aren't ready toast a specific message
 * instead of launching.
 */
private class FeatureCardAction(
    private val ready: Boolean,
    private val go: () -> Unit,
    private val activity: HomeActivity,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        // When not ready, go is never called; the click only toasts the label.
        if (ready) go() else activity.toast(trf("%s is not built yet", label))
    }
}
