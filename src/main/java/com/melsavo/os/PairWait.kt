package com.melsavo.os

// shared `wait` formatting for the pair/state responses
object PairWait {
    /**
     * Both round up, so any remaining time shows at least 1: 1001 ms gives 2 s, 60001 ms gives 2
     * min.
     */
    fun seconds(ms: Long): Long = if (ms > 0) (ms + 999) / 1000 else 0
    fun minutes(ms: Long): Int = if (ms <= 0) 0 else ((ms + 59_999) / 60_000).toInt()
}
