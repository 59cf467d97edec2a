package com.melsavo.os

// Default app cards: YouTube and Netflix, each bound only if it can be launched on this device.
object CardDefaults {
    /**
     * Same id as CardPics.YOUTUBE_TV. In resolve, index 0 is YouTube and index 1 is Netflix.
     */
    val YOUTUBE = "com.google.android.youtube.tv"
    val NETFLIX = "com.netflix.ninja"

    // Given the set of launchable app ids on this device, return [youtube, netflix] package ids —
    // each the app id if launchable, else "".
    fun resolve(launchable: Set<String>): List<String> =
        listOf(YOUTUBE, NETFLIX).map { if (it in launchable) it else "" }
}
