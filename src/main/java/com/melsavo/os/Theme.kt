package com.melsavo.os

/** A selectable theme: an id (stored in prefs), a display name and its colours. */
class Theme(val id: String, val name: String, val colors: IntArray)
