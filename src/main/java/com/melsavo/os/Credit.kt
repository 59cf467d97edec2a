package com.melsavo.os

/** Developer credit strings. */
object Credit {
    const val DEV = "Developed by Alex Doe"

    /** [DEV] and [SITE] on one line. */
    const val LINE = "$DEV | $SITE"
    /**
     * LINE can use SITE before its declaration because const vals are compile-time constants.
     */
    const val SITE = "studio.example"
}
