/*
 * Holds a stored message row with its JSON-valued fields kept as strings, plus MetaEntity times
 * that default to -1 when unknown. messageId defaults to the server time string, or to empty when
 * there is none, and messageTime parses that time on demand.
 */
package com.zoho.livechat.android.modules.messages.data.local.entities

/**
 * A stored message: one row of the messages table. [id] is the acknowledgement key, [source] the
 * message type's wire string, [text] a JSON object {"text": ..., "comment": ...}, [status] the
 * MessageStatus ordinal, [time] and [timestamp] the server and client times; [file] (attachment),
 * [meta], [respondedMessage], [metaData] (extras), [infoMessage] and [mode] are JSON.
 */
data class MessageEntity(
    val id: String? = null,
    val conversationId: String? = null,
    val chatId: String,
    val rChatId: String? = null,
    val source: String,
    val text: String? = null,
    val status: Int,
    val timestamp: String? = null,
    val time: String? = null,
    val messageId: String = time.orEmpty(),
    val uniqueId: String = "",
    val user: String? = null,
    val senderName: String? = null,
    val displayName: String? = null,
    val deviceName: String? = null,
    val sequenceId: Long? = null,
    val file: String? = null,
    val meta: String? = null,
    val respondedMessage: String? = null,
    val metaData: String? = null,
    val infoMessage: String? = null,
    val mode: String? = null,
    val isBot: Boolean = false,
    val readStatus: Boolean? = null,
    val listener: Boolean = true,
    val metaEntity: MetaEntity = MetaEntity()
) {

    /** Times kept beside the message: the chat's previous message, and where the loaded history starts. */
    data class MetaEntity(val previousMessageTime: Long = -1L, val chatStartTime: Long = -1L)

    /**
     * Null when the server time is absent or not a number.
     */
    data class MessageTime(val serverTime: Long?)

    /**
     * Built fresh on every read: "12345" gives 12345, "12a" gives null.
     */
    val messageTime: MessageTime
        get() = MessageTime(time?.toLongOrNull())
}
