package conversations.wms

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.messages.MessagesRepository
import chat.model.Message
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.provider.ChatDataManager
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.QueueUtil
import debug.DataSourceRepository
import local.MessagesLocalDataSource
import scopes.SDKConfig

import extensions.isNotNullOrEmpty

import json.GsonProvider

import java.util.Hashtable

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import locks.Locks

import mappers.toConversation
import mappers.toMessageEntity

class WmsConversationsEventsHandler {

    val application: Application?

    constructor(application: Application? = LiveChatUtil.application) {
        this.application = application
    }

    /** The one local store of messages. */
    val messageRepository by lazy { MessagesLocalDataSource() }

    val dataSource by lazy { DataSourceRepository() }

    val scope get() = SDKConfig.scope()

    /** The message of a reopen event, stored by [processPendingMessage]. */
    var pendingMessage: MessageEntity? = null

    suspend fun processPendingMessage() = Locks.Mutexes.conversationsMutex.withLock {
        val message = pendingMessage ?: return@withLock
        pendingMessage = null
        updateChat(message.chatId, status = SalesIQChat.OPEN)
        storeMessage(message)
    }

    /** Tells the chat's views, through the "receivelivechat" broadcast, that the chat or its messages changed. */
    fun sendRefreshBroadcast(chid: String?, message: MessageEntity? = null, shouldNotify: Boolean = false, isAccept: Boolean = false, rChatId: String? = null) {
        val intent = Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", chid).putExtra("rchid", rChatId)
            .putExtra("msgid", message?.messageId).putExtra("notify", shouldNotify).putExtra("accept", isAccept)
        application?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    /** Stores a message of the chat, as its latest, and refreshes the chat with a notification. */
    internal suspend fun storeMessage(message: MessageEntity) {
        messageRepository.addMessage(message)
        ChatDataManager.updateChat(message.chatId, ContentValues().apply { put("LASTMSGTIME", message.time?.toLongOrNull()) })
        sendRefreshBroadcast(message.chatId, message, true)
    }

    /** Sets the chat's status, and its attender when [attender] is given ([clearAttender] empties it). */
    internal fun updateChat(chatId: String?, status: Int? = null, attender: Message.User? = null, email: String? = null, clearAttender: Boolean = false) {
        val values = ContentValues()
        status?.let { values.put("STATUS", it) }
        if (attender != null || clearAttender) {
            values.put("ATTENDER", attender?.name)
            values.put("ATTENDER_ID", attender?.id)
        }
        if (email != null || clearAttender) values.put("ATTENDER_EMAIL", email)
        if (status == SalesIQChat.OPEN || status == SalesIQChat.MISSED) {
            // Accepted or missed, the chat has left the queue and stopped waiting.
            chatId?.let { QueueUtil.savePosition(it, -1) }
            values.put("WAITING_TIMER_START_TIME", 0)
        }
        if (values.size() > 0) ChatDataManager.updateChat(chatId, values)
    }

    /** The operator who accepted a transfer or a forward attends the chat. */
    fun onAttenderEmailUpdate(sqChat: SalesIQChat?, conversation: Message, attenderEmail: String?) {
        updateChat(sqChat?.chid ?: return, SalesIQChat.OPEN, conversation.infoMessage?.operationUser, attenderEmail)
    }

    /** A support representative is added to the chat: it becomes the chat's attender. */
    fun onAddSupportRepresentative(chatId: String?, sqChat: SalesIQChat?, conversation: Message) {
        sqChat ?: return
        updateChat(chatId, attender = conversation.infoMessage?.operationUser)
    }

    /** The chat is forwarded (to the department that "department_id" names, when given) and waits for an operator. */
    fun onForwardSupport(chatId: String?, data: Hashtable<String, Any>, conversation: Message) {
        updateChat(chatId, SalesIQChat.WAITING, clearAttender = true)
        data["department_id"]?.let { ChatDataManager.updateChat(chatId, ContentValues().apply { put("DEPTID", it.toString()) }) }
    }

    /** An operator joined the chat: the chat is open and attended by them. */
    fun onChatAccepted(chatId: String?, sqChat: SalesIQChat?, conversation: Message) {
        sqChat ?: return
        updateChat(chatId, SalesIQChat.OPEN, conversation.infoMessage?.operationUser)
    }

    fun onChatParticipantUpdate(chatId: String?, conversation: Message, sqChat: SalesIQChat?) {
        sqChat ?: return
        updateChat(chatId, attender = conversation.infoMessage?.userList)
    }

    /** The chat is transferred to another operator and waits until they accept it. */
    fun onTransferChat(chatId: String?, sqChat: SalesIQChat?, conversation: Message) {
        sqChat ?: return
        updateChat(chatId, SalesIQChat.WAITING, conversation.infoMessage?.transferTo)
    }

    fun onMissedChat(chatId: String?, conversation: Message) {
        updateChat(chatId, SalesIQChat.MISSED)
    }

    /** Stores a message of type 20, whose "msg" table is a file: the message's attachment. */
    suspend fun handleNonTextMessage(table: Hashtable<String, Any?>) {
        val file = table["msg"] as? Map<*, *>
        storeMessage(table.toMessageEntity(table["chid"]?.toString()).copy(source = Message.MessageType.File.stringValue, file = file?.let { GsonProvider.getGson().toJson(it) }))
    }

    /** Stores the messages of a bot event in one batch and refreshes their chat once. */
    suspend fun processMessageTables(tables: List<Hashtable<String, Any?>>, chid: String?) {
        val messages = tables.map { it.toMessageEntity(chid) }
        messageRepository.insertMessages(messages)
        sendRefreshBroadcast(LiveChatUtil.getChatid(chid) ?: chid, messages.lastOrNull(), messages.isNotEmpty())
    }

    suspend fun onMessageRead(data: Hashtable<String, Any?>) = coroutineScope {
        Locks.Mutexes.messagesMutex.withLock {
            val message = data["msg"] as? Hashtable<*, *>
            // A missing "msg" or "chid" gives the text "null" here, not a null value.
            val chid = message?.get("chid").toString()
            val chatId = LiveChatUtil.getChatid(chid)
            val messageEntity = data.toMessageEntity(chid)
            val msguid = message?.get("msguid")

            takeIf { chatId.isNotNullOrEmpty() && msguid.isNotNullOrEmpty() }
                ?.run {
                    messageRepository.readMessage(
                        chatId!!,
                        null,
                        msguid.toString().replace("%", "_"),
                        true
                    )
                }

            // The refresh is sent even when nothing was marked as read.
            sendRefreshBroadcast(messageEntity.chatId)
        }
    }

    suspend fun onInfoMessage(chid: String?, data: Hashtable<String, Any>) = coroutineScope {
        Locks.Mutexes.conversationsMutex.withLock {
            // Without a chid nothing is saved and no refresh is sent.
            if (chid == null) return@withLock

            val chatId = LiveChatUtil.getChatid(chid)
            val sqChat = LiveChatUtil.getChat(chatId)
            val messageEntity = data.toMessageEntity(chid)
            val conversation = application?.let {
                messageEntity.toConversation(it, dataSource)
            }

            // An unknown or missing "module" leaves action null, so the message is saved but no
            // handler below runs.
            val action = enumValues<WmsChatAction>()
                .find { it.key == data["module"]?.toString() }

            when (action) {
                WmsChatAction.ReOpen -> {
                    // A re-opened chat keeps its message aside and handles it asynchronously
                    pendingMessage = messageEntity
                    // launch returns at once, so the lock is released without waiting for this to
                    // finish.
                    scope.launch {
                        processPendingMessage()
                    }
                }
                else -> messageRepository.addMessage(messageEntity)
            }

            val isAcceptAction = action != null &&
                listOf(WmsChatAction.AcceptTransfer, WmsChatAction.AcceptForward).contains(action)

            // Only accepted transfers and forwards sync messages, starting from this message's
            // server time.
            if (isAcceptAction && chatId != null) {
                application?.let { MessagesRepository.getInstance(it) }?.syncMessages(
                    sqChat?.convID, sqChat?.visitorid, chatId, sqChat?.rchatid,
                    messageEntity.messageTime.serverTime,
                    null, false, true, false
                )
            }

            // With no application there is no conversation, so the handlers are skipped but the
            // refresh still goes out.
            if (conversation != null) {
                val attenderEmail = data["attenderemail"]?.toString()

                when (action) {
                    WmsChatAction.AcceptTransfer ->
                        onAttenderEmailUpdate(sqChat, conversation, attenderEmail)
                    WmsChatAction.AddSupportRepresentative ->
                        onAddSupportRepresentative(chatId, sqChat, conversation)
                    WmsChatAction.AcceptForward ->
                        onAttenderEmailUpdate(sqChat, conversation, attenderEmail)
                    WmsChatAction.ForwardSupport ->
                        onForwardSupport(chatId, data, conversation)
                    WmsChatAction.JoinSupport ->
                        onChatAccepted(chatId, sqChat, conversation)
                    WmsChatAction.UpdateChatParticipant ->
                        onChatParticipantUpdate(chatId, conversation, sqChat)
                    WmsChatAction.TransferChat ->
                        onTransferChat(chatId, sqChat, conversation)
                    WmsChatAction.Missed ->
                        onMissedChat(chatId, conversation)
                    else -> {}
                }
            }

            sendRefreshBroadcast(
                messageEntity.chatId,
                messageEntity,
                true,
                isAcceptAction
            )
        }
    }
}

/** Stores an operator's (or a bot's) text message. */
suspend fun onTextMessageStatic(handler: WmsConversationsEventsHandler, messageHash: Hashtable<String, *>) {
    handler.storeMessage(messageHash.toMessageEntity(messageHash["chid"]?.toString()))
}

/** A bot event without messages: the bot has accepted the chat. */
fun onChatAcceptedStatic(handler: WmsConversationsEventsHandler, messageHash: Hashtable<String, Any>, chid: String) {
    val chatId = LiveChatUtil.getChatid(chid)
    val sender = messageHash["sender"]?.toString()
    handler.updateChat(chatId ?: return, SalesIQChat.OPEN, Message.User(messageHash["dname"]?.toString() ?: sender, sender, null))
    handler.sendRefreshBroadcast(chatId, isAccept = true)
}
