package com.melsavo.os

/** Local crest look-up by team name, the offline fallback when no
 *  fetched crest is available. Youth squads, reserve teams and Milan
 *  sub-squads must not match. */
object TeamCrests {
    // Decode each crest resource once and reuse it.
    private val cache = java.util.concurrent.ConcurrentHashMap<Int, android.graphics.Bitmap>()

    /** Best-effort pre-warm: fetches this item's home and away crests so
     *  later draws can hit the cache. Each fetch is isolated and its
     *  failure is ignored. */
    fun warm(ctx: android.content.Context, it: MatchesFixtures.Item,
             d: CrestFetch.Deps = CrestFetch.deps(ctx)) {
        // Each side has its own try, so a failing home fetch still lets the away fetch run.
        if (it.homeCrest.isNotEmpty()) try { CrestFetch.get(d, it.homeCrest) } catch (e: Exception) {}
        if (it.awayCrest.isNotEmpty()) try { CrestFetch.get(d, it.awayCrest) } catch (e: Exception) {}
    }

    /** Best crest for an item: the provider's crest URL when present
     *  (fetched, or only read from the cache unless allowFetch), else
     *  the local logo by name. */
    fun forItem(ctx: android.content.Context, name: String, short: String = "",
                crest: String = "", allowFetch: Boolean = false,
                d: CrestFetch.Deps = CrestFetch.deps(ctx)): android.graphics.Bitmap? {
        if (crest.isNotEmpty()) {
            val img = try {
                // Without allowFetch only the cache is read, so this call never triggers a fetch.
                if (allowFetch) CrestFetch.get(d, crest) else CrestFetch.cached(d, crest)
            } catch (e: Exception) { null }
            if (img != null) return img
            // crest URL present but not (yet) decoded; fall through to
            // the local crest by name.
        }
        return forName(ctx, name, short)
    }

    /**
     * NFD plus mark stripping folds accents ("Múnich" gives "munich"). Splitting on
     * non-alphanumerics makes matching whole-word: "Dortmund II" gives ["dortmund", "ii"].
     */
    private fun words(s: String): List<String> =
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "").lowercase()
            .split("[^a-z0-9]+".toRegex()).filter { it.isNotEmpty() }

    /** Resource id for a positively-matched crest, else 0. */
    fun resFor(name: String, short: String = ""): Int {
        val w = words(name)
        // The first matching branch wins. The "ii", "u19", "next", "u23" and "inter" checks keep
        // reserve, youth and other clubs at 0.
        return when {
            "dortmund" in w && "ii" !in w && "u19" !in w -> R.drawable.crest_bvb
            "juventus" in w && "next" !in w && "u23" !in w && "u19" !in w -> R.drawable.crest_juve
            "milan" in w && "inter" !in w && "internazionale" !in w && "ii" !in w && "u19" !in w -> R.drawable.crest_milan
            // The short code is consulted only when the name has no words, e.g. an empty name.
            short.trim().equals("BVB", true) && w.isEmpty() -> R.drawable.crest_bvb
            else -> 0
        }
    }

    /** Decoded crest, or null. Decodes each resource once (cached). */
    fun forName(ctx: android.content.Context, name: String, short: String = ""): android.graphics.Bitmap? {
        val res = resFor(name, short)
        if (res == 0) return null
        cache[res]?.let { return it }
        // inScaled = false keeps the drawable's pixel size. A failed decode is not cached, so
        // later calls retry.
        val bmp = runCatching {
            val opt = android.graphics.BitmapFactory.Options().apply { inScaled = false }
            android.graphics.BitmapFactory.decodeResource(ctx.resources, res, opt)
        }.getOrNull() ?: return null
        // Concurrent first calls may both decode. The last put wins, and either bitmap is
        // equivalent.
        cache[res] = bmp
        return bmp
    }
}
