package com.melsavo.os

/** Default feature gate: every feature is allowed. */
internal object ControlServerAllFeatures : (ProFeature) -> Boolean {
    /**
     * Ignores its argument, so no feature is ever refused here.
     */
    override fun invoke(f: ProFeature): Boolean = true
}
