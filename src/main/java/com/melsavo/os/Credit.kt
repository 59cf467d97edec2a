package com.melsavo.os

/** Developer credit strings. */
object Credit {
    const val DEV = "Developed by Alex Doe"

    const val SITE = "studio.example"
    /** [DEV] and [SITE] on one line. */
    const val LINE = "$DEV | $SITE"
}
