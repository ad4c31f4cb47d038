package app.chat.message

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import app.chat.message.Rows.drawableRes
import chat.library.R
import chat.model.Message
import chat.model.Message.MessageStatus.Failure
import chat.model.Message.MessageStatus.Sending
import chat.model.Message.MessageStatus.Sent
import chat.model.Message.MessageStatus.Uploading
import chat.model.UploadFileType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import utils.ColorUtil
import utils.UploadQueue
import java.io.File

class FileMessageViewHolderTest : FileRowTest() {

    private fun holder(self: Boolean) = FileMessageViewHolder(Rows.inflate(activity, R.layout.row_file), self, listener)

    private val pdf = Message.Attachment(fileName = "report.pdf", size = 100, url = "u")

    @Test
    fun sentFileDownloadsOnTapAndThenOpens() {
        // 30,000 bytes in a known pattern, uploaded so the server can serve them back for a
        // byte-for-byte comparison.
        val bytes = ByteArray(30_000) { it.toByte() }
        val message = fileMessage(Sent, upload(bytes))
        runBlocking { repository.addMessage(message, false) }
        val holder = Rows.inList(activity, holder(false)) { it.bind(chat, message) }
        // A sent file with no local copy offers only the download action.
        assertEquals(listOf(VISIBLE, GONE, GONE), listOf(holder.actionLayout, holder.openButton, holder.progressView).map { it.visibility })
        assertEquals(R.drawable.ic_file_download, holder.statusIcon.drawableRes())

        lateinit var queued: Message
        whileQueued(message.id) {
            holder.bind(chat, message)
            holder.actionLayout.performClick()
            assertTrue(UploadQueue.getInstance().isUploading(message.id))
            // The queued download first rewrites the stored extras, so the stored message then
            // differs from the bound one.
            Rows.waitUntil { holder.progressView.visibility == VISIBLE && stored(message.id) != message }
            assertEquals(R.drawable.ic_file_loading, holder.statusIcon.drawableRes())
            // Kept so that the later write from the failing download's finally block can be
            // detected.
            queued = stored(message.id)
        }
        Rows.waitUntil { stored(message.id) != queued } // the failure changes the message that the host rebinds the row from
        holder.bind(chat, stored(message.id))
        assertEquals(GONE, holder.progressView.visibility)

        // A tap on the bubble also starts the download.
        holder.bubbleLayout.performClick()
        Rows.waitUntil { stored(message.id).extras!!.localFileSize == bytes.size.toLong() }
        val file = File(stored(message.id).extras!!.localFilePath!!)
        assertArrayEquals(bytes, file.readBytes())
        holder.bind(chat, stored(message.id))
        assertEquals(listOf(GONE, VISIBLE), listOf(holder.actionLayout, holder.openButton).map { it.visibility })
        holder.bubbleLayout.performClick()
        // With a whole local copy, the second bubble tap opens the file through the listener
        // instead of downloading.
        assertEquals(listOf(file), opened)
        activity.setContentView(View(activity)) // the list, detached, releases its rows
    }

    @Test
    fun fileIconsStandOutFromTheirCircles() {
        // Each pair is an accent attribute and its circle's background attribute, for both sides,
        // with and without a comment.
        for ((icon, circle) in listOf(R.attr.file_accent_self to R.attr.file_icon_bg_self, R.attr.file_accent_other to R.attr.file_icon_bg_other,
                R.attr.comment_file_accent_self to R.attr.comment_file_icon_bg_self, R.attr.comment_file_accent_other to R.attr.comment_file_icon_bg_other))
            assertNotEquals(ColorUtil.getColor(activity, icon), ColorUtil.getColor(activity, circle))
    }

    @Test
    fun commentAndSideChooseTheLayout() {
        for (self in listOf(true, false)) for (comment in listOf(null, "see this")) {
            val holder = holder(self)
            holder.bind(chat, fileMessage(Sent, pdf, comment = comment))
            val case = "self $self, comment $comment"
            // A comment shows the preview container and the message text. Without a comment, only
            // the plain file container shows.
            assertEquals(case, if (comment != null) listOf(VISIBLE, GONE, VISIBLE) else listOf(GONE, VISIBLE, GONE),
                listOf(holder.previewContainer, holder.fileContainer, holder.messageView).map { it.visibility })
            assertEquals(case, comment ?: "", holder.messageView.text.toString())
            assertEquals(case, !self && comment != null, holder.thumbnailView.visibility == VISIBLE)
            assertEquals(case, !self && comment == null, holder.retryIcon.visibility == VISIBLE)
        }
    }

    @Test
    fun onlyAWholeLocalCopyOpens() {
        val file = File(activity.cacheDir, "copy.pdf").apply { writeBytes(ByteArray(100)) }
        val holder = holder(false)
        for ((extras, opens) in listOf(Message.Extras(localFilePath = file.path, localFileSize = 100) to true,
                Message.Extras(localFilePath = file.path, localFileSize = 99) to false, null to false)) {
            holder.bind(chat, fileMessage(Sent, pdf, extras))
            assertEquals(listOf(opens, !opens), listOf(holder.openButton, holder.actionLayout).map { it.visibility == VISIBLE })
        }
        holder.bind(chat, fileMessage(Sent, pdf, Message.Extras(localFilePath = file.path, localFileSize = 100)))
        // Rebinding to a failed message without extras must drop the file reference from the
        // earlier bind.
        holder.bind(chat, fileMessage(Failure, pdf))
        holder.bubbleLayout.performClick() // the row, reused, no longer opens the file that it showed before
        assertEquals(emptyList<File>(), opened)
    }

    @Test
    fun transferStatesAndTheirProgress() {
        val uploading = fileMessage(Uploading, pdf)
        val holder = Rows.inList(activity, holder(true)) { it.bind(chat, uploading) }
        assertEquals(VISIBLE, holder.progressView.visibility)
        // Progress for another id is ignored and the bar stays indeterminate. Progress of 40 for
        // the row's own id makes the bar determinate.
        holder.updateProgress("another", 70)
        assertTrue(holder.progressView.isIndeterminate)
        holder.updateProgress(uploading.id, 40)
        assertEquals(40, holder.progressView.progress)
        assertFalse(holder.progressView.isIndeterminate)

        // Sending carries no known progress, so the bar turns indeterminate.
        holder.bind(chat, fileMessage(Sending, pdf))
        assertTrue(holder.progressView.isIndeterminate)
        holder.bind(chat, fileMessage(Failure, pdf))
        assertEquals(R.drawable.ic_file_failed, holder.statusIcon.drawableRes())
        assertEquals(GONE, holder.progressView.visibility)
    }

    @Test
    fun failedUploadIsSentAgainOnTap() {
        val file = File(activity.cacheDir, "mine.pdf").apply { writeBytes(ByteArray(2_000)) }
        // A failed upload of the user's own file that still holds its local file, so a tap can
        // send it again.
        val failed = fileMessage(Failure, Message.Attachment(fileName = file.name, size = file.length()),
            Message.Extras(localFilePath = file.path, localFileSize = file.length(), uploadFileType = UploadFileType.File))
        runBlocking { repository.addMessage(failed, false) }
        val holder = holder(true)
        holder.bind(chat, failed)
        holder.actionLayout.performClick()
        // The open button appears once the resent message is stored as Sent.
        Rows.waitUntil { holder.openButton.visibility == VISIBLE }
        assertEquals(Sent, stored(failed.id).status)
    }
}
