/*
 * Holds one process-wide scope for library work, running on IO threads.
 */
package scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The library's own coroutine scope. It runs one job at a time, so updates launched on it (such as
 * the transfer progress map's read-copy-write) apply in the order they were launched.
 */
object SDKConfig {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    @JvmStatic
    fun scope(): CoroutineScope = scope
}
