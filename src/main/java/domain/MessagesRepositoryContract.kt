/*
 * Declares every message operation of the library, each wrapping its outcome in SalesIQResult so
 * callers read success or failure from the result. Most calls suspend; getMessagesFlow,
 * updateProgress and observeProgress do not. Messages are addressed by chat id, conversation id or
 * acknowledgement key, and several calls accept these as null.
 */
package domain

import chat.model.Message
import chat.model.MessageProgress
import chat.model.SyncMessagesResult
import kotlinx.coroutines.flow.Flow
import result.SalesIQResult
import java.io.File

/** What the library does with messages: send, sync, store, read and delete them. */
interface MessagesRepositoryContract {

    suspend fun clearMessageCache(): SalesIQResult<Unit>

    suspend fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: Message.RespondedMessage?): SalesIQResult<Unit>

    /**
     * isRetry tells whether this is a resend; text, attachment, extras, reply and files may all be
     * null.
     */
    suspend fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        encryptedConversationId: String,
        clientMessageId: String,
        text: String?,
        messageType: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        files: List<File>?,
        isRetry: Boolean
    ): SalesIQResult<Unit>

    suspend fun getLastMessagesList(): SalesIQResult<List<Message>>

    /**
     * Returns the Flow without suspending; lists arrive as it is collected.
     */
    fun getMessagesFlow(acknowledgementKey: String?, chatId: String): SalesIQResult<Flow<List<Message>>>

    /**
     * ChatViewHolder passes a null key and looks its message up by id in the returned list.
     */
    suspend fun getMessagesList(acknowledgementKey: String?, chatId: String?): SalesIQResult<List<Message>>

    suspend fun updateReadReceipt(chatId: String, messageId: String?, status: Boolean?): SalesIQResult<Unit>

    suspend fun addMessage(message: Message, addPreviousMessageTime: Boolean): SalesIQResult<Unit>

    suspend fun deleteMessages(chatId: String, conversationId: String?): SalesIQResult<Unit>

    suspend fun updateExtras(chatId: String, messageId: String, extras: Message.Extras?): SalesIQResult<Unit>

    suspend fun getAllMessagesFlow(): SalesIQResult<Flow<List<Message>>>

    suspend fun getMessagesFlowByType(acknowledgementKey: String?, chatId: String?, type: Message.MessageType): SalesIQResult<Flow<List<Message>>>

    /**
     * Answers whether a chat holds any message of the given type.
     */
    suspend fun isMessageExists(chatId: String, messageType: Message.MessageType): SalesIQResult<Boolean>

    suspend fun readMessage(conversationId: String?, messageUId: String): SalesIQResult<Unit>

    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, searchWithOperatorMessages: Boolean?): SalesIQResult<Message?>

    suspend fun deleteAllMessages(chatId: String): SalesIQResult<Unit>

    suspend fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit>

    suspend fun getTempChatIdOrNull(acknowledgementKey: String?): SalesIQResult<String?>

    suspend fun removeInlineFormButton(chatId: String): SalesIQResult<Unit>

    suspend fun addMessages(messages: List<Message>, isTypingMessages: Boolean?): SalesIQResult<Unit>

    /**
     * ChatViewHolder.startDownload calls this for a failed message and counts any success result
     * as the retry having gone ahead.
     */
    suspend fun retrySendingMessage(chatId: String, clientMessageId: String): SalesIQResult<Boolean>

    /**
     * The result says whether the server holds more and whether the conversation is now fully
     * stored; fromTime and toTime may both be null.
     */
    suspend fun syncMessages(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String?,
        rChatId: String?,
        fromTime: Long?,
        toTime: Long?,
        isProactiveChat: Boolean,
        isInitialCall: Boolean,
        isRecursiveCall: Boolean
    ): SalesIQResult<SyncMessagesResult>

    suspend fun getMessage(conversationId: String?, chatId: String?, position: Message.Position): SalesIQResult<Message?>

    /**
     * progress is a percent as in MessageProgress, or null.
     */
    fun updateProgress(chatId: String, messageId: String, progress: Int?): SalesIQResult<Unit>

    suspend fun migrateChatId(previousChatId: String?, chatId: String?, wmsChatId: String?): SalesIQResult<Unit>

    suspend fun deleteMessagesByType(chatId: String, messageType: Message.MessageType): SalesIQResult<Unit>

    /**
     * Emits the MessageProgress entries of one chat as lists.
     */
    fun observeProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>>>

    suspend fun updateMessageStatus(chatId: String, messageId: String, status: Message.MessageStatus): SalesIQResult<Unit>

    suspend fun updateStatusByType(conversationId: String?, messageType: Message.MessageType, status: Message.MessageStatus): SalesIQResult<Unit>
}
