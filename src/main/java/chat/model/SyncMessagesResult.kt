package chat.model

/**
 * The outcome of a messages sync: whether the server holds more messages than it returned, and
 * whether the whole conversation is now stored.
 */
data class SyncMessagesResult(val hasMoreData: Boolean, val isAllMessagesLoaded: Boolean)
