package com.melsavo.os

import java.util.Locale

/** Translate English text via Lang's bundles for the current `ar` setting. */
fun tr(s: String): String = Lang.translate(Lang.ar, s)

/** Translate English via the bundles, then interpolate Java format args (e.g. a %s name/city). */
fun trf(key: String, vararg a: Any?): String =
    String.format(Locale.ROOT, tr(key), *a)
