/*
 * A single process-wide Mutex in a nested object, which Java callers reach as a static field.
 */
package locks

import kotlinx.coroutines.sync.Mutex

/** The mutex that push-event handlers share, so that one event's look-up and save of a chat row are not interleaved with another's. */
object LockProvider {
    object Shared {
        @JvmField
        val mutex = Mutex()
    }
}
