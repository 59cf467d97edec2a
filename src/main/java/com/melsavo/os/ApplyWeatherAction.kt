package com.melsavo.os

/** Named lambda: re-applies the weather tile. */
private class ApplyWeatherAction(private val activity: HomeActivity) : () -> Unit {
    /**
     * Calls applyWeather on each invoke; this action caches nothing itself.
     */
    override fun invoke() = activity.applyWeather()
}
