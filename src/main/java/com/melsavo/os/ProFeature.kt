package com.melsavo.os

/** Pro features, each with the name it is identified by on the wire. */
enum class ProFeature(val wire: String) {
    /**
     * The wire strings identify features externally, so changing one breaks matching for it.
     */
    Customization("customization"),
    Folders("folders"),
    Profiles("profiles"),
    AppLock("app_lock"),
    Bridge("bridge"),
    IptvPinLock("iptv_pin_lock"),
    IptvWatchLimits("iptv_watch_limits"),
    IptvOrganize("iptv_organize");

    companion object {
        /**
         * Only the first five features are current; the Iptv features are left out.
         */
        val CURRENT = listOf(Customization, Folders, Profiles, AppLock, Bridge)
    }
}
