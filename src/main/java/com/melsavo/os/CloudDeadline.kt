package com.melsavo.os

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Bounded pool of daemon threads for cloud calls that run with a deadline, and the count of
 *  requests currently in flight. A full queue rejects new calls. */
internal object CloudDeadline {
    const val MAX_WORKERS = 4
    const val QUEUE = 4

    /**
     * At most 4 threads run and 4 calls wait; a ninth is rejected. Idle threads exit after 10 s
     * and never keep the process alive.
     */
    val pool: ThreadPoolExecutor = ThreadPoolExecutor(
        MAX_WORKERS, MAX_WORKERS, 10L, TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(QUEUE),
        ThreadFactory { r -> Thread(r, "cloud-call").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    ).apply { allowCoreThreadTimeOut(true) }
    /**
     * Also counts requests run on the caller's thread.
     */
    val active = AtomicInteger()
}
