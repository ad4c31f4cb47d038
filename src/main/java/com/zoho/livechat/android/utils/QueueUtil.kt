/*
 * Caches queue positions by chat id, keeping only positive ones.
 */
package com.zoho.livechat.android.utils

import extensions.toSafeInt
import java.util.Hashtable
import java.util.concurrent.ConcurrentHashMap

/** Positions of queued chats, kept in memory by chat id while the chat waits in the queue. */
object QueueUtil {

    /**
     * A concurrent map, read and written from any thread.
     */
    @JvmField
    val positions = ConcurrentHashMap<String, Int>()

    /** Keeps the position that a queue event gives the chat, and forgets it once the chat leaves the queue. */
    @JvmStatic
    fun saveQueueInfoInCache(chid: String?, chat: Hashtable<*, *>) {
        // A null chid does nothing; -1 is the fallback passed to toSafeInt, so a missing position
        // removes the entry.
        savePosition(chid ?: return, chat["current_position"].toSafeInt(-1))
    }

    @JvmStatic
    fun savePosition(chid: String, position: Int) {
        if (position > 0) positions[chid] = position else positions.remove(chid)
    }
}
