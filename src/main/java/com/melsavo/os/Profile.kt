package com.melsavo.os

/**
 * A local, named app profile.
 *
 * [allowed] is the explicit set of package names this profile may show.
 * A `null` value means "all installed apps".
 */
class Profile(val id: String, val name: String, val allowed: Set<String>?)
