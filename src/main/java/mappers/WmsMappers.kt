/*
 * Turns a push event's key-value table into a MessageEntity for the chat it names, and turns a
 * stored entity back into a Message. The chat id comes from LiveChatUtil.getChatid. The chat
 * record from LiveChatUtil.getChat fills the acknowledgement key with its convID and the
 * conversation id with its visitorid, and leaves both null when there is no chat.
 */
package mappers

import android.app.Application
import chat.model.Message
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.utils.LiveChatUtil
import debug.DataSourceRepository
import extensions.toSafeLong
import json.GsonProvider
import time.ServerTimeUtil
import java.util.Hashtable

// Between a push event's table and the stored MessageEntity.

/**
 * The message that a push event carries, stored under the chat that [chid] (the chat server's chat id) names. An event
 * with a "module" is an info message whose "msg" table holds the info (mode, operation_user, transfer_to, user_list);
 * otherwise "msg" is the text.
 */
fun Hashtable<String, *>.toMessageEntity(chid: String?): MessageEntity {
    // When getChatid gives nothing, the raw chid is used as the chat id.
    val chatId = LiveChatUtil.getChatid(chid) ?: chid.orEmpty()
    val chat = LiveChatUtil.getChat(chatId)
    // Accepts a number or its text, so "42.0" gives 42. A missing or unreadable time falls back to
    // ServerTimeUtil.getServerTime(), and the same value fills timestamp and, when there is no
    // msgid, the message id.
    val time = this["time"].toSafeLong(ServerTimeUtil.getServerTime()).toString()
    // An event with a module key is stored as an info message. Its msg table then goes into
    // infoMessage as JSON, and because it is not a String the text stays null.
    val isInfo = containsKey("module")
    val sender = this["sender"]?.toString()
    return MessageEntity(
        id = chat?.convID,
        conversationId = chat?.visitorid,
        chatId = chatId,
        rChatId = chid,
        source = if (isInfo) Message.MessageType.InfoMessage.stringValue else Message.MessageType.Text.stringValue,
        text = textJson(this["msg"] as? String, null),
        status = Message.MessageStatus.Sent.ordinal,
        timestamp = time,
        time = time,
        messageId = this["msgid"]?.toString() ?: time,
        uniqueId = this["msguid"]?.toString().orEmpty(),
        user = sender,
        senderName = this["dname"]?.toString(),
        displayName = this["dname"]?.toString(),
        meta = this["meta"]?.let { GsonProvider.getGson().toJson(it) },
        infoMessage = this["msg"]?.takeIf { isInfo }?.let { GsonProvider.getGson().toJson(it) },
        isBot = LiveChatUtil.isBotSender(sender)
    )
}

/** The stored message as the library's [Message]: for an info message, what its info tells of the chat's operators. */
@Suppress("UNUSED_PARAMETER")
fun MessageEntity.toConversation(application: Application, dataSource: DataSourceRepository): Message =
    toMessage(application, GsonProvider.getGson())
