package conversations.wms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.messages.MessagesRepository
import chat.model.Message
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.provider.ChatDataManager
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.ChatServerRule
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Hashtable

/** The push events through the handler, on the library's own chats table and message store. */
@RunWith(RobolectricTestRunner::class)
class WmsConversationsEventsHandlerTest {

    companion object {
        @ClassRule
        @JvmField
        val server = ChatServerRule()
    }

    private lateinit var handler: WmsConversationsEventsHandler
    private val broadcasts = mutableListOf<Intent>()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ChatProvider::class.java, "chat.library.provider")
        LiveChatUtil.getPreferences()!!.edit().putString("screen_name", "shop").putString("base_url", "http://127.0.0.1:${server.port}")
            .putLong("embed_waiting_time", 60).commit()
        handler = WmsConversationsEventsHandler()
        LocalBroadcastManager.getInstance(LiveChatUtil.application!!).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent)
            }
        }, IntentFilter("receivelivechat"))
    }

    private fun table(vararg pairs: Pair<String, Any>) = Hashtable<String, Any>(mapOf(*pairs))

    private fun newChat(chid: String, vararg more: Pair<String, Any>) = runBlocking {
        handler.onNewChatContinuation(table("chid" to chid, "intime" to 5, "question" to "Hi", "chat_status" to table("state" to 1), *more))
    }

    private fun stored(chatId: String) = runBlocking { MessagesRepository.getInstance(LiveChatUtil.application!!).getMessagesList(null, chatId).data }

    private fun sent(): List<Intent> {
        shadowOf(Looper.getMainLooper()).idle()
        return broadcasts.toList().also { broadcasts.clear() }
    }

    private fun refreshes() = sent().filter { it.getStringExtra("message") == "refreshchat" }

    private fun store(chatId: String, messageId: String, uid: String = "") = runBlocking {
        handler.messageRepository.addMessage(MessageEntity(chatId = chatId, rChatId = "r-$chatId", source = "text", status = 2, time = "1", messageId = messageId, uniqueId = uid))
    }

    /** An open chat c1 (server id r-c1, conversation conv-c1) with the operator "op". */
    private fun openChat(chid: String = "c1") {
        newChat(chid, "ack_key" to "ack-$chid", "wms_chat_id" to "r-$chid", "conversation_id" to "conv-$chid")
        handler.updateChat(chid, SalesIQChat.OPEN, Message.User("Op", "op", null))
        sent()
    }

    @Test
    fun newChatEventCreatesTheChatAndTheSameAckKeyUpdatesIt() {
        store("temp_chid", "m0")
        newChat("temp_chid", "ack_key" to "ack1", "conversation_id" to "conv1")
        assertTrue(refreshes().single().getBooleanExtra("notify", false))
        val created = LiveChatUtil.getChat("temp_chid")!!
        assertEquals(listOf("ack1", "conv1", "Hi"), listOf(created.convID, created.visitorid, created.question))

        // a stored chat of another status takes the event's ids and status, and its temp_chid messages follow it
        newChat("c1", "ack_key" to "ack1", "wms_chat_id" to "r1", "chat_status" to table("state" to 2), "department_id" to "d1")
        val updated = LiveChatUtil.getChat("c1")!!
        assertEquals(listOf("r1", 2, "d1", "ack1"), listOf(updated.rchatid, updated.status, updated.deptid, updated.convID))
        assertNull(LiveChatUtil.getChat("temp_chid"))
        assertEquals(listOf("r1"), stored("c1").map { it.rChatId })
        assertEquals("r1", refreshes().single().getStringExtra("rchid"))

        // a stored chat of status 2 keeps its ids and status; only department and visit change
        newChat("c2", "ack_key" to "ack1", "wms_chat_id" to "r2", "department_id" to "d2", "visit_id" to "v2")
        val kept = LiveChatUtil.getChatFromConvID("ack1")!!
        assertEquals(listOf("c1", "r1", 2, "d2", "v2"), listOf(kept.chid, kept.rchatid, kept.status, kept.deptid, kept.visitid))
    }

    @Test
    fun queueAndAddVisitorModulesOnNewAndStoredChats() {
        newChat("q1", "ack_key" to "qa", "module" to "chat_queue", "current_position" to 3)
        assertTrue(LiveChatUtil.getChat("q1")!!.canShowQueue())
        assertFalse(refreshes().last().getBooleanExtra("notify", true))
        newChat("q1", "ack_key" to "qa", "queue_type" to "chat", "current_position" to 0)
        assertFalse(LiveChatUtil.getChat("q1")!!.canShowQueue())

        newChat("w1", "ack_key" to "wa", "module" to "addvisitor")
        val waiting = LiveChatUtil.getChat("w1")!!.waitingTimerStartTime
        assertTrue(waiting > 0)
        ChatDataManager.updateChat("w1", android.content.ContentValues().apply { put("WAITING_TIMER_START_TIME", 0) })
        newChat("w1", "ack_key" to "wa", "module" to "addvisitor")
        assertTrue(LiveChatUtil.getChat("w1")!!.waitingTimerStartTime > 0)
    }

    @Test
    fun newChatWithoutAckKeyIsStoredWithoutConversationIdAndEndsTheTriggerChat() {
        LiveChatUtil.getPreferences()!!.edit().putBoolean("multiple_chats_disabled", true).putString("trigger_departments", "d").commit()
        ChatDataManager.saveChat(SalesIQChat(LiveChatUtil.TRIGGER_CHAT_ID, null, 1, 1))
        newChat("n1")
        assertNull(LiveChatUtil.getChat("n1")!!.convID)
        assertFalse(LiveChatUtil.isTriggerChatAvailable())
        assertFalse(LiveChatUtil.getPreferences()!!.contains("trigger_departments"))
    }

    @Test
    fun operatorTextEventStoresItsMessageAndStopsTyping() = runBlocking {
        openChat()
        handler.onWmsTextMessageContinuation(table("sender" to "op", "dname" to "Op", "chid" to "r-c1", "msg" to "Hello", "mtype" to 12, "msgid" to "m1", "time" to 7))
        assertEquals(listOf("c1:r-c1:Hello:op"), stored("c1").map { "${it.chatId}:${it.rChatId}:${it.message}:${it.sender}" })
        val intents = sent()
        assertFalse(intents.first { it.getStringExtra("message") == "ontyping" }.getBooleanExtra("typing", true))
        assertEquals("m1", intents.last().getStringExtra("msgid"))
        assertEquals(7L, LiveChatUtil.getChat("c1")!!.lastmsgtime)
    }

    @Test
    fun botEventWithoutMessagesAcceptsTheChat() = runBlocking {
        newChat("b1", "wms_chat_id" to "r-b1")
        sent()
        handler.onWmsTextMessageContinuation(table("sender" to "bot-7", "dname" to "Helper", "chid" to "r-b1"))
        val chat = LiveChatUtil.getChat("b1")!!
        assertEquals(listOf(SalesIQChat.OPEN, "Helper", "bot-7"), listOf(chat.status, chat.attender, chat.attenderid))
        assertTrue(refreshes().single().getBooleanExtra("accept", false))
    }

    private fun botEvent(outerId: String, vararg messages: Hashtable<String, Any>) = runBlocking {
        handler.onWmsTextMessageContinuation(table("sender" to "bot-7", "chid" to "r-c1", "msgid" to outerId, "msglist" to arrayListOf(*messages)))
    }

    @Test
    fun botMessagesOfANewIdAreStoredTogether() {
        openChat()
        botEvent("b1", table("msg" to "One", "mtype" to 12, "time" to 1, "msgid" to "b1"), table("msg" to "Two", "mtype" to 5, "time" to 2, "msgid" to "b2", "meta" to table("typing_delay" to 3)))
        assertEquals(listOf("One", "Two"), stored("c1").map { it.message })
        assertEquals(true, stored("c1")[1].isBot)
        assertEquals(1, refreshes().size)
    }

    @Test
    fun botMessagesOfAStoredIdAreHandledByType() {
        openChat()
        store("c1", "b0")
        botEvent("b0", table("msg" to "Text", "mtype" to 12, "time" to 3, "msgid" to "t"),
            table("msg" to table("name" to "a.pdf", "url" to "u"), "mtype" to 20, "time" to 4, "msgid" to "f"),
            table("msg" to "Other", "mtype" to 5, "time" to 5, "msgid" to "o"))
        val messages = stored("c1").associateBy { it.id }
        assertEquals("Text", messages["t"]!!.message)
        assertEquals(Message.MessageType.File to "a.pdf", messages["f"]!!.messageType to messages["f"]!!.attachment?.fileName)
        assertEquals(setOf("b0", "t", "f"), messages.keys)
    }

    @Test
    fun messageReadEventMarksTheStoredMessageRead() = runBlocking {
        openChat()
        store("c1", "m1", "u_1")
        handler.onMessageRead(Hashtable<String, Any?>(mapOf("msg" to table("chid" to "r-c1", "msguid" to "u%1"))))
        assertEquals(listOf(true), stored("c1").map { it.isRead })
        handler.onMessageRead(Hashtable<String, Any?>(mapOf("msg" to table("chid" to "unknown", "msguid" to "u%1"))))
        assertEquals(listOf("c1", "unknown"), refreshes().map { it.getStringExtra("chid") })
    }

    private fun info(module: String, vararg more: Pair<String, Any>) = runBlocking {
        handler.onInfoMessage("r-c1", table("module" to module, "msgid" to "i-$module", "time" to 1, *more))
    }

    private fun operation(id: String, key: String = "operation_user") = "msg" to table(key to table("name" to "N-$id", "id" to id))

    @Test
    fun acceptTransferStoresTheInfoSyncsTheConversationAndSetsTheAttender() {
        openChat()
        val connection = URL("http://127.0.0.1:${server.port}/visitor/v2/shop/conversations/conv-c1/messages").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("msg=Synced&display_name=Ann".toByteArray()) }
        assertEquals(200, connection.responseCode)

        info("ACCEPT_TRANSFER", "attenderemail" to "ann@shop", operation("ann"))
        val chat = LiveChatUtil.getChat("c1")!!
        assertEquals(listOf("N-ann", "ann", "ann@shop"), listOf(chat.attender, chat.attenderid, chat.attenderEmail))
        assertEquals(listOf(Message.MessageType.InfoMessage, Message.MessageType.Text), stored("c1").map { it.messageType })
        assertEquals("Synced", stored("c1")[1].message)
        assertTrue(refreshes().single().getBooleanExtra("accept", false))
    }

    @Test
    fun eachInfoModuleChangesTheChatAsItsNameSays() {
        openChat()
        // module, extra event fields -> the chat's status and attender id afterwards
        val cases = listOf(
            Triple("ACCEPT_FORWARD", arrayOf(operation("b"), "attenderemail" to "b@shop"), SalesIQChat.OPEN to "b"),
            Triple("ADDSUPPORTREP", arrayOf(operation("c")), SalesIQChat.OPEN to "c"),
            Triple("FORWARD_SUPPORT", arrayOf("department_id" to "d9"), SalesIQChat.WAITING to null),
            Triple("JOIN_SUPPORT", arrayOf(operation("d")), SalesIQChat.OPEN to "d"),
            Triple("TRANSFER", arrayOf(operation("e", "transfer_to")), SalesIQChat.WAITING to "e"),
            Triple("UPDATE_CHAT_PARTICIPANT", arrayOf(operation("f", "user_list")), SalesIQChat.WAITING to "f"),
            Triple("MISSED_CHAT", arrayOf(), SalesIQChat.MISSED to "f"),
            Triple("unknown", arrayOf(operation("g")), SalesIQChat.MISSED to "f")
        )
        cases.forEach { (module, fields, expected) ->
            info(module, *fields)
            val chat = LiveChatUtil.getChat("c1")!!
            assertEquals(module, expected, chat.status to chat.attenderid)
            assertTrue(module, stored("c1").any { it.id == "i-$module" })
        }
        assertEquals("d9", LiveChatUtil.getChat("c1")!!.deptid)
    }

    @Test
    fun infoWithoutChidDoesNothingAndReopenStoresItsMessageLater() = runBlocking {
        openChat()
        handler.onInfoMessage(null, table("module" to "JOIN_SUPPORT", "msgid" to "x"))
        assertTrue(stored("c1").isEmpty() && sent().isEmpty())

        handler.updateChat("c1", SalesIQChat.MISSED)
        info("REOPEN")
        handler.scope.coroutineContext.job.children.forEach { it.join() }
        assertEquals(listOf("i-REOPEN"), stored("c1").map { it.id })
        assertNull(handler.pendingMessage)
        assertEquals(SalesIQChat.OPEN, LiveChatUtil.getChat("c1")!!.status)
    }
}
