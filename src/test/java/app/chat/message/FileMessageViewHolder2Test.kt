package app.chat.message

import android.os.Looper
import android.view.View.GONE
import android.view.View.VISIBLE
import app.chat.message.Rows.drawableRes
import chat.library.R
import chat.model.Message
import chat.model.Message.MessageStatus.Failure
import chat.model.Message.MessageStatus.Sent
import chat.model.Message.MessageStatus.Uploading
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import utils.AudioPlayer
import utils.DownloadTracker
import utils.UploadQueue
import java.io.File
import java.time.Duration

class FileMessageViewHolder2Test : FileRowTest() {

    private fun holder(self: Boolean) = FileMessageViewHolder2(Rows.inflate(activity, R.layout.row_file_audio), self, listener)

    private val audio = Message.Attachment(fileName = "talk.mp3", size = 100, url = "u")

    /**
     * A null file gives extras with no local copy and size 0. The 10 s duration and the "0:10"
     * text stay fixed.
     */
    private fun extras(file: File? = null) = Message.Extras(localFilePath = file?.path, localFileSize = file?.length() ?: 0, mediaDuration = 10_000, mediaDurationText = "0:10")

    /**
     * Runs the main-looper tasks that fall due within the given time, which drives the ticker.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun downloadedAudioPlaysPausesAndSeeks() {
        val file = File(activity.cacheDir, "talk.mp3").apply { writeBytes(ByteArray(100)) }
        // Tells the shadow player that the file lasts 10,000 ms with no preparation delay, so
        // prepare, seek and start work on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val holder = Rows.inList(activity, holder(false)) { it.bind(chat, fileMessage(Sent, audio, extras(file))) }
        // Audio is keyed by the row's download URL, the same key that AudioPlayer and
        // DownloadTracker use.
        val url = holder.buildDownloadUrl(chat, audio)!!
        assertEquals(listOf(GONE, VISIBLE), listOf(holder.progressLayout, holder.openLayout).map { it.visibility })
        assertEquals(R.drawable.ic_open, holder.actionIcon.drawableRes())
        assertEquals("0:10", holder.progressText.text.toString())

        holder.actionLayout.performClick()
        assertTrue(AudioPlayer.isPlaying(url))
        // 1,100 ms is about five ticks, so the seek bar shows at least 1,000 ms played.
        idleFor(1_100)
        assertEquals(R.drawable.ic_download, holder.actionIcon.drawableRes())
        assertTrue(holder.seekBar.progress >= 1_000)

        // A user drag to 6,000 ms. After the next ticks, the tracker holds at least that position
        // and the text reads "0:06".
        shadowOf(holder.seekBar).onSeekBarChangeListener.onProgressChanged(holder.seekBar, 6_000, true)
        idleFor(300)
        assertTrue(DownloadTracker.getProgress(url) >= 6_000)
        assertEquals("0:06", holder.progressText.text.toString())

        holder.actionLayout.performClick()
        assertFalse(AudioPlayer.isPlaying(url))
        assertEquals(R.drawable.ic_open, holder.actionIcon.drawableRes())

        holder.actionLayout.performClick()
        // Resumed at about 6 s of 10 s, five more seconds play the file out. The completion
        // listener then sets both the tracker and the seek bar to 0.
        idleFor(5_000)
        assertEquals(listOf(0, 0), listOf(DownloadTracker.getProgress(url), holder.seekBar.progress))

        holder.bind(chat, fileMessage(Failure, audio.copy(url = "other"), extras())) // the row, reused
        DownloadTracker.getListener(url)!!.onProgressChanged(3_000, false) // the file that it showed plays on
        // The reused row ignores the old file's call: its bar stays at 0 and its text keeps the
        // new message's duration.
        assertEquals(listOf<Any>(0, "0:10"), listOf(holder.seekBar.progress, holder.progressText.text.toString()))
        holder.progressLayout.performClick()
        assertEquals(R.drawable.ic_file_loading, holder.statusIcon.drawableRes())
    }

    @Test
    fun notDownloadedAudioQueuesOnTapAndThenOpens() {
        val bytes = ByteArray(20_000) { it.toByte() }
        // The attachment points at bytes that were really uploaded, and the extras hold no local
        // copy.
        val message = fileMessage(Sent, upload(bytes), extras())
        runBlocking { repository.addMessage(message, false) }
        val holder = Rows.inList(activity, holder(true)) { it.bind(chat, message) }
        assertEquals(R.drawable.ic_file_download, holder.actionIcon.drawableRes())

        // On the silent server the download hangs, so the row can be checked while the message is
        // queued.
        whileQueued(message.id) {
            holder.bind(chat, message)
            holder.actionLayout.performClick()
            assertTrue(UploadQueue.getInstance().isUploading(message.id))
            assertEquals(listOf(VISIBLE, GONE), listOf(holder.progressLayout, holder.openLayout).map { it.visibility })
        }
        holder.bind(chat, message)
        holder.actionLayout.performClick()
        // The stored size matches only after the download's finally block has run.
        Rows.waitUntil { stored(message.id).extras!!.localFileSize == bytes.size.toLong() }
        assertEquals(bytes.size.toLong(), File(stored(message.id).extras!!.localFilePath!!).length())
        holder.bind(chat, stored(message.id))
        assertEquals(R.drawable.ic_open, holder.actionIcon.drawableRes())
    }

    @Test
    fun uploadProgressAndFailure() {
        val uploading = fileMessage(Uploading, audio, extras())
        val holder = Rows.inList(activity, holder(true)) { it.bind(chat, uploading) }
        assertEquals(listOf(VISIBLE, GONE), listOf(holder.progressLayout, holder.openLayout).map { it.visibility })
        // Progress for another message id leaves this row's bar indeterminate.
        holder.updateUploadProgress("another", 70)
        assertTrue(holder.progressView.isIndeterminate)
        holder.updateUploadProgress(uploading.id, 40)
        assertEquals(40, holder.progressView.progress)

        holder.bind(chat, fileMessage(Failure, audio, extras()))
        assertEquals(R.drawable.retry_icon, holder.statusIcon.drawableRes())
        assertEquals(listOf(GONE, GONE, GONE), listOf(holder.progressView, holder.cancelIcon, holder.uploadIcon).map { it.visibility })
    }

    @Test
    fun commentAndSideChooseTheFooter() {
        // Covers all four combinations of side and comment.
        for (self in listOf(true, false)) for (comment in listOf(null, "listen")) {
            val holder = holder(self)
            holder.bind(chat, fileMessage(Sent, audio, extras(), comment))
            val case = "self $self, comment $comment"
            assertEquals(case, comment != null, holder.flexboxLayout.visibility == VISIBLE)
            assertEquals(case, comment == null, holder.textLayout.visibility == VISIBLE)
            assertEquals(case, comment ?: "", holder.fileNameText.text.toString())
            assertEquals(case, !self, holder.uploadIcon.visibility == VISIBLE)
            assertEquals(case, !self && comment == null, holder.cancelIcon.visibility == VISIBLE)
        }
    }
}
