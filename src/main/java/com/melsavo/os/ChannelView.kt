package com.melsavo.os

// The shared channel-display pipeline: search → group → favourites-only →
// hidden filter → pinned-to-top sort (top · favourites · alphabetical).
// `pro` decides whether Organization rules apply at all.
object ChannelView {

    /**
     * @param all    the full playlist.
     * @param fav    the Favourites store; entries are channel URLs.
     * @param r      the Organization rules (hides/tops keyed by ChannelId).
     * @param pro    entitlement gate.
     * @param query  optional search text.
     * @param favOnly show only favourited channels.
     * @param group  optional exact group/category filter (null = all).
     * @param showHidden bypass the Organization hidden list (e.g. a "show hidden"
     *               management view).
     * @param keep   forwarded to ChannelGuard.on together with the entitlement gate.
     */
    fun list(
        all: List<Channel>, fav: Set<String>, r: ChannelRules,
        pro: (ProFeature) -> Boolean,
        query: String = "", favOnly: Boolean = false,
        group: String? = null, showHidden: Boolean = false,
        keep: Boolean = true,
    ): List<Channel> {
        // Computed once, so the hidden filter and the top ranking always agree. When false, hides
        // are ignored and no channel ranks as top.
        val org = ChannelGuard.on(ProFeature.IptvOrganize, pro, keep)
        // Favourites match on the exact URL string. The sort is stable, so ties keep search order,
        // and lowercased names keep case from splitting the alphabet.
        return M3u.search(all, query)
            .let { ms -> if (group == null) ms else ms.filter { it.group == group } }
            .let { ms -> if (favOnly) ms.filter { it.url in fav } else ms }
            .let { ms -> if (org && !showHidden) ms.filter { !r.isHidden(ChannelId.of(it.url)) } else ms }
            .sortedWith(
                compareByDescending<Channel> { org && r.isTop(ChannelId.of(it.url)) }
                    .thenByDescending { it.url in fav }
                    .thenBy { it.name.lowercase() }
            )
    }
}
