/*
 * Converts messages between three shapes: the Message that the library hands out, the
 * MessageEntity row in the database, and the MessageResponse from the server. Text and comment
 * travel together as one small JSON object in the row's text column, which textJson builds and
 * textField reads back one field at a time. Example: textJson("hi", null) stores {"text":"hi"},
 * and with both null the column stays null. Nested structures are stored as Gson JSON text and
 * parsed back with fromJsonSafely, so an unreadable column becomes null instead of throwing.
 */
package mappers

import android.app.Application
import chat.model.Message
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import extensions.fromJsonSafely
import network.MessageResponse

// Between the stored MessageEntity, the Message the library hands out and the server's MessageResponse.

internal fun textJson(text: String?, comment: String?): String? =
    if (text == null && comment == null) null
    else JsonObject().apply { addProperty("text", text); comment?.let { addProperty("comment", it) } }.toString()

/**
 * Returns null when the text is null, is not a JSON object, lacks the field, or holds JSON null.
 * Example: {"text":"hi"} gives "hi" for text and null for comment.
 */
private fun textField(json: String?, name: String): String? = json?.let {
    runCatching { JsonParser.parseString(it).asJsonObject.get(name)?.takeIf { value -> !value.isJsonNull }?.asString }.getOrNull()
}

/**
 * Statuses are stored as ordinals and times as decimal text. listener is the inverse of isTyping:
 * it is true unless isTyping is true, so an isTyping of false comes back from the row as null.
 */
fun Message.toMessageEntity(gson: Gson): MessageEntity = MessageEntity(
    id = acknowledgementKey,
    conversationId = conversationId,
    chatId = chatId,
    rChatId = rChatId,
    source = messageType.stringValue,
    text = textJson(message, comment),
    status = status.ordinal,
    timestamp = clientTime.toString(),
    time = serverTime.toString(),
    messageId = id,
    uniqueId = uniqueID.orEmpty(), // Gson leaves it null where the JSON has no message_uid
    user = sender,
    senderName = senderName,
    displayName = displayName,
    sequenceId = sequenceId,
    file = attachment?.let { gson.toJson(it) },
    meta = meta?.let { gson.toJson(it) },
    respondedMessage = respondedMessage?.let { gson.toJson(it) },
    metaData = extras?.let { gson.toJson(it) },
    infoMessage = infoMessage?.let { gson.toJson(it) },
    mode = mode?.let { gson.toJson(it) },
    isBot = isBot,
    readStatus = isRead,
    listener = isTyping != true,
    metaEntity = MessageEntity.MetaEntity(previousMessageTime = previousMessageTime)
)

fun List<Message>.toMessageEntities(gson: Gson): List<MessageEntity> = map { it.toMessageEntity(gson) }

/**
 * A status ordinal out of range reads as Failure, an unparsable time reads as -1, and isTyping is
 * true only when listener is false.
 */
@Suppress("UNUSED_PARAMETER")
fun MessageEntity.toMessage(application: Application, gson: Gson): Message = Message(
    acknowledgementKey = id,
    conversationId = conversationId,
    chatId = chatId,
    messageType = Message.MessageType.fromValue(source),
    status = Message.MessageStatus.entries.getOrElse(status) { Message.MessageStatus.Failure },
    id = messageId,
    uniqueID = uniqueId,
    message = textField(text, "text"),
    comment = textField(text, "comment"),
    serverTime = time?.toLongOrNull() ?: -1L,
    clientTime = timestamp?.toLongOrNull() ?: -1L,
    sender = user,
    senderName = senderName,
    displayName = displayName,
    sequenceId = sequenceId,
    rChatId = rChatId,
    attachment = gson.fromJsonSafely(file, Message.Attachment::class.java),
    meta = gson.fromJsonSafely(meta, Message.Meta::class.java),
    respondedMessage = gson.fromJsonSafely(respondedMessage, Message.RespondedMessage::class.java),
    isBot = isBot,
    isRead = readStatus,
    isTyping = if (listener) null else true,
    mode = gson.fromJsonSafely(mode, Message.MessageMode::class.java),
    infoMessage = gson.fromJsonSafely(infoMessage, Message.InfoMessage::class.java),
    extras = gson.fromJsonSafely(metaData, Message.Extras::class.java),
    previousMessageTime = metaEntity.previousMessageTime
)

fun List<MessageEntity>.toMessages(application: Application, gson: Gson): List<Message> = map { it.toMessage(application, gson) }

/**
 * The server's messages (a List<MessageResponse> held as the response's data) as rows of the given
 * chat; a message without a sender is the visitor's own ([userId]).
 */
@Suppress("UNUSED_PARAMETER")
fun Any.toLocalMessageEntities(
    application: Application,
    acknowledgementKey: String?,
    conversationId: String?,
    chatId: String?,
    rChatId: String?,
    userId: String?,
    gson: Gson
): List<MessageEntity> = (this as List<*>).filterIsInstance<MessageResponse>().map { response ->
    MessageEntity(
        id = acknowledgementKey,
        conversationId = conversationId,
        chatId = chatId.orEmpty(),
        rChatId = rChatId,
        source = response.type ?: Message.MessageType.Text.stringValue,
        text = textJson(response.message, null),
        status = Message.MessageStatus.Sent.ordinal,
        timestamp = (response.clientTime ?: response.time).toString(),
        time = response.time.toString(),
        messageId = response.id ?: response.time.toString(),
        uniqueId = response.uid.orEmpty(),
        user = response.sender ?: userId,
        senderName = response.displayName,
        displayName = response.displayName,
        file = response.attachment?.takeIf { !it.isJsonNull }?.toString(),
        respondedMessage = response.respondedMessage
    )
}
