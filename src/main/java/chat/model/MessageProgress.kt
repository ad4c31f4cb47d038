package chat.model

/** The transfer progress, in percent, of one message's file. */
data class MessageProgress(val messageId: String, val progress: Int)
