package com.melsavo.os

/** Named handler for feature-card buttons. Shows a specific "not built yet" message instead of a dead click. */
private class FeatureCardNestedAction(
    private val ready: Boolean,
    private val go: () -> Unit,
    private val activity: HomeActivity,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        // Shares the "%s is not built yet" key, so one translation serves every button.
        if (ready) go() else activity.toast(trf("%s is not built yet", label))
    }
}
