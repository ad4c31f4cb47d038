/*
 * Routes an incoming WMS text message while holding the shared mutex. For a non-bot sender, it
 * broadcasts that typing has stopped and passes the hash to onTextMessageStatic. A bot message
 * without msglist goes to onChatAcceptedStatic. A bot message with msglist is split: each entry is
 * merged into a copy of the outer hash. If the outer msgid is not stored locally, the copies are
 * collected for processMessageTables; otherwise each copy is handled by its mtype.
 */
package conversations.wms

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zoho.livechat.android.utils.LiveChatUtil

import copying.deepCopy

import extensions.isValid
import extensions.toSafeInt

import java.util.ArrayList
import java.util.Hashtable

import kotlinx.coroutines.sync.withLock

import locks.LockProvider

suspend fun WmsConversationsEventsHandler.onWmsTextMessageContinuation(messageHash: Hashtable<String, Any>) {
    LockProvider.Shared.mutex.withLock {
        val sender = messageHash["sender"]?.toString()
        val chid = messageHash["chid"]?.toString()
        if (!LiveChatUtil.isBotSender(sender)) {
            // This "receivelivechat" broadcast carries typing=false so the typing indicator clears
            // before the text is handled.
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "ontyping")
            intent.putExtra("typing", false)

            application?.also {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
            onTextMessageStatic(this, messageHash)
        } else {
            if (!messageHash.containsKey("msglist")) {
                // Without a chid, the accepted-chat handler is not called.
                chid?.also {
                    onChatAcceptedStatic(this, messageHash, it)
                }
            } else {
                // stays true unless the message with this id is found locally
                var isNotStoredLocally = true
                val messageId = messageHash["msgid"]?.toString()
                // The lookup is skipped when msgid is empty or chid is invalid, which leaves
                // isNotStoredLocally true.
                if (!messageId.isNullOrEmpty() && chid.isValid()) {
                    // The lookup uses the chid and the outer msgid; a null data result means the
                    // message is absent.
                    isNotStoredLocally = messageRepository.getMessageEntity(null, null, chid, messageId).data == null
                }
                val msgList = messageHash["msglist"] as? ArrayList<*>
                val finalList = arrayListOf<Hashtable<String, Any?>>()
                if (msgList.isValid()) {
                    msgList!!.indices.forEach { index ->
                        val message = msgList[index] as Hashtable<String, Any>
                        // Each entry starts from a deep copy of the outer hash, so overriding
                        // meta, msg, mtype, time, msgid and msguid does not touch messageHash or
                        // earlier entries.
                        val currentObject = messageHash.deepCopy() as Hashtable<String, Any?>
                        currentObject.put("meta", message["meta"])
                        currentObject.put("msg", message["msg"])
                        currentObject.put("mtype", message["mtype"])
                        currentObject.put("time", message["time"])
                        currentObject.put("msgid", message["msgid"])
                        currentObject.put("msguid", message["msguid"])
                        if(isNotStoredLocally){
                            // With a null chid no copies are collected, and processMessageTables
                            // receives an empty list.
                            if(chid!=null) {
                                finalList.add(
                                    currentObject
                                )
                            }
                        }else {
                            // For example, an mtype of "12" converts to 12 and goes to the text
                            // handler, 20 goes to the non-text handler, and any other type is
                            // dropped.
                            when (message["mtype"].toSafeInt()) {
                                12 -> {
                                    onTextMessageStatic(this, currentObject)
                                }
                                20 -> {
                                    handleNonTextMessage(currentObject)
                                }
                            }
                        }
                    }
                    // This runs once after the loop, and the list is empty when the message was
                    // found locally.
                    processMessageTables(finalList, chid)
                }
            }
        }
    }
}
