package com.melsavo.os

import android.content.Context

/** Persists + exposes the user's selected stage theme by id. */
class ThemeStore(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("theme", Context.MODE_PRIVATE)

    /** Themes shown in the grid: the remote galaxypeaks entry if cached (then the bundled
     *  default is left out), the bundled themes, then remote themes that are not bundled. */
    fun listed(ctx: Context): List<Theme> {
        val cached = ThemeCatalog.cached(ctx)
        val remoteGp = cached.find { it.id == Themes.LOGICAL_DEFAULT }
        val seed = Themes.all
            .filter { !(remoteGp != null && it.id == Themes.default.id) }
        val extras = cached
            .filter { it.id != Themes.LOGICAL_DEFAULT && Themes.all.none { b -> b.id == it.id } }
        return (if (remoteGp != null) listOf(Theme(remoteGp.id, remoteGp.name, remoteGp.colors))
                else emptyList()) +
               seed +
               extras.map { Theme(it.id, it.name, it.colors) }
    }

    fun savedId(): String? = sp.getString("id", null)

    fun select(ctx: Context, id: String) {
        // Ids not currently listed are ignored, leaving the saved id unchanged.
        if (listed(ctx).none { it.id == id }) return
        // "galaxypeaks" is stored as the bundled default id, so the saved id never names a
        // remote-only entry. effective() then maps the default back to galaxypeaks when that entry
        // is cached and applies.
        sp.edit().putString("id", if (id == Themes.LOGICAL_DEFAULT) Themes.default.id else id).commit()
        // selecting the custom theme turns its background image back on
        if (id == CustomTheme.ID && CustomTheme.hasImage(ctx)) CustomTheme.setActiveBg(ctx, true)
    }

    /** The theme to wear RIGHT NOW, from the saved id, the Pro flag and the cached remote
     *  catalog for remote themes. */
    fun effective(ctx: Context): Theme {
        val id = savedId()
        val isPro = ProStore(ctx).has(ProFeature.Customization)
        // The default theme prefers the remote galaxypeaks entry when it applies.
        if (id == null || id == Themes.default.id || id == Themes.LOGICAL_DEFAULT) {
            val remoteGp = ThemeCatalog.cached(ctx).find { it.id == Themes.LOGICAL_DEFAULT }
            // When galaxypeaks is absent or Pro-only for a free user, resolution falls through to
            // the steps below.
            if (remoteGp != null && ThemeCatalog.applies(remoteGp, isPro)) {
                return Theme(remoteGp.id, remoteGp.name, remoteGp.colors)
            }
        }
        // A non-bundled id falls back to Themes.default if the catalog no longer has it or it
        // needs Pro the user lacks.
        if (id != null && Themes.all.none { it.id == id }) {
            val remote = ThemeCatalog.cached(ctx).find { it.id == id }
            return if (remote != null && ThemeCatalog.applies(remote, isPro)) {
                Theme(remote.id, remote.name, remote.colors)
            } else Themes.default
        }
        return Themes.effective(id, isPro)
    }

    /**
     * The remote catalog entry for a theme id (or null). Reads the cached catalog on each call.
     */
    fun remote(ctx: Context, id: String?): RemoteTheme? =
        ThemeCatalog.cached(ctx).find { it.id == id }
}
