package conversations.wms

import com.zoho.livechat.android.utils.LiveChatUtil

import extensions.isNotNullOrEmpty

import java.util.Hashtable

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import locks.Locks

import mappers.toConversation
import mappers.toMessageEntity

class WmsConversationsEventsHandler {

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
                    messageRepository.markMessageAsRead(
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
                else -> messageRepository.saveMessage(messageEntity)
            }

            val isAcceptAction = action != null &&
                listOf(WmsChatAction.AcceptTransfer, WmsChatAction.AcceptForward).contains(action)

            // Only accepted transfers and forwards sync messages, starting from this message's
            // server time.
            if (isAcceptAction && chatId != null) {
                messageRepository.syncMessages(
                    chatId,
                    messageEntity.messageTime.serverTime,
                    true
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
