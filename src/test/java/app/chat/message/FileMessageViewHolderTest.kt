package app.chat.message

import android.view.View.GONE
import android.view.View.VISIBLE
import app.chat.message.Rows.drawableRes
import app.messages.MessagesRepository
import chat.library.R
import chat.model.Message
import chat.model.Message.MessageStatus.Failure
import chat.model.Message.MessageStatus.Sending
import chat.model.Message.MessageStatus.Sent
import chat.model.Message.MessageStatus.Uploading
import chat.model.UploadFileType
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.ui.activities.ChatActivity
import kotlinx.coroutines.runBlocking
import listeners.ChatItemListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ChatServerRule
import utils.UploadQueue
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class FileMessageViewHolderTest {
    companion object {
        @ClassRule
        @JvmField
        val server = ChatServerRule()
    }

    private val chatId = "chat-${System.nanoTime()}"
    private val chat = SalesIQChat(chatId, "visitor-1", 0L, 2)
    private val opened = mutableListOf<File>()
    private lateinit var repository: MessagesRepository
    private lateinit var activity: ChatActivity

    @Before
    fun setUp() {
        repository = Rows.start(server.port)
        activity = Rows.activity()
    }

    private fun holder(self: Boolean) = FileMessageViewHolder(Rows.inflate(activity, R.layout.row_file), self, object : ChatItemListener {
        override fun onIconClick(message: Message) {}
        override fun onOpenFile(file: File) { opened += file }
    })

    private fun stored(id: String) = runBlocking { repository.getMessagesList(null, chatId).data.single { it.id == id } }

    @Test
    fun sentFileDownloadsOnTapAndThenOpens() {
        val bytes = ByteArray(30_000) { it.toByte() }
        val message = Rows.fileMessage(chatId, Sent, Rows.upload(repository, server.port, bytes))
        runBlocking { repository.addMessage(message, false) }
        val holder = Rows.inList(activity, holder(false)) { it.bind(chat, message) }
        assertEquals(listOf(VISIBLE, GONE, GONE), listOf(holder.actionLayout, holder.openButton, holder.progressView).map { it.visibility })
        assertEquals(R.drawable.ic_file_download, holder.statusIcon.drawableRes())

        // A server that never answers holds the download in the queue.
        ServerSocket(0).use { silent ->
            Rows.setBaseUrl(silent.localPort)
            holder.bind(chat, message)
            holder.actionLayout.performClick()
            assertTrue(UploadQueue.getInstance().isUploading(message.id))
            Rows.waitUntil { holder.progressView.visibility == VISIBLE }
            assertEquals(R.drawable.ic_file_loading, holder.statusIcon.drawableRes())
        }
        Rows.waitUntil { !UploadQueue.getInstance().isUploading(message.id) }
        holder.bind(chat, message)
        assertEquals(GONE, holder.progressView.visibility)

        Rows.setBaseUrl(server.port)
        holder.bind(chat, message)
        holder.bubbleLayout.performClick()
        Rows.waitUntil { !UploadQueue.getInstance().isUploading(message.id) }
        val file = File(stored(message.id).extras!!.localFilePath!!)
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(bytes.size.toLong(), stored(message.id).extras!!.localFileSize)

        holder.bind(chat, stored(message.id))
        assertEquals(listOf(GONE, VISIBLE), listOf(holder.actionLayout, holder.openButton).map { it.visibility })
        holder.bubbleLayout.performClick()
        assertEquals(listOf(file), opened)
    }

    @Test
    fun commentAndSideChooseTheLayout() {
        val attachment = Message.Attachment(fileName = "report.pdf", size = 10, url = "u")
        for (self in listOf(true, false)) for (comment in listOf(null, "see this")) {
            val holder = holder(self)
            holder.bind(chat, Rows.fileMessage(chatId, Sent, attachment, comment = comment))
            val case = "self $self, comment $comment"
            assertEquals(case, if (comment != null) listOf(VISIBLE, GONE, VISIBLE) else listOf(GONE, VISIBLE, GONE),
                listOf(holder.previewContainer, holder.fileContainer, holder.messageView).map { it.visibility })
            assertEquals(case, comment ?: "", holder.messageView.text.toString())
            assertEquals(case, !self && comment != null, holder.thumbnailView.visibility == VISIBLE)
            assertEquals(case, !self && comment == null, holder.retryIcon.visibility == VISIBLE)
            assertEquals("pdf", holder.extensionView.text.toString())
        }
    }

    @Test
    fun onlyAWholeLocalCopyOpens() {
        val file = File(activity.cacheDir, "copy.pdf").apply { writeBytes(ByteArray(100)) }
        val attachment = Message.Attachment(fileName = "copy.pdf", size = 100, url = "u")
        val holder = holder(false)
        for ((extras, opens) in listOf(Message.Extras(localFilePath = file.path, localFileSize = 100) to true,
                Message.Extras(localFilePath = file.path, localFileSize = 99) to false, null to false)) {
            holder.bind(chat, Rows.fileMessage(chatId, Sent, attachment, extras))
            assertEquals(opens, holder.openButton.visibility == VISIBLE)
            assertEquals(!opens, holder.actionLayout.visibility == VISIBLE)
        }
    }

    @Test
    fun transferStatesAndTheirProgress() {
        val attachment = Message.Attachment(fileName = "a.pdf", size = 10, url = "u")
        val uploading = Rows.fileMessage(chatId, Uploading, attachment)
        val holder = Rows.inList(activity, holder(true)) { it.bind(chat, uploading) }
        assertEquals(VISIBLE, holder.progressView.visibility)
        assertTrue(holder.progressView.isIndeterminate)
        holder.updateProgress("another", 70)
        assertTrue(holder.progressView.isIndeterminate)
        holder.updateProgress(uploading.id, 40)
        assertEquals(40, holder.progressView.progress)
        assertFalse(holder.progressView.isIndeterminate)

        holder.bind(chat, Rows.fileMessage(chatId, Sending, attachment))
        assertTrue(holder.progressView.isIndeterminate)
        assertEquals(R.drawable.ic_file_loading, holder.statusIcon.drawableRes())

        holder.bind(chat, Rows.fileMessage(chatId, Failure, attachment))
        assertEquals(R.drawable.ic_file_failed, holder.statusIcon.drawableRes())
        assertEquals(GONE, holder.progressView.visibility)
    }

    @Test
    fun failedUploadIsSentAgainOnTap() {
        val file = File(activity.cacheDir, "mine.pdf").apply { writeBytes(ByteArray(2_000)) }
        val failed = Rows.fileMessage(chatId, Failure, Message.Attachment(fileName = file.name, size = file.length()),
            Message.Extras(localFilePath = file.path, localFileSize = file.length(), uploadFileType = UploadFileType.File))
        runBlocking { repository.addMessage(failed, false) }
        val holder = holder(true)
        holder.bind(chat, failed)
        holder.actionLayout.performClick()
        Rows.waitUntil { holder.openButton.visibility == VISIBLE }
        assertEquals(Sent, stored(failed.id).status)
    }
}
