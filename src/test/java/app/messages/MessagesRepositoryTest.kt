/*
 * Tests MessagesRepository end to end against a local chat server that ChatServerRule starts once
 * per class. Before each test, the chat content provider is installed and the shared preferences
 * are pointed at that server. Each test then drives the repository's send, retry, sync, read,
 * update and delete calls. Results are checked in two places: the stored rows, read back through
 * getMessagesList, and the server's own records, fetched over HTTP through standIn and data.
 * Several tests point base_url at a port that refuses or never answers, to force failures or to
 * hold uploads open.
 */
package app.messages

import chat.model.Message
import chat.model.Message.MessageStatus.Failure
import chat.model.Message.MessageStatus.Sending
import chat.model.Message.MessageStatus.Sent
import chat.model.Message.MessageStatus.Uploading
import chat.model.Message.MessageType
import chat.model.MessageProgress
import chat.model.UploadFileType
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import conversations.ConversationSourceRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** The repository through its real HTTP path, against the chat-server stand-in run as a process. */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class MessagesRepositoryTest {

    /**
     * The class rule runs the server once for all tests, and its port feeds base_url.
     */
    companion object {
        @ClassRule
        @JvmField
        val server = ChatServerRule()
    }

    // Unique per test: the stand-in and the repository's progress map outlive a test.
    private val chat = "chat-${System.nanoTime()}"
    /**
     * Built from chat so that the chat ID and conversation ID are both new in every test.
     */
    private val conversation = "conv-$chat"
    private lateinit var repository: MessagesRepository

    @Before
    fun setUp() {
        // Registers ChatProvider under the chat.library.provider authority, so the repository's
        // storage has a provider behind it under Robolectric.
        Robolectric.setupContentProvider(ChatProvider::class.java, "chat.library.provider")
        // screen_name and base_url form the request URLs, user_id is the visitor's sender ID, and
        // read_receipts lets readMessage proceed.
        settings("screen_name" to "shop", "base_url" to "http://127.0.0.1:${server.port}", "user_id" to "visitor-1", "read_receipts" to true)
        // getInstance hands back a shared repository, so anything it keeps in memory carries over
        // between tests.
        repository = MessagesRepository.getInstance(LiveChatUtil.application!!)
    }

    private fun settings(vararg values: Pair<String, Any?>) = LiveChatUtil.getPreferences()!!.edit().apply {
        // Booleans are stored as booleans, a null value removes the key, and anything else is
        // stored as a string. commit writes synchronously, so the very next call sees the change.
        values.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else if (value == null) remove(key) else putString(key, value.toString()) }
    }.commit()

    /** GET (or POST a form to) the stand-in, under /visitor/v2/shop. */
    private fun standIn(path: String, form: String? = null): ByteArray {
        val connection = URL("http://127.0.0.1:${server.port}/visitor/v2/shop$path").openConnection() as HttpURLConnection
        // Passing a form enables output, which turns the request into a POST. The caller supplies
        // the body already URL-encoded.
        form?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toByteArray()) } }
        return connection.inputStream.use { it.readBytes() }
    }

    /**
     * The server wraps every list it returns in a top-level "data" array.
     */
    private fun data(path: String): JsonArray = JsonParser.parseString(String(standIn(path))).asJsonObject.getAsJsonArray("data")

    /**
     * Every field comes from the number. For example, message(5) has ID "5", uid "u5", text "m5"
     * and both times equal to 5, with status Sent.
     */
    private fun message(id: Long, chatId: String = chat, type: MessageType = MessageType.Text, sender: String? = "visitor-1", ack: String? = null, conversationId: String? = conversation) =
        Message.createMessage(ack, conversationId, chatId, type, Sent, id, "u$id", "m$id", id, id, sender, null)

    /**
     * The contents are bytes 0, 1, 2 and so on, wrapping every 256, so a download can be compared
     * with the original byte for byte.
     */
    private fun file(name: String, size: Int) = File(LiveChatUtil.application!!.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /**
     * size may differ from the file's real length, which lets a test claim a huge file while
     * writing only a few bytes.
     */
    private fun fileExtras(file: File, size: Long = file.length()) = Message.Extras(localFilePath = file.path, localFileSize = size, uploadFileType = UploadFileType.File)

    private suspend fun stored(chatId: String = chat) = repository.getMessagesList(null, chatId).data

    /**
     * The attachment takes its size from disk, but the extras carry the given size. That extras
     * size is the one the large-file tests vary.
     */
    private suspend fun sendFile(id: String, file: File, size: Long = file.length()) = repository.sendMessage(
        null, chat, conversation, id, null, MessageType.File, Message.Attachment(fileName = file.name, size = file.length(), type = "application/pdf"),
        fileExtras(file, size), null, null, false
    )

    @Test
    fun sendsTextAndFileMessagesThatTheServerKeepsAndServesBack() = runBlocking {
        val document = file("report.pdf", 400_000)
        val progress = CopyOnWriteArrayList<List<MessageProgress>>()
        // The Unconfined dispatcher runs the collector in the emitting thread, so progress lists
        // are recorded as soon as they are emitted.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { repository.observeProgress(chat).data.collect { progress.add(it) } }

        assertTrue(repository.sendMessage(null, chat, conversation, "101", "Hello", MessageType.Text, null, null, null, null, false).isSuccess)
        assertTrue(sendFile("102", document).isSuccess)

        // Both messages are stored as Sent, in the order they were sent.
        assertEquals(listOf("101" to Sent, "102" to Sent), stored().map { it.id to it.status })
        // The flow's first emission must match the one-off list query.
        assertEquals(stored(), repository.getMessagesFlow(null, chat).data.first())
        assertEquals("Hello", stored()[0].message)
        // Waits until at least one nonempty progress list has been seen and the latest list is
        // empty, which means the upload finished and its progress was cleared.
        withTimeout(5_000) { while (progress.none { it.isNotEmpty() } || progress.last().isNotEmpty()) delay(10) }
        watcher.cancel()
        // Each nonempty emission must hold message 102 alone. Its percentages must number more
        // than two and never decrease.
        val percents = progress.filter { it.isNotEmpty() }.map { it.single().also { p -> assertEquals("102", p.messageId) }.progress }
        assertTrue(percents.size > 2 && percents == percents.sorted())

        val held = data("/conversations/$conversation/messages")
        assertEquals(listOf("101", "102"), held.map { it.asJsonObject["id"].asString })
        val attachment = held[1].asJsonObject["attachment"].asJsonObject
        // The download uses the URL and size that the server recorded, so the returned bytes must
        // equal the local file's bytes.
        val url = "/conversations/x/download?url=${attachment["url"].asString}&file_size=${attachment["size"]}&file_name=report.pdf"
        assertTrue(document.readBytes().contentEquals(standIn(url)))
    }

    @Test
    fun sendWithoutScreenNameStoresNothingAndLargeFilesAreStoredAsFailed() = runBlocking {
        // With screen_name removed, sendMessage fails before anything is stored.
        settings("screen_name" to null)
        val result = repository.sendMessage(null, chat, conversation, "1", "Hi", MessageType.Text, null, null, null, null, false)
        assertEquals("screenName must not be null for sendMessage()", result.error?.message)
        assertTrue(stored().isEmpty())

        // A server that never answers holds both uploads while their stored rows are read.
        settings("screen_name" to "shop")
        // The socket listens on a free port but never accepts. Connections queue up and receive no
        // reply, so the uploads hang until the socket closes.
        ServerSocket(0).use { silent ->
            settings("base_url" to "http://127.0.0.1:${silent.localPort}")
            val sends = CoroutineScope(Dispatchers.IO).launch {
                // 50,000,000 bytes is stored as Failure without an upload being attempted, while
                // 49,999,999 starts uploading and stays Uploading, so the size limit lies between
                // the two.
                launch { sendFile("2", file("big.bin", 10), 50_000_000L) }
                launch { sendFile("3", file("small.bin", 10), 49_999_999L) }
            }
            withTimeout(5_000) { while (stored().size < 2) delay(10) }
            assertEquals(mapOf("2" to Failure, "3" to Uploading), stored().associate { it.id to it.status })
            // Closing the socket ends both hanging requests, which lets join return.
            silent.close()
            sends.join()
        }
    }

    @Test
    fun retryResendsStoredMessagesAndReportsLargeFiles() = runBlocking {
        // The port is reserved and released at once, so nothing listens there and the send fails
        // right away, leaving the row stored as Failure.
        settings("base_url" to "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        repository.sendMessage(null, chat, conversation, "201", "Again", MessageType.Text, null, null, null, null, false)
        assertEquals(Failure, stored().single().status)

        settings("base_url" to "http://127.0.0.1:${server.port}")
        // The false result is the "file too large" flag; it is false here because message 201
        // carries no file.
        assertEquals(false, repository.retrySendingMessage(chat, "201").data)
        assertEquals(Sent, stored().single().status)
        assertEquals("Again", data("/conversations/$conversation/messages")[0].asJsonObject["msg"].asString)

        val large = message(202).copy(messageType = MessageType.File, status = Failure, attachment = Message.Attachment(fileName = "big.bin"), extras = fileExtras(file("big.bin", 10), 50_000_000L))
        repository.addMessage(large, false)
        // For the 50,000,000-byte file the retry returns true, the same size that send stores as
        // Failure.
        assertEquals(true, repository.retrySendingMessage(chat, "202").data)

        // With no conversation ID, the retry returns false and the row is left as Sending.
        repository.addMessage(message(203, conversationId = null).copy(status = Failure), false)
        assertEquals(false, repository.retrySendingMessage(chat, "203").data)
        assertEquals(Sending, stored().first { it.id == "203" }.status)
        assertEquals(2, data("/conversations/$conversation/messages").size())
    }

    @Test
    fun syncBringsOperatorAndProactiveMessages() = runBlocking {
        (1..3).forEach { standIn("/conversations/$conversation/messages", "msg=op$it&display_name=Ann") }
        // Syncs the three operator messages posted above. "r1" ends up as the rChatId of every
        // synced row.
        val result = repository.syncMessages(null, conversation, chat, "r1", null, null, false, true, false)
        assertEquals(listOf("op1", "op2", "op3"), stored().map { it.message })
        assertTrue(stored().all { it.sender == "operator" && it.status == Sent && it.rChatId == "r1" })
        assertFalse(result.data.hasMoreData)
        assertTrue(result.data.isAllMessagesLoaded)
        // The chat's stored sync time becomes the server time of the newest synced message.
        assertEquals(stored().last().serverTime, ConversationSourceRepository().getSyncTime(chat).data)

        // The zldt preference supplies the ID used in the proactive messages path.
        settings("zldt" to "z-$conversation")
        standIn("/proactive/z-$conversation/messages", "msg=Need help?")
        // With the proactive flag set and no conversation ID, the messages are fetched under zldt
        // and stored under proactive_chid.
        assertTrue(repository.syncMessages(null, null, "proactive_chid", null, null, null, true, true, false).isSuccess)
        assertEquals(listOf("Need help?"), stored("proactive_chid").map { it.message })
    }

    @Test
    fun syncFailsWithoutItsIds() = runBlocking {
        // The error names every missing variable in a comma-separated list that ends with a
        // period.
        val prefix = "The following variable(s) must not be null for /messages (GET): "
        suspend fun error(conversationId: String?, proactive: Boolean) =
            repository.syncMessages(null, conversationId, chat, null, null, null, proactive, true, false).error?.message
        assertEquals(prefix + "conversationId.", error(null, false))
        assertEquals(prefix + "zldt.", error(null, true))
        settings("screen_name" to null)
        // For a proactive sync, zldt and screenName are both required even when a conversation ID
        // is given.
        assertEquals(prefix + "zldt, screenName.", error(conversation, true))
        assertTrue(stored().isEmpty())
    }

    @Test
    fun initialSyncAfterAGapStartsOverFromTheLatestMessages() = runBlocking {
        (0..100).forEach { standIn("/conversations/$conversation/messages", "msg=op$it") }
        // Posts 101 messages, op0 to op100. A sync time of 1 and a locally stored message then
        // make the sync treat the history as having a gap.
        ConversationSourceRepository().updateTime(chat, 1L)
        repository.addMessage(message(5), false)

        val result = repository.syncMessages(null, conversation, chat, null, null, null, false, true, false)
        assertTrue(result.data.hasMoreData)
        // The local message 5 is gone, and only the newest 99 messages, op2 to op100, are loaded,
        // with hasMoreData set.
        assertEquals((2..100).map { "op$it" }, stored().map { it.message })
        assertEquals(stored().last().serverTime, ConversationSourceRepository().getSyncTime(chat).data)
    }

    @Test
    fun readsStoredMessages() = runBlocking {
        // Message 4 sits in the temp_chid chat and shares acknowledgement key "ack" with message
        // 1.
        repository.addMessages(listOf(message(1, ack = "ack"), message(2, sender = "op-1"), message(3, type = MessageType.Image), message(4, chatId = "temp_chid", ack = "ack")), null)
        assertEquals(listOf("1", "2", "3"), stored().map { it.id })
        // Returns one newest message per chat: 3 for this chat and 4 for temp_chid.
        assertEquals(listOf("3", "4"), repository.getLastMessagesList().data.map { it.id })
        // An acknowledgement key matches rows in any chat, here 1 and 4.
        assertEquals(listOf("1", "4"), repository.getMessagesList("ack", chat).data.map { it.id })
        assertEquals(listOf("3"), repository.getMessagesFlowByType(null, chat, MessageType.Image).data.first().map { it.id })
        assertEquals("3", repository.getLastMessage(null, chat, null).data?.id)
        // With null the newest row, 3, is returned. With true it is 2, the only row whose sender
        // is not visitor-1. By key with false it is 4.
        assertEquals("2", repository.getLastMessage(null, chat, true).data?.id)
        assertEquals("4", repository.getLastMessage("ack", chat, false).data?.id)
        assertEquals("Both acknowledgement key and chat Id cannot be null for getLastMessage()", repository.getLastMessage(null, null, null).error?.message)
        // Top is the oldest message in the conversation and Bottom the newest.
        assertEquals("1", repository.getMessage(conversation, chat, Message.Position.Top).data?.id)
        assertEquals("3", repository.getMessage(conversation, chat, Message.Position.Bottom).data?.id)
        assertTrue(repository.isMessageExists(chat, MessageType.Image).data)
        assertFalse(repository.isMessageExists(chat, MessageType.Video).data)
        assertEquals("temp_chid", repository.getTempChatIdOrNull("ack").data)

        val flow = repository.getMessagesFlow(null, chat).data
        val started = CompletableDeferred<Unit>()
        // withIndex counts emissions, and started completes on the first one. Inserting only after
        // that means index 1 proves the insert caused the very next emission.
        val change = async(Dispatchers.IO) { flow.withIndex().onEach { started.complete(Unit) }.first { it.value.size == 4 }.index }
        started.await()
        repository.addMessage(message(6), false)
        assertEquals(1, change.await())
    }

    @Test
    fun storesAndChangesMessages() = runBlocking {
        repository.addMessage(message(10), false)
        repository.addMessage(message(20).copy(isTyping = true), true)
        repository.addMessages(listOf(message(30)), true)
        // The first row gets -2. Messages 20 and 30 both get 10, the time of message 10.
        assertEquals(listOf(-2L, 10L, 10L), stored().map { it.previousMessageTime })
        // Adding with true stores isTyping as true, while adding with false leaves it null.
        assertEquals(listOf(null, true, true), stored().map { it.isTyping })
        repository.addMessage(Gson().fromJson("""{"chat_id":"$chat-gson","message_type":"text","status":"sent","message_id":"1"}""", Message::class.java), false)
        assertEquals("", stored("$chat-gson").single().uniqueID)

        // updateStatusByType sets all three text rows of the conversation to Uploading, and then
        // message 10 alone is set to Failure.
        repository.updateStatusByType(conversation, MessageType.Text, Uploading)
        repository.updateMessageStatus(chat, "10", Failure)
        assertEquals(listOf(Failure, Uploading, Uploading), stored().map { it.status })
        val extras = Message.Extras(localFileName = "a.txt")
        repository.updateExtras(chat, "10", extras)
        repository.updateRespondedMessage(chat, "10", Message.RespondedMessage(MessageType.Text, "hi", "9"))
        // A null message ID marks every row of the chat as read.
        repository.updateReadReceipt(chat, null, true)
        stored()[0].let {
            assertEquals(extras, it.extras)
            assertEquals("9", it.respondedMessage?.id)
        }
        assertEquals(listOf(true, true, true), stored().map { it.isRead })

        val form = message(40, type = MessageType.InlineForm).copy(meta = Gson().fromJson("""{"form_msg": true}""", Message.Meta::class.java))
        repository.addMessage(form, false)
        // The form row becomes a Text message, and its form flag is cleared to false.
        repository.removeInlineFormButton(chat)
        stored().last().let {
            assertEquals(MessageType.Text, it.messageType)
            assertEquals(false, it.meta?.isFormMessage)
        }

        // Moves every row to chat-2 and sets each row's rChatId to wms-2.
        repository.migrateChatId(chat, "chat-2", "wms-2")
        assertTrue(stored().isEmpty())
        assertTrue(stored("chat-2").all { it.rChatId == "wms-2" })
        repository.clearMessageCache()
        assertTrue(repository.getAllMessagesFlow().data.first().isEmpty())
    }

    @Test
    fun readMessageMarksTheRowAndTellsTheServer() = runBlocking {
        standIn("/conversations/$conversation/messages", "msg=Read me")
        // Syncing first gives the row a server-assigned uid for readMessage to use.
        repository.syncMessages(null, conversation, chat, null, null, null, false, true, false)
        val uid = stored().single().uniqueID

        assertTrue(repository.readMessage(conversation, uid).isSuccess)
        assertEquals(true, stored().single().isRead)
        assertTrue(data("/reads").any { it.asJsonObject["message_uid"].asString == uid && it.asJsonObject["conversation_id"].asString == conversation })

        settings("read_receipts" to false)
        // With receipts off, readMessage fails and the server gets a log entry that mentions the
        // uid.
        assertEquals("Message (ID - $uid) cannot be read as the Read receipts feature was disabled", repository.readMessage(conversation, uid).error?.message)
        assertTrue(data("/logs").any { it.asJsonObject["message"].asString.contains(uid) })
        settings("screen_name" to null)
        assertEquals("Screen Name must not be Null for readMessage()", repository.readMessage(conversation, uid).error?.message)
    }

    @Test
    fun deletesMessagesAndTheirFiles() = runBlocking {
        val files = (1..3).map { file("f$it.bin", 5) }
        files.forEachIndexed { index, file -> repository.addMessage(message(index + 1L, type = MessageType.File).copy(extras = fileExtras(file)), false) }
        // This row points to a file that does not exist on disk.
        repository.addMessage(message(4, type = MessageType.File).copy(extras = fileExtras(File("missing.bin"), 5)), false)
        repository.addMessage(message(5, type = MessageType.Image), false)
        repository.addMessage(message(6), false)

        repository.deleteMessage(chat, "1")
        assertFalse(files[0].exists())
        // After deleteMessages, the files of rows 2 and 3 are gone, while rows 4, 5 and 6 remain
        // stored.
        repository.deleteMessages(chat, conversation)
        assertFalse(files[1].exists() || files[2].exists())
        assertEquals(listOf("4", "5", "6"), stored().map { it.id })
        repository.deleteMessagesByType(chat, MessageType.Image)
        assertEquals(listOf("4", "6"), stored().map { it.id })
        repository.deleteAllMessages(chat)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun progressIsKeptPerMessageUntilCleared() = runBlocking {
        val flow = repository.observeProgress(chat).data
        // Each step waits until the flow emits exactly the expected list, in the expected order.
        suspend fun update(messageId: String, progress: Int?, vararg expected: Pair<String, Int>) {
            repository.updateProgress(chat, messageId, progress)
            withTimeout(5_000) { flow.first { list -> list == expected.map { MessageProgress(it.first, it.second) } } }
        }
        update("m1", 40, "m1" to 40)
        update("m2", 10, "m1" to 40, "m2" to 10)
        // Updating m1 again moves it after m2, so the list follows the order of the latest
        // updates.
        update("m1", 70, "m2" to 10, "m1" to 70)
        // A null progress removes that message's entry.
        update("m1", null, "m2" to 10)
        update("m2", null)
        // Progress is kept per chat, so another chat sees an empty list.
        assertTrue(repository.observeProgress("other").data.first().isEmpty())
    }
}
