package com.melsavo.os

import android.graphics.Bitmap

/** One upcoming match. */
class MatchInfo(
    val home: String,
    val away: String,
    /** Team badges as loaded. */
    val homeLogo: Bitmap?,
    val awayLogo: Bitmap?,
    val kickoffMs: Long,
    val sample: Boolean = false,
)
