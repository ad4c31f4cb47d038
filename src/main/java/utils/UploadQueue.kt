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
 * into the app's storage, its progress reported through the repository. Once it is whole, the
 * message's extras record its local path and size, so that its row shows it ready to open.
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
        if (!queued.add(messageId)) return
        val repository = MessagesRepository.getInstance(application)
        executor.execute {
            try {
                val file = File(application.filesDir, "downloads/$fileName").apply { parentFile?.mkdirs() }
                URL(url).openStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var percent = -1
                        while (true) {
                            val read = input.read(buffer).takeIf { it >= 0 } ?: break
                            output.write(buffer, 0, read)
                            done += read
                            val now = if (size > 0) (done * 100 / size).toInt() else 0
                            if (now != percent) repository.updateProgress(chatId, messageId, now.also { percent = it })
                        }
                    }
                }
                runBlocking {
                    val extras = repository.getMessagesList(null, chatId).data?.find { it.id == messageId }?.extras ?: Message.Extras()
                    repository.updateExtras(chatId, messageId, extras.copy(localFilePath = file.path, localFileSize = file.length()))
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            } finally {
                queued.remove(messageId)
                repository.updateProgress(chatId, messageId, null)
            }
        }
    }
}
