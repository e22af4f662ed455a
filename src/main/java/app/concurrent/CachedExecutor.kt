/*
 * Holds one process-wide cached thread pool and hands it to callers on request.
 */
package app.concurrent

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CachedExecutor {
    private val executor = Executors.newCachedThreadPool()

    fun getExecutor(): ExecutorService{
        return executor
    }
}
