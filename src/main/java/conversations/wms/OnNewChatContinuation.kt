/*
 * Handles a new-chat continuation event while holding the shared mutex, and does nothing when the
 * event is null. It reads the chat fields from the hashtable and looks up a stored chat by the
 * ack_key value. If a stored chat exists and chid is valid, it updates that row through the
 * content resolver. Otherwise it builds a new SalesIQChat and saves it through ChatDataManager. In
 * both cases it records queue data or a waiting-timer start depending on the module, deletes any
 * trigger chat when multiple chats are disabled, and sends a refresh broadcast.
 */
package conversations.wms

import android.content.ContentValues

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatContract.ChatTable
import com.zoho.livechat.android.provider.ChatDataManager
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.QueueUtil

import extensions.isValid
import extensions.toSafeInt
import extensions.toSafeLong

import java.util.Hashtable

import kotlinx.coroutines.sync.withLock

import locks.LockProvider

import storage.ChatStore

import time.ServerTimeUtil

suspend fun WmsConversationsEventsHandler.onNewChatContinuation(chat: Hashtable<String, Any>?) {
    // All of the work runs under LockProvider.Shared.mutex, so it cannot interleave with other
    // handlers that take the same lock, such as the text message continuation.
    LockProvider.Shared.mutex.withLock {
        if (chat != null) {
            val chid = chat["chid"]?.toString()
            val intime = chat["intime"].toSafeLong(0L)
            val question = chat["question"]?.toString()
            val chatStatus = chat["chat_status"] as? Hashtable<*, *>
            // The state is nested inside chat_status, so if chat_status is missing or is not a
            // Hashtable, toSafeInt receives null.
            val status = chatStatus?.get("state").toSafeInt()
            val departmentId = chat["department_id"]?.toString()
            val visitid = chat["visit_id"]?.toString()
            val rchatid = chat["wms_chat_id"]?.toString()
            val visitorid = chat["conversation_id"]?.toString()
            // ack_key is the conversation id: it finds the stored chat here and matches the CONVID
            // row in the update below.
            val convId = chat["ack_key"]?.toString()
            val cv = ContentValues()
            val existingChat = LiveChatUtil.getChatFromConvID(convId)
            // A stored chat with an invalid chid still takes the create branch, so a new
            // SalesIQChat is built for the same convId.
            if (existingChat!= null && chid.isValid()) {
                cv.put("DEPTID", departmentId)
                cv.put("VISITID",visitid)
                // When the stored status is OPEN, only the department and visit ids change, and the
                // chat ids, visitor id and status keep their stored values.
                if(existingChat.status != SalesIQChat.OPEN)
                {
                    cv.put("CHATID",chid)
                    cv.put("RCHATID", rchatid)
                    cv.put("VISITORID",visitorid)
                    cv.put("STATUS", status)
                }

                // A chat counts as queued when module is chat_queue or queue_type is chat, both
                // compared ignoring case; a missing module becomes the string "null" and matches
                // neither test.
                if (chat["module"].toString().equals("chat_queue", true) ||(chat.containsKey("queue_type") && chat["queue_type"].toString().equals("chat", true))) {
                    QueueUtil.saveQueueInfoInCache(chid, chat)
                } else if (chat["module"].toString().equals("addvisitor", true)) {
                    if (LiveChatUtil.getEmbedWaitingTime() > 0) {
                        // The timer start is stored only when the embed waiting time is positive.
                        cv.put("WAITING_TIMER_START_TIME", ServerTimeUtil.getServerTime())
                    }
                }
                application?.also {
                    // The row is matched by CONVID, and the update is skipped when application is
                    // null.
                    it.contentResolver?.update(ChatTable.CONTENT_URI, cv, "CONVID=?", arrayOf(convId))
                }
                // The temp_chid entry in ChatStore is re-keyed to the real chid and rchatid only
                // when the stored chat was not OPEN and the event carried a wms_chat_id.
                if (existingChat.status != SalesIQChat.OPEN && rchatid != null) {
                    ChatStore.updateChatId(
                        "temp_chid",
                        chid,
                        rchatid
                    )
                }
                if (LiveChatUtil.isMultipleChatsDisabled()) {
                    if (LiveChatUtil.isTriggerChatAvailable()) {
                        LiveChatUtil.deleteTriggerChat()
                    }
                }
                sendRefreshBroadcast(chid = chid, rChatId = rchatid)
            } else {
                // A non-empty convId selects the constructor that takes it; otherwise the chat is
                // built from chid, visitor id, intime and status alone.
                val salesIQChat = if (!convId.isNullOrEmpty()) SalesIQChat(
                    convId,
                    chid,
                    visitorid,
                    intime,
                    status
                ) else SalesIQChat(chid, visitorid, intime, status)
                salesIQChat.rchatid = rchatid
                salesIQChat.visitid = visitid
                salesIQChat.question = question
                salesIQChat.lastmsgtime = ServerTimeUtil.getServerTime()
                if (chat["module"].toString().equals("chat_queue", true) ||(chat.containsKey("queue_type") && chat["queue_type"].toString().equals("chat", true))) {
                    // A queued chat is saved here only when current_position is above zero, for
                    // example 3; saveChat below still runs for every new chat.
                    if(chat["current_position"].toSafeInt()>0) {
                        salesIQChat.setQueueData(chat)
                        ChatDataManager.saveChat(salesIQChat)
                    }
                }else  if (chat["module"].toString().equals("addvisitor", true)) {
                    if (LiveChatUtil.getEmbedWaitingTime() > 0) {
                        salesIQChat.waitingTimerStartTime = ServerTimeUtil.getServerTime()
                    }
                }
                ChatDataManager.saveChat(salesIQChat)
                if (LiveChatUtil.isMultipleChatsDisabled()) {
                    if (LiveChatUtil.isTriggerChatAvailable()) {
                        LiveChatUtil.deleteTriggerChat()
                    }
                }
                // The refresh broadcast suppresses notification when the chat can show its queue.
                sendRefreshBroadcast(chid = chid, shouldNotify = !salesIQChat.canShowQueue())
                LiveChatUtil.clearTriggerDepartments()
            }

        }
    }
}
