/*
 * Downloads chat files on one background thread and tracks queued message ids in a synchronized
 * set. enqueue adds the id. The worker then clears the stored local copy, streams the URL into
 * filesDir/downloads and sends whole-percent progress to the repository. In finally, it drops the
 * id, clears the progress and records the file's path and current length.
 */
package utils

import app.messages.MessagesRepository
import chat.model.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors

/**
 * The chat's file transfers from the chat server: each queued file is downloaded, one at a time,
 * into the app's storage, its progress reported through the repository. The rows are rebound from
 * the stored message, so its extras drop the local copy as the download starts and record its
 * path and size, whole or cut off, as it ends: the row then opens it or offers the download again.
 */
object UploadQueue {

    private val executor = Executors.newSingleThreadExecutor()
    private val queued = Collections.synchronizedSet(HashSet<String>())

    @JvmStatic
    fun getInstance(): UploadQueue = this

    /** True from the moment the message's file is queued until its download ends. */
    fun isUploading(messageId: String?): Boolean = messageId in queued

    /** Queues the download of [url] into the file [fileName]; a message already queued is left as it is. */
    fun enqueue(chatId: String, messageId: String, url: String, fileName: String, size: Long) {
        val application = LiveChatUtil.application ?: return
        // add returns false for an id that is already queued, so a second tap during a download
        // starts nothing.
        if (!queued.add(messageId)) return
        val repository = MessagesRepository.getInstance(application)
        executor.execute {
            val file = File(application.filesDir, "downloads/$fileName").apply { parentFile?.mkdirs() }
            // Reads the stored extras afresh on each call, so their other fields survive. A
            // missing message gets default extras. A null path stores size 0.
            fun record(path: String?) = runBlocking {
                val extras = repository.getMessagesList(null, chatId).data?.find { it.id == messageId }?.extras ?: Message.Extras()
                repository.updateExtras(chatId, messageId, extras.copy(localFilePath = path, localFileSize = if (path == null) 0 else file.length()))
            }
            record(null)
            try {
                val connection = URL(url).openConnection().apply { connectTimeout = 15_000; readTimeout = 60_000 }
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var done = 0L
                        var percent = -1
                        while (true) {
                            // read returns -1 at the end of the stream. takeIf turns that into
                            // null, and the elvis then breaks the loop.
                            val read = input.read(buffer).takeIf { it >= 0 } ?: break
                            output.write(buffer, 0, read)
                            done += read
                            // Gives the whole percent of the expected size: 15,000 of 30,000 bytes
                            // gives 50. With a size of 0 or less it stays 0. Progress is sent only
                            // when the percent changes.
                            val now = if (size > 0) (done * 100 / size).toInt() else 0
                            if (now != percent) repository.updateProgress(chatId, messageId, now.also { percent = it })
                        }
                    }
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            } finally {
                // Runs on success and on failure. The id leaves the set before the extras change,
                // and a cut-off file's length is recorded as well.
                queued.remove(messageId)
                repository.updateProgress(chatId, messageId, null)
                record(file.path)
            }
        }
    }
}
