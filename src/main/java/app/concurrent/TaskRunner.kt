/*
 * Runs submitted Runnables on the shared cached pool from CachedExecutor. It also exposes a
 * five-thread scheduled executor that callers can use directly.
 */
package app.concurrent

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor

object TaskRunner {
    private val cacheSize = 10
    private var poolSize = 5

    private val queue: BlockingQueue<Runnable> = ArrayBlockingQueue(cacheSize)
    val THREAD_POLL_EXECUTOR = ScheduledThreadPoolExecutor(poolSize)

    fun execute(callback: Runnable) {
        val executor = CachedExecutor.getExecutor()
        executor.execute(callback)
    }

}
