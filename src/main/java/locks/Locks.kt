/*
 * Two process-wide Mutexes, one for message writes and one for conversation writes, which Java
 * callers reach as static fields.
 */
package locks

import kotlinx.coroutines.sync.Mutex

/** One mutex for each kind of stored data that push events change. */
object Locks {
    object Mutexes {
        @JvmField
        val messagesMutex = Mutex()

        @JvmField
        val conversationsMutex = Mutex()
    }
}
