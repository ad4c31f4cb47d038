/*
 * Shared Robolectric base for the file-row tests. Before each test it pauses choreographer frames
 * and registers the chat content provider. It then points the stored base URL at the class-wide
 * server rule and builds the repository and a chat activity. Its helpers upload real bytes to get
 * a URL held by the server, read back stored messages, build file messages with rising ids, and
 * switch to a silent socket to hold downloads in the queue.
 */
package app.chat.message

import app.messages.MessagesRepository
import chat.model.Message
import chat.model.UploadFileType
import com.google.gson.JsonParser
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import listeners.ChatItemListener
import org.junit.Before
import org.junit.ClassRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import stubs.ChatServerRule
import utils.UploadQueue
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** What the file-row tests share: the library pointed at the chat server stand-in, a chat screen and a chat. */
@RunWith(RobolectricTestRunner::class)
abstract class FileRowTest {
    companion object {
        @ClassRule
        @JvmField
        val server = ChatServerRule()
    }

    /**
     * nanoTime gives each test instance its own chat id, so one test's stored messages stay apart
     * from another's.
     */
    protected val chatId = "chat-${System.nanoTime()}"
    protected val chat = SalesIQChat(chatId, "visitor-1", 0L, 2)
    /**
     * Files passed to onOpenFile, in order, for the tests to assert on.
     */
    protected val opened = mutableListOf<File>()
    protected val listener = object : ChatItemListener {
        override fun onIconClick(message: Message) {}
        override fun onOpenFile(file: File) { opened += file }
    }
    protected lateinit var repository: MessagesRepository
    protected lateinit var activity: ChatActivity

    @Before
    fun start() {
        ShadowChoreographer.setPaused(true) // frames only as the clock moves: the spinners run forever
        Robolectric.setupContentProvider(ChatProvider::class.java, "chat.library.provider")
        setBaseUrl(server.port)
        repository = MessagesRepository.getInstance(LiveChatUtil.application!!)
        activity = Rows.activity()
    }

    /**
     * commit writes synchronously, so the next request already uses the new port.
     */
    private fun setBaseUrl(port: Int) = LiveChatUtil.getPreferences()!!.edit().putString("screen_name", "shop").putString("base_url", "http://127.0.0.1:$port").commit()

    /** Runs [tap] against a server that never answers, which holds the download in the queue; then waits for it to fail. */
    protected fun whileQueued(messageId: String, tap: () -> Unit) {
        // Port 0 takes a free port. The socket accepts no requests and sends no reply, so the
        // download waits there. The socket is closed once tap returns.
        ServerSocket(0).use {
            setBaseUrl(it.localPort)
            tap()
        }
        // The real server is restored only after the download has left the queue.
        Rows.waitUntil { !UploadQueue.getInstance().isUploading(messageId) }
        setBaseUrl(server.port)
    }

    protected fun stored(id: String) = runBlocking { repository.getMessagesList(null, chatId).data.single { it.id == id } }

    /** [bytes] sent as a file to the chat server, and the attachment that it now serves them under. */
    protected fun upload(bytes: ByteArray): Message.Attachment {
        val file = File(activity.cacheDir, "talk.mp3").apply { writeBytes(bytes) }
        runBlocking {
            repository.sendMessage(null, "up-$chatId", "up-$chatId", "1", null, Message.MessageType.File, Message.Attachment(fileName = file.name, size = file.length()),
                Message.Extras(localFilePath = file.path, localFileSize = file.length(), uploadFileType = UploadFileType.File), null, null, false)
        }
        // Reads the conversation's message list back from the server to learn the URL it gave the
        // uploaded file.
        val held = JsonParser.parseString(URL("http://127.0.0.1:${server.port}/visitor/v2/shop/conversations/up-$chatId/messages").readText())
        val url = held.asJsonObject["data"].asJsonArray[0].asJsonObject["attachment"].asJsonObject["url"].asString
        return Message.Attachment(fileName = file.name, size = file.length(), url = url)
    }

    /**
     * Ids start at the current time and rise by one per message, so the messages within a test
     * never share an id.
     */
    private var lastId = System.currentTimeMillis()

    protected fun fileMessage(status: Message.MessageStatus, attachment: Message.Attachment, extras: Message.Extras? = null, comment: String? = null) =
        Message(null, "conv-$chatId", chatId, Message.MessageType.File, status, (++lastId).toString(), comment = comment, attachment = attachment, extras = extras)
}
